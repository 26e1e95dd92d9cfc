/*
 * Wins level 1 with auto-aim on and checks the stats carried into level 2, in memory and in the
 * record. It then wins level 2, the last one, and checks that the game returns to level 0 with no
 * Continue offered.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelEndTest {
    @Test
    public void aLevelsEndCarriesTheStatsSavesAndLoadsTheNextAndTheLastEndsTheGame() {
        Phone.startLevel(1);
        Phone.waitFor(() -> GameLoop.getHealth() < 100, 30000);
        // No-damage keeps health fixed, so the health read now is what must be carried.
        Phone.type("139711");
        int health = GameLoop.getHealth();
        Phone.openSideMenu();
        Phone.press(Phone.LEFT);
        // Auto-aim costs energy, so the carried energy must be below 100.
        Phone.press(Phone.KEY_5);
        Phone.clearLevel(true);
        Phone.waitFor(() -> GameFlow.getState() == 7, 10000);
        assertEquals(2, GameConfig.levelIndex);
        assertEquals(health, GameConfig.savedHealth);
        assertTrue("energy spent on auto-aim", GameConfig.savedEnergy < 100);
        byte[] saved = DataStore.readRecord("nanowarrior");
        assertEquals("saved level", 2, saved[0]);
        // Record bytes 3, 4 and 5 hold the saved health, energy and shield, in the order
        // saveProgress writes them.
        assertArrayEquals("saved health, energy and shield", new int[] {health, GameConfig.savedEnergy, GameConfig.savedShield},
            new int[] {saved[3], saved[4], saved[5]});
        Phone.startPlay();
        assertEquals(health, GameLoop.getHealth());
        // Energy and shield may move by up to 3 while the level starts.
        assertEquals(GameConfig.savedEnergy, GameLoop.getEnergy(), 3);
        assertEquals(GameConfig.savedShield, GameLoop.getShield(), 3);

        Phone.closePages();
        Phone.clearFrameByCode();
        Phone.waitFor(() -> LevelManager.getFrameNumber() == 2 && Phone.fighting(), 8000);
        // Type 5 is the last enemyTypes row, the boss with 300 hit points.
        assertEquals("a frame of type 50 holds the boss", 5, Phone.field(TargetManager.class, "shotType"));
        Phone.clearLevel(true);
        Phone.waitFor(() -> (Integer) Phone.field(LevelManager.class, "fadeLevel") > 100, 5000);
        Phone.waitFor(() -> (Integer) Phone.field(BookScreen.class, "highlight") == 47, 5000);
        // Index 2 is the last level, so state 0 follows and levelIndex is reset to 0.
        Phone.waitFor(() -> GameFlow.getState() == 0, 10000);
        assertEquals("back to level 0", 0, GameConfig.levelIndex);
        Phone.press(Phone.KEY_5);
        assertEquals("nothing to continue", 6, Phone.menuLine());
    }
}
