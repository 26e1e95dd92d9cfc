/*
 * Reaching the main menu from the unchanged JAD shows the registration check accepted its MIDlet-1
 * entry.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsFromItsJadPassesTheRegistrationCheckAndReachesTheMainMenu() {
        Phone.toMainMenu();
        assertNotNull("MIDlet-1 accepted", Phone.field(GlomoRegStarter.class, "registrator"));
        assertEquals(6, GameFlow.getState());
    }
}
