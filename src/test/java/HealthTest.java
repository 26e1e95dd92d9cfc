import static org.junit.Assert.*;

import org.junit.Test;

public class HealthTest {
    @Test
    public void lowHealthAndEnergyWarnTheNoiseStartsWhileHealingFromLowHealthAndHealthRises() {
        Phone.startLevel(1);
        Phone.waitFor(() -> (Integer) Phone.field(BookScreen.class, "highlight") == 38, 60000);
        assertTrue("health low", GameLoop.getHealth() < 25);
        Phone.waitFor(() -> GameLoop.getHealth() <= 3, 60000);
        Phone.openSideMenu();
        // Left then up then key 5 heals; the noise buffer must still be empty before the key.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        assertEquals("no noise yet", 0, Phone.field(Stage3D.class, "bufferSize"));
        Phone.press(Phone.KEY_5);
        Phone.waitFor(() -> GameLoop.getHealth() == 100, 5000);
        // Healing started from 3 or less, so the buffer must have filled, with threshold 5, and
        // the noise must be over by 100 health.
        assertTrue("the noise started while health was low", (Integer) Phone.field(Stage3D.class, "bufferSize") > 0);
        assertEquals(5, Phone.field(Stage3D.class, "noiseThreshold"));
        assertFalse(Stage3D.isNoiseActive());

        Phone.type("139711");
        Phone.waitFor(() -> !Stage3D.isPlaying() && !BookScreen.isBusy(), 5000);
        Phone.openSideMenu();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.KEY_5);
        Phone.waitFor(() -> GameLoop.getEnergy() < 25, 30000);
        Phone.waitFor(() -> (Integer) Phone.field(BookScreen.class, "highlight") == 37, 2000);
    }
}
