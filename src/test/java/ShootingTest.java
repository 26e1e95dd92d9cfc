/*
 * Aims with the arrows in level 1 and checks that a shot spends one round and lowers the enemy's
 * getEndY. It then clears the level by gun and expects the loading screen for level 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShootingTest {
    @Test
    public void theArrowsLeadToTheEnemyShotsSpendRoundsAndKillAndTheLevelEndsAfterItsLastFrame() {
        Phone.startLevel(1);
        Mover enemy = Phone.enemy();
        float aimX = Phone.floatField(TargetManager.class, "aimX");
        float spotX = enemy.getEndPos()[0];
        // A spot at x 0 needs no turn, so the sign check is skipped there; spots on the left want
        // a positive yaw.
        if (spotX != 0) assertEquals("a spot on the left has a positive yaw", spotX < 0, aimX > 0);
        Phone.aim();
        assertTrue(GameLoop.hasTarget());
        int rounds = GameLoop.getRounds();
        int hitPoints = enemy.getEndY();
        Phone.press(Phone.KEY_5);
        assertEquals("a shot spends a round", rounds - 1, GameLoop.getRounds());
        Phone.waitFor(() -> {
            Phone.aim();
            if (GameLoop.hasTarget() && enemy.getEndY() > 0) Phone.press(Phone.KEY_5);
            return enemy.getEndY() < hitPoints;
        }, 30000);
        Phone.clearLevel(false);
        Phone.waitFor(() -> GameFlow.getState() == 7, 5000);
        assertEquals(2, GameConfig.levelIndex);
    }
}
