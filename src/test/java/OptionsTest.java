/*
 * Sets each option through its menu screen and checks the field it changes, wrapping the clip
 * players so that volume levels can be seen. The settings are saved after that; the saved record
 * bytes are compared. A second test checks that both text pages have text on the same lines.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

public class OptionsTest {
    /**
     * The item and choice numbers are text lines of GameConfig.menuScreens; each choice returns to
     * options screen 9.
     */
    private static void option(int item, int choice) {
        Phone.choose(item);
        Phone.choose(choice);
        assertEquals("back in the options", 9, GameFlow.getState());
    }

    /** the clip's player, with its volume control recording the level it is set to */
    private static Player recording(Player player, int[] levels, int i) {
        // setLevel calls write their level into levels[i]; other methods give 0 for an int result,
        // false for a boolean one and null otherwise.
        VolumeControl volume = (VolumeControl) Proxy.newProxyInstance(OptionsTest.class.getClassLoader(), new Class<?>[] {VolumeControl.class},
            (proxy, method, args) -> {
                if (method.getName().equals("setLevel")) levels[i] = (Integer) args[0];
                return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? (Object) false : null;
            });
        // Every getControl call gets the recording volume control, whatever type is asked for;
        // other calls pass to the real player.
        return (Player) Proxy.newProxyInstance(OptionsTest.class.getClassLoader(), new Class<?>[] {Player.class},
            (proxy, method, args) -> method.getName().equals("getControl") ? volume : method.invoke(player, args));
    }

    @Test
    public void eachOptionTakesEffectAndIsSaved() {
        Phone.toMainMenu();
        Phone.choose(7);
        option(21, 3);
        assertEquals("sound off", 0, GameConfig.soundChoice);
        Player[] players = (Player[]) Phone.field(SoundPlayer.class, "players");
        int[] levels = new int[players.length];
        // The wrapped players are written back into the array read from SoundPlayer.players.
        for (int i = 0; i < players.length; i++) players[i] = recording(players[i], levels, i);
        option(22, 29);
        assertEquals(10, GameConfig.soundVolume);
        for (int level : levels) assertEquals("every clip loud", 100, level);
        // Opening the volume screen and pressing the right soft key must return to options, not to
        // the main menu.
        Phone.choose(22);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("back from a choice goes one screen back", 9, GameFlow.getState());
        option(23, 3);
        assertEquals("vibration off", 1, GameConfig.vibration);
        option(24, 34);
        assertEquals("Deutsch", 1, Phone.field(FontRenderer.class, "currentPage"));
        option(25, 3);
        assertEquals("no tutorial pages after level 0", 1, GameConfig.skipTutorial);
        option(15, 14);
        assertEquals(2, GameConfig.difficulty);
        byte[] saved = DataStore.readRecord("nanowarrior");
        // Bytes 1, 6, 7, 8, 9 and 10 are difficulty, language, sound volume, sound choice,
        // vibration and tutorial skip, in saveProgress order.
        assertArrayEquals(new byte[] {2, 1, 10, 0, 1, 1}, new byte[] {saved[1], saved[6], saved[7], saved[8], saved[9], saved[10]});
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, GameFlow.getState());
    }

    @Test
    public void bothLanguagesHoldEveryLine() {
        Phone.start();
        short[][] offsets = (short[][]) Phone.field(FontRenderer.class, "lineOffsets");
        assertEquals(2, FontRenderer.getPageCount());
        assertEquals(offsets[0].length, offsets[1].length);
        for (int line = 0; line + 1 < offsets[0].length; line++) {
            boolean english = offsets[0][line + 1] > offsets[0][line];
            boolean german = offsets[1][line + 1] > offsets[1][line];
            assertEquals("line " + line, english, german);
        }
    }
}
