import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

/** Runs the game's MIDlet from its JAD in MicroEmulator's headless mode, in this JVM, and presses its keys. */
final class Phone {
    /**
     * Digit keys carry their character codes, so a char can be pressed directly: '5' is 53.
     */
    static final int KEY_0 = 48, KEY_1 = 49, KEY_5 = 53;
    /**
     * Arrows, fire and soft keys are negative; STAR and POUND are the codes of '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;

    private static boolean started = false;
    /** where MicroEmulator keeps the record stores: "memory", or "file" under user.home */
    static String recordStores = "memory";

    /** starts the MIDlet once and waits for its first screen */
    static synchronized void start() {
        if (!started) {
            // This is set before the wait, so a start that times out still keeps later tests from
            // launching a second emulator; synchronized makes a second caller wait for the first.
            started = true;
            // The emulator runs on its own thread so this one can poll the game. As a daemon
            // thread it does not keep the JVM alive after the tests.
            Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--rms", recordStores, "--propertiesjad", System.getProperty("nanowarrior.jad"), "M"}));
            emulator.setDaemon(true);
            emulator.start();
            // Screen 8 is the first one shown; toMainMenu presses 5 past it.
            waitFor(() -> GameFlow.getState() == 8, 20000);
        }
    }

    static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(M.getInstance()).getCurrent();
    }

    /** a key held long enough for one frame of the game to see it */
    static void press(int keyCode) {
        GameCanvas canvas = canvas();
        canvas.keyPressed(keyCode);
        // 90 ms held lets at least one game frame see the key. The pause after release lets the
        // game see it up before the next press.
        sleep(90);
        canvas.keyReleased(keyCode);
        sleep(60);
    }

    static void type(String digits) {
        // A char widens to its code, so '1' presses KEY_1, 49.
        for (char digit : digits.toCharArray()) press(digit);
    }

    static void tap(int x, int y) {
        canvas().pointerPressed(x, y);
        sleep(90);
        canvas().pointerReleased(x, y);
        sleep(260);
    }

    static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so one that already holds returns even
        // with ms 0.
        while (!condition.getAsBoolean()) {
            // The message carries the game's state, so a timeout shows where play stuck.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting; screen " + GameFlow.getState()
                + ", frame " + LevelManager.getFrameNumber() + ", enemies " + TargetManager.getRemaining() + ", moving " + GameLoop.isMoving()
                + ", health " + GameLoop.getHealth() + ", rounds " + GameLoop.getRounds() + ", busy " + BookScreen.isBusy() + ", play state " + GameLoop.getState());
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** a private static field of the game, read as the test's evidence */
    static Object field(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            // Static fields only: get(null) on an instance field throws NullPointerException,
            // which is not caught here.
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** a private field of one of the game's objects */
    static Object member(Object owner, String name) {
        try {
            // Only the object's own class is searched, so a field it inherits is not found.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** a pixel of the phone's screen as the player sees it, its colour without alpha */
    static int pixel(int x, int y) {
        try {
            Field context = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
            context.setAccessible(true);
            Object display = ((org.microemu.EmulatorContext) context.get(org.microemu.MIDletBridge.getMicroEmulator())).getDisplayComponent().getDisplayImage();
            // The mask drops alpha so colours compare as 0xRRGGBB: 0xff80ff80 gives 0x80ff80.
            return ((java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) display).getImage()).getRGB(x, y) & 0xffffff;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** the enemy that is out */
    static Mover enemy() {
        return ((Mover[]) field(TargetManager.class, "shots"))[TargetManager.getCurrentIndex()];
    }

    /** the secret code that clears the frame */
    static void clearFrameByCode() {
        waitFor(Phone::fighting, 20000);
        int frame = LevelManager.getFrameNumber();
        type("139739");
        // This stops at whichever comes first: no enemies left, or the game already on another
        // frame.
        waitFor(() -> TargetManager.getRemaining() == 0 || LevelManager.getFrameNumber() != frame, 5000);
    }

    /** from wherever the game is, to the main menu as a player gets there */
    static void toMainMenu() {
        start();
        // At most ten steps. The wait below then fails if the main menu, screen 6, was not
        // reached.
        for (int i = 0; i < 10 && GameFlow.getState() != 6; i++) {
            int state = GameFlow.getState();
            if (state == 8 || state == 0) press(KEY_5);
            else if (state == 1 || state == 2) choose(18);
            else if (state == 7) startPlay();
            else if (state == -1) press(POUND);
            else press(RIGHT_SOFT);
            sleep(100);
        }
        waitFor(() -> GameFlow.getState() == 6, 2000);
    }

    /** a menu item chosen by moving the cursor onto its text line */
    static void choose(int line) {
        // The state is read before moving, so the error names the screen the menu was on.
        int state = GameFlow.getState();
        // An item more than 12 steps down is reported as missing.
        for (int i = 0; i < 12 && menuLine() != line; i++) press(DOWN);
        if (menuLine() != line) throw new AssertionError("no item " + line + " on screen " + state);
        press(KEY_5);
    }

    /** text line of the item under the menu cursor */
    static int menuLine() {
        int[] table = (int[]) field(GameFlow.class, "table");
        int start = ((int[]) field(GameFlow.class, "screenStart"))[GameFlow.getState()];
        int cursor = (Integer) field(GameFlow.class, "cursor");
        // When the screen's entry type (start + 1) is 3, the line is 33 plus the cursor. Otherwise
        // items are 5 ints each from start + 4, their text line first: cursor 2 reads table[start
        // + 14].
        return table[start + 1] == 3 ? 33 + cursor : table[start + 4 + 5 * cursor];
    }

    /** a level from the main menu through the level-choice code, its opening page read */
    static void startLevel(int level) {
        toMainMenu();
        // The level number follows the code's six digits: level 1 types 1397711.
        type("139771" + level);
        startPlay();
        closePages();
    }

    /** the loading screen filled up: 5 starts play */
    static void startPlay() {
        waitFor(() -> GameFlow.getState() == 7, 5000);
        // 5 is pressed only once loading has filled, framesDone reaching framesTotal.
        waitFor(() -> (Integer) field(GameFlow.class, "framesDone") >= (Integer) field(GameFlow.class, "framesTotal"), 10000);
        sleep(200);
        press(KEY_5);
        // This returns only once play (-1) takes keys.
        waitFor(() -> GameFlow.getState() == -1 && LevelManager.isReady(), 5000);
    }

    /** main menu, new game at the difficulty's line (12 easy, 13 normal, 14 hard), into play */
    static void newGame(int difficultyLine) {
        toMainMenu();
        choose(6);
        waitFor(() -> GameFlow.getState() == 16, 2000);
        choose(difficultyLine);
        startPlay();
    }

    /** 5 until the tutorial page or briefing is read */
    static void closePages() {
        waitFor(() -> {
            if (BookScreen.isPageActive()) press(KEY_5);
            // Pressing inside the condition turns page after page until none is open.
            return !BookScreen.isPageActive() && (Boolean) field(LevelManager.class, "pendingNext");
        }, 20000);
    }

    static float floatField(Class<?> type, String name) {
        return (Float) field(type, name);
    }

    /** steers the crosshair onto the enemy that is out, as a player follows the aim arrows */
    static void aim() {
        waitFor(() -> {
            // An empty clip opens the reload dialog, which 5 closes so aiming can go on.
            if (GameLoop.getRounds() == 0 && BookScreen.isDialogOpen()) press(KEY_5);
            if (GameLoop.hasTarget() || TargetManager.getRemaining() == 0) return true;
            if (!fighting() || BookScreen.isBusy()) return false;
            float aimX = floatField(TargetManager.class, "aimX");
            float yaw = floatField(GameLoop.class, "yawOffset");
            float pitch = floatField(GameLoop.class, "pitch") + floatField(GameLoop.class, "pitchOffset");
            // Within 2 of aimX counts as aimed: yaw 10 with aimX 15 presses LEFT. Pitch must end
            // above aimMinY and below aimMaxY + 2.
            if (yaw < aimX - 2) press(LEFT);
            else if (yaw > aimX + 2) press(RIGHT);
            else if (pitch <= floatField(TargetManager.class, "aimMinY")) press(UP);
            else if (pitch >= floatField(TargetManager.class, "aimMaxY") + 2) press(DOWN);
            return GameLoop.hasTarget();
        }, 20000);
    }

    /** the shield raised and the side menu open */
    static void openSideMenu() {
        press(STAR);
        waitFor(() -> (Boolean) field(BookScreen.class, "menuActive"), 3000);
    }

    /** the frame's enemies are out and play takes keys */
    static boolean fighting() {
        return (Boolean) field(LevelManager.class, "pendingNext") && (Boolean) field(TargetManager.class, "prepared")
            && TargetManager.getRemaining() > 0 && !GameLoop.isMoving() && LevelManager.isReady();
    }

    /** aims and fires until the frame's enemies are gone */
    static void clearFrame() {
        waitFor(Phone::fighting, 20000);
        waitFor(() -> {
            if (TargetManager.getRemaining() == 0) return true;
            // No steering while a page or dialog keeps the game busy.
            if (!BookScreen.isBusy()) aim();
            if (GameLoop.hasTarget()) press(KEY_5);
            return false;
        }, 60000);
    }

    /** every frame cleared, by the gun or by the code, until the level fades out */
    static void clearLevel(boolean byCode) {
        waitFor(() -> {
            // sequenceActive marks the level's fade-out, which ends the loop.
            if ((Boolean) field(LevelManager.class, "sequenceActive")) return true;
            if (fighting()) {
                if (byCode) clearFrameByCode();
                else clearFrame();
            }
            return false;
        }, 120000);
    }
}
