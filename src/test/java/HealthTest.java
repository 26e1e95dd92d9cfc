import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class HealthTest {
    @Test
    public void lowHealthAndEnergyWarnTheNoiseShowsWhileHealingFromLowHealthAndHealthRises() {
        Phone.continueAt(1, 3, 45, 100);
        assertEquals(3, GameLoop.getHealth());
        assertEquals("health low", 38, Phone.field(BookScreen.class, "highlight"));
        Phone.closePages();
        Phone.type("139711");

        Phone.press(Phone.STAR);
        Phone.waitFor(() -> (Boolean) Phone.field(BookScreen.class, "menuActive"), 3000);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        AtomicBoolean noise = new AtomicBoolean();
        Thread watch = new Thread(() -> {
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && !noise.get(); ) {
                if (Stage3D.isNoiseActive()) noise.set(true);
            }
        });
        watch.start();
        Phone.press(Phone.KEY_5);
        Phone.waitFor(() -> GameLoop.getHealth() == 100, 5000);
        assertTrue("the noise while health was low", noise.get());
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
