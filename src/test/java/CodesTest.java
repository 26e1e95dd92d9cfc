/*
 * Checks the in-play secret codes by typing digit strings during a fight on level 1 and reading
 * the flags they flip. GameConfig.matchCode keeps only the low 24 bits of the typed sequence, four
 * bits per digit, so typing "139711" yields 0x139711. That value is entry 0 of secretCodes. Typing
 * a code a second time turns its effect off again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CodesTest {
    @Test
    public void secretCodesTypedInPlay() {
        Phone.startLevel(1);
        Phone.waitFor(Phone::fighting, 10000);
        // Entry 0 of the code table; the health read that follows must then stay fixed through six
        // enemy attacks.
        Phone.type("139711");
        assertTrue("no damage", GameLoop.noDamage);
        int health = GameLoop.getHealth();
        attacks(6);
        assertEquals(health, GameLoop.getHealth());

        // Entries 1 and 2 follow; by the asserts below they are meant to keep the shield and the
        // energy from falling.
        Phone.type("139713");
        Phone.type("139717");
        int energy = GameLoop.getEnergy();
        int shield = GameLoop.getShield();
        Phone.openSideMenu();
        assertTrue(Stage3D.isPlaying());
        assertEquals("endless shield", shield, GameLoop.getShield());
        Phone.press(Phone.LEFT);
        // Left then key 5 in the side menu switches on auto-aim; without the endless-energy code,
        // energy would drop over the 1200 ms wait.
        Phone.press(Phone.KEY_5);
        assertTrue("auto-aim", (Boolean) Phone.field(GameLoop.class, "trackingMode"));
        Phone.sleep(1200);
        assertEquals("endless energy", energy, GameLoop.getEnergy());

        // Entries 3 to 6 in turn, each checked through the debug flag or HUD state it toggles.
        Phone.type("139719");
        assertTrue("fps", (Boolean) Phone.field(GameCanvas.class, "showFps"));
        Phone.type("139731");
        assertTrue("frame and target", (Boolean) Phone.field(GameCanvas.class, "showDebugPosition"));
        Phone.type("139733");
        assertTrue("stats", (Boolean) Phone.field(GameCanvas.class, "showDebugStats"));
        boolean hud = BookScreen.isHint();
        Phone.type("139737");
        assertEquals("HUD on or off", !hud, BookScreen.isHint());
        Phone.type("139711");
        assertFalse("typed again, off", GameLoop.noDamage);
    }

    /** waits until the enemies out have attacked n times */
    private static void attacks(int n) {
        // count[0] is the running total of attacks and count[1] is the repeats value last seen;
        // last[0] holds the enemy those repeats belong to.
        int[] count = {0, 0};
        Mover[] last = {null};
        Phone.waitFor(() -> {
            Mover enemy = Phone.enemy();
            int repeats = (Integer) Phone.member(enemy, "repeats");
            // Growth counts only while the same enemy is out, and a new enemy only sets the
            // baseline; e.g. repeats 0 then 2 on one enemy adds 2, then a new enemy at 1 adds
            // nothing.
            if (enemy == last[0] && repeats > count[1]) count[0] += repeats - count[1];
            last[0] = enemy;
            count[1] = repeats;
            return count[0] >= n;
        }, 30000);
    }
}
