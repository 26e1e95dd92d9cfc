/*
 * Raises the shield in level 1 and checks that it costs shield and takes the enemy's hits. It then
 * checks the side menu it opens, whose items switch weapon, heal, reload, turn on auto-aim and
 * close, each paid from energy. Every menu round starts with openMenu, which waits for the 3D
 * scene to stop and play to settle before pressing star.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShieldMenuTest {
    private static boolean menuOpen() {
        return (Boolean) Phone.field(BookScreen.class, "menuActive");
    }

    private static void openMenu() {
        Phone.waitFor(() -> !Stage3D.isPlaying() && !BookScreen.isBusy() && !GameLoop.isMoving() && LevelManager.isReady(), 10000);
        Phone.openSideMenu();
    }

    private static int selection() {
        return (Integer) Phone.field(BookScreen.class, "menuSelection");
    }

    @Test
    public void theShieldTakesTheHitsAndOpensTheSideMenuWhoseOptionsCostEnergy() {
        Phone.startLevel(1);
        Phone.waitFor(Phone::fighting, 10000);
        int shield = GameLoop.getShield();
        openMenu();
        assertTrue(Stage3D.isPlaying());
        assertEquals("raising the shield costs 20", shield - 20, GameLoop.getShield(), 2);
        int raised = GameLoop.getShield();
        // Health holding at 100 while the shield drains by more than 2 shows the hits landed on
        // the shield.
        Phone.waitFor(() -> GameLoop.getShield() < raised - 2, 20000);
        assertEquals("the shield took the hits", 100, GameLoop.getHealth());

        Phone.type("139717");
        Phone.press(Phone.RIGHT);
        // From the menu's opening item, RIGHT reaches item 2 and DOWN then reaches item 3.
        assertEquals(2, selection());
        Phone.press(Phone.DOWN);
        assertEquals(3, selection());
        int energy = GameLoop.getEnergy();
        Phone.press(Phone.KEY_5);
        assertFalse(menuOpen());
        assertEquals("weapon 3", 2, GameLoop.getMode());
        assertEquals("its clip", 5, GameLoop.getRounds());
        assertEquals("its HUD picture", 2, Phone.field(FontRenderer.class, "weaponPicture"));
        assertEquals("its sound", 6, Phone.field(GameLoop.class, "soundId"));
        assertEquals(energy - GameConfig.menuCosts[3], GameLoop.getEnergy(), 2);

        openMenu();
        // Each later round starts from the opening item: LEFT alone lands on 5, then UP gives 4
        // and DOWN gives 6.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        assertEquals(4, selection());
        energy = GameLoop.getEnergy();
        Phone.press(Phone.KEY_5);
        assertEquals("healed", 43, Phone.field(BookScreen.class, "highlight"));
        assertEquals(energy - GameConfig.menuCosts[4], GameLoop.getEnergy(), 2);

        openMenu();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        assertEquals(6, selection());
        Phone.press(Phone.KEY_5);
        Phone.waitFor(() -> GameLoop.getRounds() == 0 && BookScreen.isDialogOpen(), 5000);
        assertEquals("reload", 58, Phone.field(BookScreen.class, "dialogId"));
        // Reload empties the clip first, and after the timing dialog weapon 3's clip of 5 is back.
        Phone.press(Phone.KEY_5);
        Phone.waitFor(() -> GameLoop.getRounds() == 5, 5000);

        openMenu();
        Phone.press(Phone.LEFT);
        assertEquals(5, selection());
        Phone.press(Phone.KEY_5);
        assertTrue("auto-aim", (Boolean) Phone.field(GameLoop.class, "trackingMode"));

        openMenu();
        // With no move the opening item is chosen; it closes the menu and stops the 3D scene.
        Phone.press(Phone.KEY_5);
        assertFalse("close", menuOpen());
        Phone.waitFor(() -> !Stage3D.isPlaying(), 3000);
    }
}
