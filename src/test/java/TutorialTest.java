/*
 * Plays level 0 from a normal new game, reading each tutorial page and then doing the task it
 * waits for: a shot, a heal from the side menu, a timed dodge and a repeat-the-order puzzle. Each
 * frame is cleared by code. At the end it checks that level 1 loads and starts with health, energy
 * and shield at 100.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest {
    /** the page that opens, read to its end */
    private static void read(int line, int portrait) {
        // Waits for the page at that line with the given portrait, then presses 5 until that page
        // closes or another replaces it.
        Phone.waitFor(() -> BookScreen.isPageActive() && (Integer) Phone.field(BookScreen.class, "pageIndex") == line, 15000);
        assertEquals(portrait, Phone.field(BookScreen.class, "pageSelected"));
        Phone.waitFor(() -> {
            if (!BookScreen.isPageActive() || (Integer) Phone.field(BookScreen.class, "pageIndex") != line) return true;
            Phone.press(Phone.KEY_5);
            return false;
        }, 10000);
    }

    @Test
    public void levelZeroTeachesThroughPagesAndWaitsForTheShotTheHealTheDodgeAndThePuzzleThenLevelOneStartsAtFullStrength() {
        Phone.newGame(13);
        read(59, 0);
        assertFalse(BookScreen.isHint());
        read(60, 1);
        Phone.waitFor(BookScreen::isHint, 3000);
        Phone.clearFrameByCode();

        read(61, 0);
        Phone.waitFor(() -> (Integer) Phone.field(BookScreen.class, "highlight") == 72, 3000);
        // Play state 1 is where the game waits for the shot, and one 5 must bring it back to 0.
        Phone.waitFor(() -> GameLoop.getState() == 1, 8000);
        Phone.press(Phone.KEY_5);
        assertEquals("the shot was taken", 0, GameLoop.getState());
        Phone.clearFrameByCode();

        read(62, 2);
        read(63, 2);
        Phone.waitFor(() -> GameLoop.getState() == 3, 5000);
        Phone.press(Phone.STAR);
        Phone.waitFor(() -> (Boolean) Phone.field(BookScreen.class, "menuActive"), 3000);
        // LEFT then UP lands on the heal item, as in the shield menu test.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.KEY_5);
        assertEquals("the heal was taken", 0, GameLoop.getState());
        Phone.clearFrameByCode();

        read(64, 1);
        Phone.waitFor(() -> GameLoop.getState() == 5 && BookScreen.isDialogOpen(), 5000);
        assertEquals(67, Phone.field(BookScreen.class, "dialogId"));
        int health = GameLoop.getHealth();
        Phone.waitFor(() -> (Integer) Phone.field(BookScreen.class, "dialogTicks") > 0, 2000);
        Phone.press(Phone.KEY_5);
        Phone.waitFor(() -> GameLoop.getState() == 0, 2000);
        // Health falls by exactly the dialog's choice, with no tolerance.
        assertEquals("a dodge far from the middle hurts", health - BookScreen.getDialogChoice(), GameLoop.getHealth(), 0);
        Phone.clearFrameByCode();

        read(65, 0);
        Phone.waitFor(() -> (Boolean) Phone.field(BookScreen.class, "puzzleActive"), 5000);
        Phone.waitFor(() -> !(Boolean) Phone.field(BookScreen.class, "puzzleShowing"), 20000);
        assertEquals("repeat", 350, Phone.field(BookScreen.class, "highlight"));
        int[] order = (int[]) Phone.field(BookScreen.class, "puzzleOrder");
        // For cells 1 to 9, order[0] % 9 + 1 always differs from order[0]: 9 gives 1 and 4 gives
        // 5. KEY_1 - 1 + cell maps cell 1 to key 1.
        Phone.press(Phone.KEY_1 - 1 + (order[0] % 9 + 1));
        assertEquals("a wrong key fails", 351, Phone.field(BookScreen.class, "highlight"));
        Phone.waitFor(() -> BookScreen.getPuzzleState() == 0 && !(Boolean) Phone.field(BookScreen.class, "puzzleShowing"), 25000);
        // The order is fetched again after the reset, so the keys follow whatever order is now
        // stored.
        for (int cell : (int[]) Phone.field(BookScreen.class, "puzzleOrder")) Phone.press(Phone.KEY_1 - 1 + cell);
        Phone.waitFor(() -> !(Boolean) Phone.field(BookScreen.class, "puzzleActive"), 2000);
        Phone.clearFrameByCode();

        read(66, 1);
        Phone.waitFor(() -> GameFlow.getState() == 7, 10000);
        assertEquals(1, GameConfig.levelIndex);
        Phone.startPlay();
        assertTrue("level 1 shows the HUD from its first frame", BookScreen.isPageActive() && BookScreen.isHint());
        assertArrayEquals("and starts at full strength", new int[] {100, 100, 100},
            new int[] {GameLoop.getHealth(), GameLoop.getEnergy(), GameLoop.getShield()});
    }
}
