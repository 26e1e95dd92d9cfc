/*
 * Starts a new game at difficulty 2 and waits for level 0 to finish loading. It checks that play
 * starts only on a key after the bar is full, then checks the first frame, the camera and that the
 * HUD stays hidden until the tutorial pages close.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameAsksTheDifficultyLoadsLevelZeroAndPlayStartsOnAKeyOnceTheBarIsFull() {
        Phone.toMainMenu();
        Phone.choose(6);
        Phone.waitFor(() -> GameFlow.getState() == 16, 2000);
        Phone.choose(14);
        Phone.waitFor(() -> GameFlow.getState() == 7, 5000);
        assertEquals(2, GameConfig.difficulty);
        assertEquals((int) '0', Phone.field(GameFlow.class, "levelChar"));
        // The bar is full when framesDone equals framesTotal; 300 ms later the state must still be
        // 7.
        Phone.waitFor(() -> (Integer) Phone.field(GameFlow.class, "framesDone") == (Integer) Phone.field(GameFlow.class, "framesTotal"), 10000);
        Phone.sleep(300);
        assertEquals("the full bar waits for a key", 7, GameFlow.getState());
        Phone.press(Phone.KEY_5);
        Phone.waitFor(() -> LevelManager.isReady(), 3000);
        assertEquals(-1, GameFlow.getState());
        assertEquals("the level's background colour", 0x401018, Phone.field(Stage3D.class, "stageId"));
        assertEquals(1, LevelManager.getFrameNumber());
        assertArrayEquals("the camera at frame 0", new float[] {0, 1.6f, 0}, (float[]) Phone.field(GameLoop.class, "playerPos"), 0.001f);
        // hudHidden starts at 1, so the HUD appears only after the tutorial pages close.
        assertFalse("the HUD waits for the tutorial", BookScreen.isHint());
        assertTrue(BookScreen.isPageActive());
        Phone.closePages();
        assertTrue("the tutorial shows the HUD", BookScreen.isHint());
        assertEquals(100, GameLoop.getHealth());
    }
}
