/*
 * Rewrites the JAD's MIDlet-1 entry to another name and expects the MIDlet to end itself with no
 * registrator set.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RegistrationTest {
    @Test
    public void aJadWhoseMidletEntryIsNotTheGamesEndsTheGame() throws Exception {
        File jad = File.createTempFile("other", ".jad");
        String text = new String(Files.readAllBytes(new File(System.getProperty("nanowarrior.jad")).toPath()), StandardCharsets.UTF_8);
        Files.write(jad.toPath(), text.replace("MIDlet-1: Nanowarrior,icon.png,M", "MIDlet-1: Other,icon.png,M").getBytes(StandardCharsets.UTF_8));
        // Phone.start launches the emulator only once per JVM, so this JAD is used only if no
        // earlier test in the same JVM has started it.
        System.setProperty("nanowarrior.jad", jad.getPath());
        Phone.start();
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(M.getInstance()) == null, 3000);
        assertNull(Phone.field(GlomoRegStarter.class, "registrator"));
    }
}
