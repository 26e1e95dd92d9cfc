import static org.junit.Assert.*;

import org.junit.Test;

public class LevelEndTest {
    @Test
    public void aLevelsEndCarriesTheStatsSavesAndLoadsTheNextAndTheLastEndsTheGame() {
        Phone.startLevel(1);
        Phone.waitFor(() -> GameLoop.getHealth() < 100, 30000);
        Phone.type("139711");
        int health = GameLoop.getHealth();
        Phone.clearLevel(true);
        Phone.waitFor(() -> GameFlow.getState() == 7, 10000);
        assertEquals(2, GameConfig.soundVolume);
        assertEquals(health, GameConfig.ammoCount);
        byte[] saved = DataStore.readRecord("nanowarrior");
        assertEquals("saved level", 2, saved[0]);
        assertEquals("saved health", health, saved[3]);
        Phone.startPlay();
        assertEquals(health, GameLoop.getHealth());

        Phone.closePages();
        Phone.clearFrameByCode();
        Phone.waitFor(() -> LevelManager.getFrameNumber() == 2 && Phone.fighting(), 8000);
        assertEquals("a frame of type 50 holds the boss", 5, Phone.field(TargetManager.class, "shotType"));
        Phone.clearLevel(true);
        Phone.waitFor(() -> (Integer) Phone.field(LevelManager.class, "fadeLevel") > 100, 5000);
        Phone.waitFor(() -> (Integer) Phone.field(BookScreen.class, "highlight") == 47, 5000);
        Phone.waitFor(() -> GameFlow.getState() == 0, 10000);
        assertEquals("back to level 0", 0, GameConfig.soundVolume);
        Phone.press(Phone.KEY_5);
        assertEquals("nothing to continue", 6, Phone.menuLine());
    }
}
