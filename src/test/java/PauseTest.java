/*
 * Drives the pause screen in a running level. The pound key stops play, and the test then walks
 * the continue item, an options screen and back, restart, and the main menu, checking the GameFlow
 * state and LevelManager readiness after each step.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    @Test
    public void thePauseKeyStopsPlayAndOffersContinueRestartOptionsAndTheMainMenu() {
        Phone.startLevel(1);
        Phone.waitFor(Phone::fighting, 10000);
        Phone.press(Phone.POUND);
        assertEquals(1, GameFlow.getState());
        assertFalse(LevelManager.isReady());
        assertEquals("continue while alive", 5, Phone.menuLine());
        Phone.press(Phone.KEY_5);
        assertEquals(-1, GameFlow.getState());
        assertTrue(LevelManager.isReady());

        Phone.press(Phone.POUND);
        Phone.choose(7);
        assertEquals(9, GameFlow.getState());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("options go back to the pause", 1, GameFlow.getState());
        Phone.choose(5);

        Phone.clearFrameByCode();
        // Restart is tried from frame 2, so landing back on frame 1 proves the level was reset.
        Phone.waitFor(() -> LevelManager.getFrameNumber() == 2 && Phone.fighting(), 8000);
        Phone.press(Phone.POUND);
        Phone.choose(17);
        Phone.startPlay();
        assertEquals("the level again from its start", 1, LevelManager.getFrameNumber());
        assertEquals(1, GameConfig.levelIndex);

        Phone.closePages();
        Phone.press(Phone.POUND);
        Phone.choose(18);
        assertEquals("the title", 0, GameFlow.getState());
    }
}
