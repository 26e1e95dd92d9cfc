import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueLoadsTheSavedLevelWithItsSavedHealthEnergyAndShield() {
        Phone.continueAt(2, 40, 50, 60);
        assertEquals(0x800010, Phone.field(Stage3D.class, "stageId"));
        assertEquals(40, GameLoop.getHealth());
        assertEquals(50, GameLoop.getEnergy(), 2);
        assertEquals(60, GameLoop.getShield(), 2);
        assertEquals(2, DataStore.readRecord("nanowarrior")[0]);
    }
}
