/*
 * Checks two pure rules without driving the emulator: secret-code matching in GameConfig and the
 * view matrix Joint3D builds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {
    @Test
    public void aSecretCodeIsTheLastSixDigitsTyped() {
        int[] codes = {0x139711, 0x139713, 0x139717, 0x139719, 0x139731, 0x139733, 0x139737, 0x139739, 0x139771};
        for (int i = 0; i < codes.length; i++) {
            // A top byte of 0x58 must not change the match, so only the low six hex digits count;
            // 0x58139711 gives index 0.
            assertEquals(i, GameConfig.matchCode((0x58 << 24) | codes[i]));
        }
        assertEquals(-1, GameConfig.matchCode(0x139712));
        // The seven digits 0x1397113 leave 0x397113 in the low six, which is no code.
        assertEquals(-1, GameConfig.matchCode(0x1397113));
    }

    @Test
    public void theCameraMatrixFollowsTheCamerasPositionAndTurn() {
        Joint3D camera = new Joint3D();
        camera.translate(300, 160, -600);
        camera.rotateY(30, 0, 1, 0);
        float[] view = new float[16];
        float cos = (float) Math.cos(Math.PI / 6), sin = 0.5f;
        // Both passes must give the same matrix, so repeated updates do not compound the turn;
        // -300 * 0.02455 is about -7.365.
        for (int i = 0; i < 2; i++) {
            camera.updateMatrix(view);
            assertArrayEquals("turned 30 degrees, moved back by the position", new float[] {
                cos, 0, sin, -300 * 0.02455f, 0, 1, 0, -160 * 0.02455f, -sin, 0, cos, 600 * 0.02455f, 0, 0, 0, 1}, view, 0.0001f);
        }
        // Translating by zero is expected to move the camera to the origin, so translate sets the
        // position rather than adding to it.
        camera.translate(0, 0, 0);
        camera.updateMatrix(view);
        assertEquals("moved to the origin", 0, view[3], 0.0001f);
        assertEquals("still turned", cos, view[0], 0.0001f);
    }
}
