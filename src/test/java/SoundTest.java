/*
 * Checks that SoundPlayer preloads one Player per clip path. Feeding endOfMedia to its listener by
 * hand, it checks that clip 2 queues itself again, does not while paused, plays again after
 * startApp, and that clip 1 queues nothing.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    @Test
    public void everyClipIsPreloadedAndALoopingClipLoopsPausesAndResumes() {
        Phone.toMainMenu();
        Player[] players = (Player[]) Phone.field(SoundPlayer.class, "players");
        assertEquals(GameConfig.clipPaths.length, players.length);
        for (Player player : players) assertNotNull(player);
        SoundPlayer sound = (SoundPlayer) Phone.field(SoundPlayer.class, "instance");

        SoundPlayer.play(2);
        Phone.waitFor(() -> (Integer) Phone.field(SoundPlayer.class, "currentIndex") == 2, 2000);
        // Calling playerUpdate directly delivers the end event at once instead of waiting for the
        // clip to finish.
        sound.playerUpdate(players[2], "endOfMedia", null);
        assertEquals("the shield hum loops", 2, Phone.field(SoundPlayer.class, "nextIndex"));
        // nextIndex returning to -1 shows the queued replay was taken up, so the paused check
        // starts from an empty queue.
        Phone.waitFor(() -> (Integer) Phone.field(SoundPlayer.class, "nextIndex") == -1, 2000);

        M.getInstance().pauseApp();
        sound.playerUpdate(players[2], "endOfMedia", null);
        assertEquals("no loop while paused", -1, Phone.field(SoundPlayer.class, "nextIndex"));
        M.getInstance().startApp();
        Phone.waitFor(() -> (Integer) Phone.field(SoundPlayer.class, "currentIndex") == 2, 2000);

        SoundPlayer.play(1);
        Phone.waitFor(() -> (Integer) Phone.field(SoundPlayer.class, "currentIndex") == 1, 2000);
        sound.playerUpdate(players[1], "endOfMedia", null);
        assertEquals("a page sound plays once", -1, Phone.field(SoundPlayer.class, "nextIndex"));
    }
}
