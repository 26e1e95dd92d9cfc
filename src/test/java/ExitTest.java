/*
 * Changes the language and difficulty, exits from the main menu, then starts a second JVM with the
 * same home directory and file-backed record stores. That JVM prints what it loaded. The saved
 * record must give back level 1, language 1 and difficulty 2.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ExitTest {
    /** the next start of the game, in a JVM of its own: prints the level and settings it loaded */
    public static void main(String[] args) {
        // Runs only in the child process; it must use the same file record stores so that it reads
        // the record the test wrote.
        Phone.recordStores = "file";
        Phone.start();
        System.out.println("loaded " + GameConfig.levelIndex + " " + GameConfig.language + " " + GameConfig.difficulty);
        System.exit(0);
    }

    @Test
    public void exitSavesTheProgressAndTheNextStartHasItBack() throws Exception {
        File home = Files.createTempDirectory("nanowarrior-home").toFile();
        // A fresh temporary home keeps the record from earlier runs out, and the child gets the
        // same path.
        System.setProperty("user.home", home.getPath());
        Phone.recordStores = "file";
        Phone.startLevel(1);
        Phone.toMainMenu();
        Phone.choose(7);
        Phone.choose(24);
        Phone.choose(34);
        Phone.choose(15);
        Phone.choose(14);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(11);
        Phone.waitFor(() -> !(Boolean) Phone.field(GameCanvas.class, "running"), 3000);

        Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-Duser.home=" + home.getPath(), "-Dnanowarrior.jad=" + System.getProperty("nanowarrior.jad"),
            "-cp", System.getProperty("java.class.path"), "ExitTest").redirectErrorStream(true).start();
        String output = new String(next.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        next.waitFor();
        // The output reads level, language, difficulty. Language stays 1 because loadAppProperties
        // only applies the JAD's Language value when no saved record was found.
        assertTrue(output, output.contains("loaded 1 1 2"));
    }
}
