/*
 * Enters the level code on the main menu after setting easy-to-normal difficulty. A code for a
 * level that does not exist must change nothing, and one for level 2 must load it at difficulty 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelCodeTest {
    @Test
    public void theLevelCodeInTheMainMenuThenADigitStartsThatLevelAtNormalDifficulty() {
        Phone.toMainMenu();
        Phone.choose(7);
        Phone.choose(15);
        Phone.choose(12);
        Phone.press(Phone.RIGHT_SOFT);
        // Code 0x139771 then digit 3; levelCount is 3, so the last level is 2 and state 6 (main
        // menu) remains.
        Phone.type("1397713");
        assertEquals("no level 3", 6, GameFlow.getState());
        Phone.type("1397712");
        Phone.waitFor(() -> GameFlow.getState() == 7, 3000);
        assertEquals(2, GameConfig.levelIndex);
        assertEquals(1, GameConfig.difficulty);
        Phone.startPlay();
        assertEquals(0x800010, Phone.field(Stage3D.class, "stageId"));
        assertEquals(100, GameLoop.getHealth());
    }
}
