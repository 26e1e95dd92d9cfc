/*
 * Lets level 2 kill the player and checks the text line and game-over screen that follow. It then
 * checks that Retry reloads the same level from its first frame.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DeathTest {
    @Test
    public void deathAfterAPauseShowsItsLineThenTheGameOverScreenWhereRetryReloadsTheLevel() {
        Phone.startLevel(2);
        Phone.waitFor(Phone::fighting, 10000);
        // Pound then key 5, the pause before death named in the test.
        Phone.press(Phone.POUND);
        Phone.press(Phone.KEY_5);
        Phone.waitFor(() -> GameLoop.getHealth() == 0, 60000);
        Phone.waitFor(() -> (Integer) Phone.field(BookScreen.class, "highlight") == 46, 3000);
        Phone.waitFor(() -> GameFlow.getState() == 2, 8000);
        assertEquals("retry first", 19, Phone.menuLine());
        Phone.press(Phone.KEY_5);
        Phone.startPlay();
        assertEquals(2, GameConfig.levelIndex);
        assertEquals(1, LevelManager.getFrameNumber());
        // The level restarts with its saved health of 100, not the 0 it died with.
        assertEquals("the level's saved health again", 100, GameLoop.getHealth());
    }
}
