/*
 * Opens help from the main menu and scrolls it one line down and back. It then opens about and
 * checks that nothing was thrown and that its text holds the encoded version string.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.Test;

public class TextScreensTest {
    @Test
    public void helpScrollsAndAboutShowsTheVersion() throws Exception {
        Phone.toMainMenu();
        Phone.choose(8);
        assertEquals(12, GameFlow.getState());
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.field(GameFlow.class, "scroll"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.field(GameFlow.class, "scroll"));
        Phone.press(Phone.KEY_5);
        assertEquals(6, GameFlow.getState());

        PrintStream err = System.err;
        ByteArrayOutputStream thrown = new ByteArrayOutputStream();
        // Errors on the game's own threads may only be printed, so stderr is captured while about
        // opens and is restored in finally even if choose fails.
        System.setErr(new PrintStream(thrown, true));
        try {
            Phone.choose(9);
            Phone.sleep(200);
        } finally {
            System.setErr(err);
        }
        assertEquals(13, GameFlow.getState());
        assertEquals("nothing thrown", "", thrown.toString());
        Method encode = FontRenderer.class.getDeclaredMethod("encodeText", String.class);
        encode.setAccessible(true);
        // ISO-8859-1 maps each byte to one char, so contains compares the raw glyph bytes.
        String about = new String(FontRenderer.getGlyphBytes(0, 31), "ISO-8859-1");
        assertTrue(about.contains(new String((byte[]) encode.invoke(null, "1.1.0"), "ISO-8859-1")));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, GameFlow.getState());
    }
}
