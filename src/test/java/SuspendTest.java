/*
 * Suspends the MIDlet mid-fight and checks that play stops on pause state 1 with the sound paused.
 * It also checks that resuming restarts the sound but keeps the pause screen until its continue
 * line is chosen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SuspendTest {
    @Test
    public void whenThePhoneSuspendsTheGamePlayStopsOnThePauseScreenAndTheSoundPausesUntilItResumes() {
        Phone.startLevel(1);
        Phone.waitFor(Phone::fighting, 10000);
        M.getInstance().pauseApp();
        assertEquals(1, GameFlow.getState());
        assertFalse(LevelManager.isReady());
        assertTrue("sound paused", (Boolean) Phone.field(SoundPlayer.class, "paused"));
        M.getInstance().startApp();
        assertFalse("sound resumed", (Boolean) Phone.field(SoundPlayer.class, "paused"));
        assertEquals("the pause screen stays", 1, GameFlow.getState());
        Phone.choose(5);
        assertTrue(LevelManager.isReady());
    }
}
