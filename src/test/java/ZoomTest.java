/*
 * Checks that the crosshair's upper arm is drawn above the screen centre. It then checks that key
 * 0 steps the zoom to variant 1 with a projection angle of 8, and that a second press wraps to
 * variant 0 and angle 6.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ZoomTest {
    @Test
    public void theCrosshairHasItsUpperArmAndZeroStepsThroughTheWeaponsZoomAndSetsTheViewAngle() {
        Phone.startLevel(1);
        Phone.waitFor(Phone::fighting, 10000);
        Phone.waitFor(() -> {
            // Only the column just left of centre and the rows above the middle are scanned, so a
            // match lies in the upper arm.
            for (int y = 0; y < GameConfig.halfHeight; y++) if (Phone.pixel(GameConfig.halfWidth - 1, y) == 0x80ff80) return true;
            return false;
        }, 3000);
        Joint3D camera = (Joint3D) Phone.field(Stage3D.class, "camera");
        Phone.press(Phone.KEY_0);
        assertEquals(1, Phone.field(GameLoop.class, "variant"));
        Phone.waitFor(() -> !(Boolean) Phone.field(GameLoop.class, "animating"), 3000);
        assertEquals("zoomed in", 8, camera.projectionAngle);
        Phone.press(Phone.KEY_0);
        assertEquals("the last step wraps to no zoom", 0, Phone.field(GameLoop.class, "variant"));
        Phone.waitFor(() -> !(Boolean) Phone.field(GameLoop.class, "animating"), 3000);
        assertEquals(6, camera.projectionAngle);
    }
}
