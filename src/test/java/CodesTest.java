import static org.junit.Assert.*;

import org.junit.Test;

public class CodesTest {
    @Test
    public void secretCodesTypedInPlay() {
        Phone.startLevel(1);
        Phone.waitFor(Phone::fighting, 10000);
        Phone.type("139711");
        assertTrue("no damage", GameLoop.soundEnabled);
        int health = GameLoop.getHealth();
        for (int i = 0; i < 20; i++) GameLoop.onHit(10);
        assertEquals(health, GameLoop.getHealth());

        Phone.type("139713");
        int energy = GameLoop.getEnergy();
        GameLoop.consumeEnergy(30);
        assertEquals("endless energy", energy, GameLoop.getEnergy());

        Phone.type("139717");
        int shield = GameLoop.getShield();
        Phone.press(Phone.STAR);
        assertTrue(Stage3D.isPlaying());
        assertEquals("endless shield", shield, GameLoop.getShield());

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
        assertFalse("typed again, off", GameLoop.soundEnabled);
    }
}
