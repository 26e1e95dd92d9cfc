/*
 * Walks the first sound screen, the title and the main menu by keys and by a tap. It checks that
 * Continue stays hidden without progress, that up wraps to the last item, and that the soft keys
 * choose and go back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void firstScreenSetsTheSoundThenTheTitleLeadsToTheMainMenuWhereContinueIsHiddenWithoutProgressAndATapChoosesAnItem() {
        Phone.start();
        assertEquals(8, GameFlow.getState());
        Phone.press(Phone.DOWN);
        assertEquals(3, Phone.menuLine());
        Phone.press(Phone.KEY_5);
        assertEquals("sound off", 0, GameConfig.soundVolume);
        assertEquals(0, GameConfig.soundChoice);
        assertEquals(0, GameFlow.getState());
        // Title screen 0 has one item with next screen 6, the main menu.
        Phone.press(Phone.FIRE);
        assertEquals(6, GameFlow.getState());
        assertEquals("continue hidden: no saved level", 6, Phone.menuLine());
        Phone.press(Phone.UP);
        assertEquals("up wraps past the hidden item", 11, Phone.menuLine());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(7, Phone.menuLine());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("the left soft key chooses", 9, GameFlow.getState());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("the right soft key goes back", 6, GameFlow.getState());

        // itemTop(1) is the y of the second shown item; with Continue hidden that is Options, so a
        // tap 2 pixels below it opens screen 9.
        int y = (Integer) invoke("itemTop", 1);
        Phone.tap(GameConfig.halfWidth, y + 2);
        assertEquals("the second shown item is Options", 9, GameFlow.getState());
        Phone.press(Phone.RIGHT_SOFT);
    }

    /**
     * Calls a private static int-argument method of GameFlow by name; any reflection failure
     * becomes an AssertionError so the test fails.
     */
    private static Object invoke(String name, int arg) {
        try {
            java.lang.reflect.Method m = GameFlow.class.getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            return m.invoke(null, arg);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
