/*
 * Runs the game's frame loop on its own thread and turns key, pointer, menu and lifecycle events
 * into calls on the rest of the game. The constructor starts a thread whose run() with loopState 0
 * does all startup loading, then repaints and sleeps 20 ms per frame until running is cleared.
 * Events that start a level set loopState to 1 and start another thread on the same instance, so
 * levels load while the loop keeps painting. All state is static and shared by the loop thread,
 * level-loading threads and the UI event thread. Key codes map through keyBuffer slots into
 * keyState, and pointer presses land in pointerPosition.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    /**
     * Set by the constructor; dispatchEvent and dispatchValue start their threads on it, so those
     * cases need a constructed canvas first.
     */
    private static GameCanvas instance;
    /**
     * Cleared by event -2; the loop in run() then ends and destroys the MIDlet.
     */
    private static boolean running = false;
    /**
     * Stage3D and the GameLoop layout are set up only on the first level load.
     */
    private static boolean firstFrame = true;
    /**
     * Set by event 0 and cleared by most menu events; while true, paint wraps the GameFlow frame
     * in LevelManager.update and LevelManager.pause.
     */
    private static boolean paused = false;
    /**
     * Written by the loop at each frame start; paint overwrites it with elapsed milliseconds when
     * the FPS readout is on.
     */
    private static long   frameStartTime = 0;
    /**
     * Chooses what the next run() does: 0 runs startup and the loop, 1 loads the level at
     * GameConfig.levelIndex.
     */
    private static byte   loopState;
    private static boolean showFps = false;
    private static boolean showDebugPosition = false;
    private static boolean showDebugStats = false;
    /**
     * Armed by code action 8 while GameFlow is in state 6; the next key press is then read as a
     * level digit.
     */
    private static boolean awaitingMenuKey = false;
    /**
     * The first four characters are a fixed prefix; paint trims back to them before appending each
     * new value.
     */
    private static final StringBuffer fpsText = new StringBuffer("fps:");
    /**
     * While levelFailed is set, the loop switches to flow state 15 once a frame starts after this
     * time.
     */
    private static long pauseDeadline = 0;
    /**
     * Presses before this time are ignored; set to 200 ms after each release.
     */
    private static long pointerCooldown;
    /**
     * Keeps hide (14) and show (17) from running their work twice in a row.
     */
    private static boolean suspended = false;
    /**
     * When set, digit codes are ignored, and progress is not saved on exit or when advancing a
     * level.
     */
    private static boolean levelFailed = false;
    private static long nextGcTime = 0;
    /**
     * Last digits typed, four bits per digit; after eight digits older ones shift out of the int.
     */
    private static int keyCodeSequence = 0;
    /**
     * Fifteen slots of three key codes each, read from /keys.res at startup; a failed read is
     * silently ignored.
     */
    private static byte[] keyBuffer = new byte[45];
    /**
     * Pressed flag per key slot from findKeySlot; only indexes up to 14 are set by presses.
     */
    public static boolean[] keyState = new boolean[45];
    /**
     * x and y of the last accepted press; both are -1 after a release or clearPointer.
     */
    public static final int[] pointerPosition = new int[2];

    /**
     * Constructing the canvas starts the loop thread in state 0, which does all startup loading.
     */
    public GameCanvas() {
        running = true;
        setFullScreenMode(true);
        instance = this;
        loopState = 0;
        new Thread(instance).start();
    }

    protected final void paint(Graphics graphics) {
        try {
            if (paused) {
                // Skipped when no level is active, so menus paint without advancing the level.
                LevelManager.update();
            }

            GameFlow.beginFrame();
            FontRenderer.setGraphics(graphics);

            if (paused) {
                LevelManager.pause();
            }

            GameFlow.endFrame();

            if (LevelManager.isReady()) {
                int debugY;

                if (showFps) {
                    // Elapsed time runs from the loop's frame start to this paint and excludes the
                    // 20 ms sleep; the +1 avoids dividing by zero, so 19 ms gives 1000 / 20 = 50.
                    frameStartTime = System.currentTimeMillis() - frameStartTime;
                    fpsText.setLength(4);
                    fpsText.append(1000L / (frameStartTime + 1L));
                    FontRenderer.drawString(fpsText.toString(), GameConfig.screenWidth, GameConfig.screenHeight, 10);
                }

                if (showDebugPosition) {
                    // Position line sits two text lines above the bottom, the stats line one line
                    // above it.
                    debugY = GameConfig.screenHeight - 2 * FontRenderer.getLineHeight();
                    FontRenderer.drawString("P: " + LevelManager.getFrameNumber(), 0, debugY, 0);
                    FontRenderer.drawString("N: " + TargetManager.getCurrentIndex(), 30, debugY, 0);
                    FontRenderer.drawString("Z: " + TargetManager.getCurrentShotType(), 60, debugY, 0);
                }

                if (showDebugStats) {
                    debugY = GameConfig.screenHeight - FontRenderer.getLineHeight();
                    FontRenderer.drawString("H: " + GameLoop.getHealth(), 0, debugY, 0);
                    FontRenderer.drawString("E: " + GameLoop.getEnergy(), 40, debugY, 0);
                    FontRenderer.drawString("S: " + GameLoop.getShield(), 80, debugY, 0);
                    FontRenderer.drawString("B: " + GameLoop.getRounds(), 120, debugY, 0);
                }
            }
        } catch (Exception e) {
            // A failing frame is logged and skipped so painting continues next frame.
            e.printStackTrace();
        }
    }

    public final void run() {
        switch (loopState) {
            case 0:
                try {
                    // Key bindings are optional to load; any failure leaves keyBuffer as it was.
                    DataStore.openResource("/keys.res");
                    DataStore.readFully(keyBuffer);
                    DataStore.closeInput();
                } catch (Exception e) {}

                GameConfig.loadProgress();
                GameConfig.setScreenSize(getWidth(), getHeight());
                GameConfig.loadAppProperties();
                FontRenderer.loadFont();
                // Applies the loaded language through the same path the settings menu uses,
                // setting the font page.
                dispatchValue(11, GameConfig.language);
                GameConfig.computeMaxCapacity();
                GameFlow.loadScene(GameConfig.menuScreens, false);
                BookScreen.loadLayout(GameConfig.guiRegions, GameConfig.hudInsets);
                SoundPlayer.preload(GameConfig.clipPaths, GameConfig.clipLoops);
                GameFlow.setState(8);
                // First collection after 30 s; later ones every 20 s.
                nextGcTime = System.currentTimeMillis() + 30000L;

                while (running) {
                    frameStartTime = System.currentTimeMillis();

                    try {
                        repaint();
                        // serviceRepaints blocks until paint returns, so each pass paints one
                        // frame before sleeping.
                        serviceRepaints();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {}

                    if (levelFailed && pauseDeadline < frameStartTime) {
                        paused = false;
                        GameFlow.setState(15);
                    }

                    // Collect garbage periodically or when memory runs low
                    Runtime runtime = Runtime.getRuntime();
                    // Also collects whenever free memory drops below 2000 bytes, regardless of the
                    // timer.
                    if (nextGcTime < System.currentTimeMillis() || runtime.freeMemory() < 2000L) {
                        runtime.gc();
                        Thread.yield();
                        nextGcTime = System.currentTimeMillis() + 20000L;
                    }
                }

                // Reached once running is false; ends the MIDlet.
                M.getInstance().destroyApp(false);
                return;

            // Runs on its own thread started by events 2, 5 or value event 1, while the first
            // thread keeps repainting.
            case 1:
                try {
                    SoundPlayer.setActiveIndex(-1);
                    GameFlow.setState(7);
                    // For indexes 0 to 9 the argument is the character code of the index's digit,
                    // e.g. index 2 gives 50, the code of '2'.
                    GameFlow.showLevelNumber(48 + GameConfig.levelIndex);

                    if (firstFrame) {
                        Stage3D.initialize();
                        GameLoop.initLayout();
                        firstFrame = false;
                    }

                    LevelManager.loadLevel(GameConfig.levelIndex);
                } catch (Exception e) {}
                return;
        }
    }

    /**
     * Handles menu and lifecycle events by number; dispatchValue forwards every event it does not
     * handle here, and unknown numbers do nothing.
     */
    public static final void dispatchEvent(int event) {
        switch (event) {

            case -6:
                // Resets to the first level and leaves the level, showing flow state 16.
                paused = false;
                GameConfig.levelIndex = 0;
                GameFlow.setState(16);
                return;

            case -3:
                LevelManager.resume();
                SoundPlayer.resume();
                GameFlow.stopFlow();
                return;

            // Starts playing: after restart, paused being true makes paint drive LevelManager each
            // frame.
            case 0:
                LevelManager.restart();
                GameFlow.stopFlow();
                paused = true;
                return;

            case -2:
                GameFlow.stopFlow();
                // Progress is saved on exit unless levelFailed is set; clearing running lets the
                // loop end the MIDlet.
                if (!levelFailed) {
                    GameConfig.saveProgress();
                }
                running = false;
                return;

            case -5:
                if (paused) {
                    SoundPlayer.resume();
                    // When leaving play from the last level, the index wraps to 0.
                    if (GameConfig.levelIndex == GameConfig.levelCount - 1) {
                        GameConfig.levelIndex = 0;
                    }
                    paused = false;
                }
                GameFlow.setState( 0 );
                return;

            case 17:
                // Only acts after a hide, resuming sound and the saved flow state.
                if (suspended) {
                    try {
                        SoundPlayer.resume();
                        GameFlow.resumeState();
                    } catch (Exception e) {}
                    suspended = false;
                }
                return;

            case 14:
                if (!suspended) {
                    // Held keys and a held pointer are dropped so nothing stays pressed after the
                    // canvas comes back.
                    clearKeyStates();
                    clearPointer();
                    try {
                        SoundPlayer.pause();
                        if (paused) {
                            // During play, the flow goes to state 1 if the player is alive and
                            // state 2 otherwise, then the level stops and graphics unbind.
                            if (GameLoop.isAlive()) {
                                GameFlow.setState(1);
                            } else {
                                GameFlow.setState(2);
                            }
                            LevelManager.stop();
                            Stage3D.unbindGraphics();
                        }
                    } catch (Exception e) {}
                    M.getInstance().notifyPaused();
                    suspended = true;
                }
                return;

            case 18:
                paused = false;
                SoundPlayer.syncActive();
                LevelManager.stop();
                GameFlow.setState(2);
                return;

            case 2:
                paused = false;
                SoundPlayer.resume();
                GameConfig.saveProgress();
                // Progress is saved first, then a new thread loads GameConfig.levelIndex.
                loopState = 1;
                new Thread(instance).start();
                return;

            case 3:
                SoundPlayer.syncActive();
                LevelManager.stop();
                GameFlow.setState(1);
                return;

            case 4:
                GameConfig.saveProgress();
                // Reloading right after saving makes the in-memory values match what was stored
                // before event 2 starts the level.
                GameConfig.loadProgress();
                if (GameConfig.levelIndex == 0) {
                    GameConfig.hudHidden = 1;
                }
                SoundPlayer.resume();
                GameFlow.stopFlow();
                dispatchEvent(2);
                return;

            case 5:
                paused = false;
                // Advancing to index 1 resets saved health, energy and shield to 100 before
                // syncing and saving.
                GameConfig.levelIndex++;

                if (!levelFailed) {
                    if (GameConfig.levelIndex == 1) {
                        GameConfig.savedHealth = 100;
                        GameConfig.savedEnergy = 100;
                        GameConfig.savedShield = 100;
                    }
                    GameConfig.syncStats();
                    GameConfig.saveProgress();
                    GameConfig.loadProgress();
                }

                loopState = 1;
                new Thread(instance).start();
                return;

            case 16:
                loopState = 2;
                new Thread(instance).start();
                return;

            case 13:
                try {
                    System.gc();
                    Thread.yield();
                    try {
                        Thread.sleep(100L);
                    } catch (Exception e) {}

                    String siteUrl = M.getInstance().getAppProperty("SiteURL");
                    StringBuffer url = new StringBuffer("http://");
                    url.append(siteUrl == null ? "wap.gameportal.example" : siteUrl);

                    M.getInstance().platformRequest(url.toString());
                    // Opening the link is followed by the same exit path as event -2.
                    dispatchEvent(-2);
                } catch (Exception e) {}
                return;

            case 15:
                // Compares two resource files byte by byte (offset 13) together with the SiteURL property
                try {
                    String aboutKey = new String(GameConfig.manifestEntry);
                    DataStore.openResource(aboutKey);
                    byte[] source = new byte[DataStore.available()];
                    DataStore.readFully(source);
                    DataStore.closeInput();

                    String scoreKey = new String(GameConfig.pathPrefix);
                    DataStore.openResource(scoreKey);
                    byte[] compare = new byte[source.length];
                    DataStore.readFully(compare);
                    DataStore.closeInput();

                    String currentUrl = M.getInstance().getAppProperty("SiteURL");
                    boolean match = true;

                    for (int i = 0; i < source.length && match; i++) {
                        if (source[i] != compare[i] + 13) {
                            match = false;
                        }
                    }

                    if (currentUrl == null || !match || currentUrl != null && source.length != 261) {
                        levelFailed = true;
                    }
                } catch (Exception e) {
                    levelFailed = true;
                }

                if (levelFailed) {
                    pauseDeadline = frameStartTime + MathUtil.nextRandom(261000);
                }

                levelFailed = false;
                pauseDeadline = 0L;
                return;
        }
    }

    /**
     * Applies settings that carry a value; any event not handled here, including all of
     * dispatchEvent's, is forwarded there, while event 7 returns without doing anything.
     */
    public static final void dispatchValue(int event, int value) {
        switch (event) {
            case 11:
                FontRenderer.setPage((byte) (GameConfig.language = (byte) value));
                GameConfig.computeMaxCapacity();
                return;
            case 7:
                return;
            case 12:
                GameConfig.difficulty = (byte) value;
                return;
            case 8:
                GameConfig.soundVolume = (byte) value;
                SoundPlayer.setVolume(GameConfig.soundVolume);
                return;
            case 6:
                // A value of 0 gives volume 5 and any other value gives 0; the same level is
                // stored as both choice and volume.
                byte level = (byte) ((value == 0 ? 1 : 0) * 5);
                GameConfig.soundChoice = level;
                GameConfig.soundVolume = level;
                SoundPlayer.setVolume(level);
                return;
            case 10:
                GameConfig.skipTutorial = (byte) value;
                return;
            case 9:
                GameConfig.vibration = (byte) value;
                // A setting of 0 enables vibration, matching M.vibrate's check, so switching it on
                // gives a 200 ms pulse.
                if (GameConfig.vibration == 0) {
                    M.vibrate(200);
                }
                return;
            case 1:
                // Starts a new game: index 0, the same hudHidden value event 4 sets for level 0,
                // reset stats, then a level-loading thread.
                GameConfig.difficulty = (byte) value;
                GameConfig.levelIndex = 0;
                GameConfig.hudHidden = 1;
                GameConfig.resetStats();
                paused = false;
                loopState = 1;
                new Thread(instance).start();
                return;
        }
        dispatchEvent(event);
    }

    /**
     * Answers condition numbers: 0 and 4 are always true, 1 asks LevelManager for pending events,
     * 2 is true past the first level, and all others are false.
     */
    public static final boolean checkCondition(int condition) {
        boolean result = false;
        switch (condition) {
            case 0:
                result = true;
                break;

            case 1:
                result = LevelManager.hasPendingEvents();
                break;

            case 2:
                result = GameConfig.levelIndex > 0;
                break;

            case 3:
                result = false;
                break;

            case 4:
                result = true;
                break;

            default:
                result = false;
        }

        return result;
    }

    private static final void clearKeyStates() {
        // Clears all 45 flags, not just the 15 that key presses set.
        for (byte i = 0; i < 45; i++) {
            keyState[i] = false;
        }
    }

    // Each of the 15 slots holds three key codes; returns 15 when no slot matches
    private static final int findKeySlot(int keyCode) {
        // Slots are scanned in order, so a code listed in two slots maps to the lower one.
        byte slot = 15;
        for (byte i = 0; i < 15; i++) {
            if (keyBuffer[i * 3] == keyCode || keyBuffer[i * 3 + 1] == keyCode || keyBuffer[i * 3 + 2] == keyCode) {
                slot = i;
                break;
            }
        }
        return slot;
    }

    protected final void keyPressed(int keyCode) {
        int mappedSlot = findKeySlot(keyCode);
        boolean wasAwaiting = awaitingMenuKey;

        if (awaitingMenuKey) {
            byte levelChoice = 0;
            // The low four bits of the standard digit key codes 48 to 57 give the digit, e.g. 51
            // gives 3.
            int digit = keyCode & 15;

            // Only digits 1 to levelCount - 1 pick a level; any other key just cancels the wait.
            for (byte level = 1; level < GameConfig.levelCount; level++) {
                if (digit == level) {
                    levelChoice = level;
                    keyState[level + 3] = false;
                    // Setting the slot to 15 keeps the digit from also being recorded as a key
                    // press.
                    mappedSlot = 15;
                    break;
                }
            }

            // Jumps to the chosen level at difficulty 1 with full stats, saving before the level
            // loads.
            if (levelChoice > 0) {
                GameConfig.levelIndex = levelChoice;
                GameConfig.difficulty = 1;
                GameConfig.savedHealth = 100;
                GameConfig.savedEnergy = 100;
                GameConfig.savedShield = 100;
                GameConfig.saveProgress();
                dispatchEvent(2);
            }

            awaitingMenuKey = false;
        }

        // Digit keys build up a code sequence that is matched against known codes
        if (keyCode >> 4 == 3 && !levelFailed) {
            int action;

            // Appends the digit in hex form, e.g. typing 1 then 2 gives 0x12.
            keyCodeSequence = (keyCodeSequence << 4) + (keyCode & 15);
            action = GameConfig.matchCode(keyCodeSequence);

            switch (action) {
                case 0:
                    if (LevelManager.isReady()) GameLoop.toggleNoDamage();
                    break;
                case 1:
                    if (LevelManager.isReady()) GameLoop.toggleEndlessEnergy();
                    break;
                case 2:
                    if (LevelManager.isReady()) GameLoop.toggleInfiniteShield();
                    break;
                case 3:
                    if (LevelManager.isReady()) showFps = !showFps;
                    break;
                case 4:
                    if (LevelManager.isReady()) showDebugPosition = !showDebugPosition;
                    break;
                case 5:
                    if (LevelManager.isReady()) showDebugStats = !showDebugStats;
                    break;
                case 6:
                    if (LevelManager.isReady()) BookScreen.setHint(!BookScreen.isHint());
                    break;
                case 7:
                    // Finishing all targets also clears the sequence so the same digits do not
                    // fire again.
                    if (LevelManager.isReady() && !GameLoop.isMoving()) {
                        TargetManager.finishAll();
                        keyCodeSequence = 0;
                    }
                    break;
                case 8:
                    if (GameFlow.getState() == 6) {
                        awaitingMenuKey = true;
                    }
                    break;
            }
        } else {
            // Any non-digit key, or any key while levelFailed is set, restarts the sequence.
            keyCodeSequence = 0;
        }

        // A key that armed or used up level selection is not also delivered as game input.
        if (mappedSlot != 15 && wasAwaiting == awaitingMenuKey) {
            keyState[mappedSlot] = true;
        }
    }

    protected final void keyReleased(int keyCode) {
        int mappedSlot;

        // Keys outside every slot are ignored.
        if ((mappedSlot = findKeySlot(keyCode)) != 15) {
            keyState[mappedSlot] = false;
        }
    }

    protected final void pointerPressed(int x, int y) {
        // Presses within 200 ms of the last release are dropped.
        if (pointerCooldown < System.currentTimeMillis()) {
            pointerPosition[0] = x;
            pointerPosition[1] = y;
        }
    }

    protected final void pointerReleased(int x, int y) {
        clearPointer();
        pointerCooldown = System.currentTimeMillis() + 200L;
    }

    public static void clearPointer() {
        pointerPosition[0] = -1;
        pointerPosition[1] = -1;
    }

    /**
     * Canvas visibility changes go through the same events as MIDlet pause and start.
     */
    protected final void hideNotify() {
        dispatchEvent(14);
    }

    protected final void showNotify() {
        dispatchEvent(17);
    }
}
