/*
 * Follows level 1's first enemy through its walk, attack and retreat phases, failing if more than
 * one enemy is out at once. It then clears frames by code and checks the camera position and the
 * objects shown in frames 2 and 3.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EnemyTest {
    @Test
    public void enemiesComeOneAtATimeWalkToASpotAttackRetreatAndComeAgainThenTheCameraMovesOn() {
        Phone.startLevel(1);
        Mover first = Phone.enemy();
        List<Byte> phases = new ArrayList<>();
        Phone.waitFor(() -> {
            byte phase = (Byte) Phone.member(first, "phase");
            // Records a phase only while the enemy is out and only when it differs from the last
            // one recorded, so the list holds each phase change once.
            if (first.isDone() && (phases.isEmpty() || phases.get(phases.size() - 1) != phase)) phases.add(phase);
            int out = 0;
            // isDone() is what the test counts as out; every poll asserts at most one such mover
            // in TargetManager.shots.
            for (Mover m : (Mover[]) Phone.field(TargetManager.class, "shots")) if (m.isDone()) out++;
            assertTrue("one enemy at a time", out <= 1);
            return !first.isDone() && !phases.isEmpty();
        }, 20000);
        assertEquals("walk, attack, retreat", List.of((byte) 0, (byte) 1, (byte) 2), phases);
        // The returned position is compared on x and z (indices 0 and 2) with the end position,
        // within 3 units.
        float[] spot = first.getEndPos();
        assertArrayEquals("it went back to where it appeared", new float[] {spot[0], spot[1]},
            new float[] {((float[]) Phone.member(first, "position"))[0], ((float[]) Phone.member(first, "position"))[2]}, 3f);
        Phone.waitFor(() -> Phone.enemy().isDone(), 3000);
        assertEquals("the next one comes", 2, TargetManager.getRemaining());
        Phone.waitFor(() -> GameLoop.getHealth() < 100, 30000);

        // Skips the rest of frame 1; the remaining count of 2 must carry over into frame 2.
        Phone.clearFrameByCode();
        Phone.waitFor(() -> LevelManager.getFrameNumber() == 2 && Phone.fighting(), 8000);
        assertArrayEquals("the camera at frame 2", new float[] {0, 1.6f, -6}, (float[]) Phone.field(GameLoop.class, "playerPos"), 0.001f);
        assertEquals(2, TargetManager.getRemaining());

        Phone.clearFrameByCode();
        Phone.waitFor(() -> LevelManager.getFrameNumber() == 3 && Phone.fighting(), 8000);
        // Only one visible slot must remain, and its id in LevelManager.slotIds must be 51.
        int[] shown = (int[]) Phone.field(Stage3D.class, "visibleIds");
        assertEquals("after a frame of type 60 the next shows object 51", 1, shown.length);
        assertEquals(51, ((byte[]) Phone.field(LevelManager.class, "slotIds"))[shown[0]]);
    }
}
