import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
    @Test
    public void moreGamesAsksThePhoneToOpenTheSiteOfTheJadThenExits() {
        List<String> messages = new CopyOnWriteArrayList<>();
        // Every message text is added to a thread-safe list, since the listener may be called from
        // another thread.
        Message.addListener((level, title, text, error) -> messages.add(text));
        Phone.toMainMenu();
        Phone.choose(10);
        Phone.waitFor(() -> !messages.isEmpty(), 3000);
        assertTrue(messages.get(0), messages.get(0).endsWith("http://localhost"));
        // Waits until the players array exists and its first slot has been cleared.
        Phone.waitFor(() -> Phone.field(SoundPlayer.class, "players") != null
            && ((Object[]) Phone.field(SoundPlayer.class, "players"))[0] == null, 3000);
        assertFalse("the game ended", (Boolean) Phone.field(GameCanvas.class, "running"));
    }
}
