import static org.junit.Assert.*;

import org.junit.Test;

public class HealthTest {
    @Test
    public void lowHealthAndEnergyWarnTheNoiseStartsWhileHealingFromLowHealthAndHealthRises() {
        Phone.continueAt(1, 3, 45, 100);
        assertEquals(3, GameLoop.getHealth());
        assertEquals("health low", 38, Phone.field(BookScreen.class, "highlight"));
        Phone.closePages();
        Phone.type("139711");

        Phone.press(Phone.STAR);
        Phone.waitFor(() -> (Boolean) Phone.field(BookScreen.class, "menuActive"), 3000);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        assertEquals("no noise yet", 0, Phone.field(Stage3D.class, "bufferSize"));
        Phone.press(Phone.KEY_5);
        Phone.waitFor(() -> GameLoop.getHealth() == 100, 5000);
        assertTrue("the noise started while health was low", (Integer) Phone.field(Stage3D.class, "bufferSize") > 0);
        assertEquals(5, Phone.field(Stage3D.class, "noiseThreshold"));
        assertFalse(Stage3D.isNoiseActive());

        Phone.waitFor(() -> {
            if (GameLoop.getLevel() > 0 && !BookScreen.isBusy()) Phone.press(Phone.KEY_5);
            return BookScreen.isDialogOpen();
        }, 20000);
        Phone.waitFor(() -> (Integer) Phone.field(BookScreen.class, "dialogTicks") > 0, 2000);
        Phone.press(Phone.KEY_5);
        Phone.waitFor(() -> GameLoop.getEnergy() < 25, 2000);
        assertEquals("energy low", 37, Phone.field(BookScreen.class, "highlight"));
    }
}
