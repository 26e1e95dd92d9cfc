import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueLoadsTheSavedLevelWithItsSavedHealthEnergyAndShield() {
        Phone.startLevel(1);
        Phone.waitFor(() -> GameLoop.getHealth() < 100, 30000);
        Phone.toMainMenu();
        Phone.choose(5);
        Phone.startPlay();
        assertEquals(0x600818, Phone.field(Stage3D.class, "stageId"));
        // Health was lost in play, yet the continued level starts from the saved 100.
        assertEquals(100, GameLoop.getHealth());
        assertEquals(100, GameLoop.getEnergy(), 2);
        assertEquals(100, GameLoop.getShield(), 2);
        assertEquals(1, DataStore.readRecord("nanowarrior")[0]);
    }
}
