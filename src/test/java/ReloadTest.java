/*
 * Empties the clip in level 1, then presses 5 early in the reload timing dialog. It checks that
 * the clip refills to 12 and that energy falls by five per step of the dialog's choice.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ReloadTest {
    @Test
    public void anEmptyClipOpensTheTimingDialogWhoseDistanceFromTheMiddleCostsEnergyThenTheClipIsFull() {
        Phone.startLevel(1);
        Phone.waitFor(Phone::fighting, 10000);
        Phone.type("139711");
        Phone.waitFor(() -> {
            if (GameLoop.getRounds() > 0) Phone.press(Phone.KEY_5);
            return GameLoop.getRounds() == 0;
        }, 20000);
        Phone.waitFor(BookScreen::isDialogOpen, 5000);
        assertEquals(58, Phone.field(BookScreen.class, "dialogId"));
        Phone.waitFor(() -> (Boolean) Phone.field(BookScreen.class, "dialogDrawn") && (Integer) Phone.field(BookScreen.class, "dialogTicks") > 0, 2000);
        int energy = GameLoop.getEnergy();
        Phone.press(Phone.KEY_5);
        int choice = BookScreen.getDialogChoice();
        assertTrue("pressed early, far from the middle", choice >= 3);
        Phone.waitFor(() -> GameLoop.getRounds() == 12, 5000);
        // With choice 4 the expected loss is 20 energy, give or take 2.
        assertEquals(energy - 5 * choice, GameLoop.getEnergy(), 2);
    }
}
