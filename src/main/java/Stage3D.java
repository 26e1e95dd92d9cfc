/*
 * Drives a MascotCapsule 3D scene on top of a 2D screen as a set of static helpers that share one
 * render list, camera, texture set and overlay buffer. initialize() must run first: it reads the
 * part table from "/obj", loads every numbered texture and creates the snapshot image that enables
 * the fade and noise effects. loadObjects() and loadActor() then attach figures to renderList, and
 * the transform methods move them. Each render() call clears the screen, advances the playback
 * state machine, draws renderList, releases the 3D context and then paints any active overlay.
 * reset() empties the scene for reuse.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Image;

public final class Stage3D {

    private static Graphics3D graphics;

    /**
     * Number of consecutively numbered texture resources found by loadTextures(); it is also the
     * length of textures.
     */
    private static int textureCount;
    private static Texture[] textures;

    private static Light light;

    /**
     * Passed to FontRenderer.fillRect when render() clears the screen; set by setStage().
     */
    private static int stageId;

    /**
     * Every figure, the camera and the actor are children of this list, and it alone is drawn in
     * render().
     */
    private static final SceneRenderer renderList;

    /**
     * Created once in initialize(); its existence, tracked by imageReady, gates every fade and
     * noise method.
     */
    private static Image snapshot;

    /**
     * Shared by the noise and fade overlays: it is screenArea ints for the solid fade and
     * bufferSize ints for noise, and it is reallocated whenever a mode is switched on.
     */
    private static int[] pixelBuffer;
    /**
     * Selects the overlay drawFade() paints; -1 means none.
     */
    private static int fadeState;
    private static int fadeAlpha;
    private static boolean imageReady;
    private static int fadeColor;

    static {
        renderList = new SceneRenderer();
        pixelBuffer = null;
        // Starting at -1 keeps drawFade() from touching pixelBuffer before any overlay mode has
        // allocated it.
        fadeState = -1;
        fadeAlpha = 0;
        imageReady = false;
        fadeColor = 0;
    }

    private static long nextNoiseTime;
    private static int noiseColor;

    /**
     * Noise buffer dimensions, 1.5 times the screen in each direction, computed once on the first
     * startNoise(true).
     */
    private static int drawWidth;
    private static int drawHeight;
    private static int bufferSize;
    /**
     * Draw position of the noise buffer, always kept within [-noiseRange, 0] so the oversized
     * buffer still covers the screen origin.
     */
    private static int noiseOffsetX;
    private static int noiseOffsetY;
    private static int noiseDirX;
    private static int noiseDirY;
    private static int noiseRangeX;
    private static int noiseRangeY;
    private static int noiseThreshold;
    private static boolean noiseInit;

    private static FigureRenderer[] objects;
    private static int partCount;
    /**
     * Flat (id, offset) pairs read from "/obj"; partCount is the number of shorts, not pairs.
     */
    private static short[] partTable;
    private static byte[] partData;
    private static Joint3D camera;
    private static float[] cameraPos;

    /**
     * visibleIds and visibleOffsets are parallel arrays that always change together, and
     * visibleCount tracks their length.
     */
    private static int[] visibleIds;
    private static float[] visibleOffsets;
    private static int visibleCount;

    private static boolean playing;
    /**
     * Playback phase advanced once per render(): 1 waits, 2 and 3 are transition steps, and 0 is
     * settled.
     */
    private static byte playState;
    private static long stateTime;
    private static boolean stopRequested;

    private static boolean weaponShown;

    /**
     * Index of the actor model currently loaded; -1 forces the next loadActor() to read it again.
     */
    private static int loadedIndex;
    private static final FigureRenderer[] actor;
    private static final ActionTable[] actorActions;

    static {
        drawWidth = 0;
        drawHeight = 0;
        bufferSize = 0;
        partCount = 0;
        visibleIds = new int[0];
        visibleOffsets = new float[0];
        visibleCount = 0;
        playing = false;
        playState = 0;
        stateTime = -1L;
        stopRequested = false;
        loadedIndex = -1;
        actor = new FigureRenderer[1];
        actorActions = new ActionTable[1];
    }

    /**
     * A failure while reading "/obj" is only printed, so partTable can stay null and the texture
     * lookups in loadObjects() would then fail per object.
     */
    public static final void initialize() {
        graphics = new Graphics3D();
        try {
            DataStore.openResource("/obj");
            // The layout of "/obj" is a short count, that many shorts, a short byte length and
            // then that many bytes, read in this order.
            int tableLength = DataStore.readShort();
            partCount = tableLength;
            partTable = DataStore.readShorts(tableLength);
            byte[] data = DataStore.readBytes(DataStore.readShort());
            partData = data;
            DataStore.closeInput();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Stage3D.loadTextures();
        // The guard ensures the snapshot is only created on the first call, so calling
        // initialize() again does not replace it.
        if(!Stage3D.imageReady) {
            Stage3D.snapshot = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
            Stage3D.snapshot.getGraphics();
            Stage3D.imageReady = true;
            Stage3D.nextNoiseTime = 0;
        }
    }

    /**
     * Tears the scene down so a new stage can be built; any camera or object method called
     * afterwards needs createCamera() and loadObjects() first.
     */
    public static final void reset() {
        // Always removes the first child until none remain, which avoids skipping children as the
        // indices shift.
        while(renderList.getChildCount() > 0) {
            renderList.removeChild(renderList.getChild(0));
        }

        Stage3D.camera = null;
        Stage3D.visibleIds = new int[0];
        Stage3D.visibleOffsets = new float[0];
        Stage3D.visibleCount = 0;
        Stage3D.objects = null;

        System.gc();
        // Both calls free pixelBuffer and set fadeState to -1, but only when imageReady is true.
        Stage3D.startNoise(false, -1, 0);
        Stage3D.setFadeBlack(false, 0);

        if(Stage3D.imageReady) {
            Stage3D.pixelBuffer = null;
            Stage3D.fadeState = -1;

            System.gc();
        }

        // Clearing loadedIndex makes loadActor() reload the model even if the same index is
        // requested again.
        Stage3D.loadedIndex = -1;
        System.gc();
        Thread.yield();
    }

    /**
     * The order matters: the 3D context is bound to FontRenderer's graphics, the scene is drawn
     * and flushed, the context is released, and only then is the 2D overlay drawn over the
     * finished frame.
     */
    public static final void render() {
        boolean bound = false;
        try {
            FontRenderer.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight, Stage3D.stageId);

            Stage3D.graphics.bind(FontRenderer.graphics);
            // The flag makes the finally block release and draw the overlay only when bind()
            // succeeded.
            bound = true;
            // Forward playback runs 1 (wait 400 ms) then 2, 3 and 0, one step per frame. After
            // setPlayState(false) it runs backwards, 3, 2 and 1, and then ends playback once 400
            // ms have passed since the stop request.
            if(Stage3D.playing && Stage3D.playState != 0) {
                int elapsed = ((int)(System.currentTimeMillis() - Stage3D.stateTime));
                switch(Stage3D.playState) {
                    case 1: {
                        // elapsed is measured from stateTime, which setPlayState() sets when
                        // playback starts or a stop is requested.
                        if(elapsed < 400) {
                            break;
                        }

                        // A stop fully resets the machine: playing is off, the state is idle, the
                        // request is consumed and stateTime is cleared.
                        if(Stage3D.stopRequested) {
                            Stage3D.playing = false;
                            FontRenderer.setStatusVisible(false);
                            Stage3D.playState = 0;
                            Stage3D.stopRequested = false;
                            Stage3D.stateTime = -1;
                            break;
                        }

                        FontRenderer.resetStatus();
                        Stage3D.playState = 2;
                        Stage3D.stateTime = System.currentTimeMillis();
                        break;
                    }
                    case 2: {
                        if(Stage3D.stopRequested) {
                            Stage3D.playState = 1;
                            break;
                        }

                        Stage3D.playState = 3;
                        break;
                    }
                    case 3: {
                        if(Stage3D.stopRequested) {
                            Stage3D.playState = 2;
                            break;
                        }

                        Stage3D.playState = 0;
                        break;
                    }
                }
            }

            Stage3D.renderList.render(Stage3D.graphics, GameConfig.halfWidth, GameConfig.halfHeight);
            Stage3D.graphics.flush();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
			if(bound) {
				Stage3D.unbindGraphics();
				Stage3D.drawFade();
			}
        }
    }
	public static final void unbindGraphics(){
		try{
			// Any exception from release() is swallowed, so render() still reaches drawFade()
			// afterwards.
			Stage3D.graphics.release(FontRenderer.graphics);
		}catch(Exception e){
		}
	}
    public static final void resetFade() {
        Stage3D.fadeState = -1;
    }

    public static final void setFadeAlpha(int alpha) {
        Stage3D.fadeAlpha = alpha;
    }

    /**
     * Switching on allocates a screen-sized buffer and selects mode 2, whose colour is black and
     * whose opacity comes from setFadeAlpha(). Switching off drops the buffer and hides the
     * overlay.
     */
    public static final void setFadeBlack(boolean on, int value) {
        if(!Stage3D.imageReady) {
            return;
        }

        if(on) {
            Stage3D.pixelBuffer = new int[GameConfig.screenArea];
            for(int i = 0; i < GameConfig.screenArea; ++i) {
                Stage3D.pixelBuffer[i] = 0;
            }

            Stage3D.fadeColor = 0;
            Stage3D.fadeState = 2;
            return;
        }

        Stage3D.pixelBuffer = null;
        Stage3D.fadeState = -1;
        System.gc();
    }

    /**
     * color is ORed into each coloured pixel, and threshold is compared with
     * MathUtil.randomInt(100) for every pixel, so larger thresholds give more coloured pixels.
     */
    public static void startNoise(boolean on, int color, int threshold) {
        if(!Stage3D.imageReady) {
            return;
        }

        if(on) {
            Stage3D.fadeState = 0;
            // For a 240x320 screen this gives 360x480, or 172800 ints, with jitter ranges of 60
            // and 80 pixels.
            if(Stage3D.bufferSize == 0) {
                Stage3D.drawWidth = GameConfig.screenWidth * 3 / 2;
                Stage3D.drawHeight = GameConfig.screenHeight * 3 / 2;
                Stage3D.bufferSize = Stage3D.drawWidth * Stage3D.drawHeight;
                Stage3D.noiseRangeX = GameConfig.screenWidth / 4;
                Stage3D.noiseRangeY = GameConfig.screenHeight / 4;
            }

            Stage3D.pixelBuffer = new int[Stage3D.bufferSize];
            Stage3D.noiseInit = true;
            Stage3D.noiseColor = color;
            Stage3D.noiseThreshold = threshold;
            // Setting the timer 10 ms in the past makes the following updateNoise() call
            // regenerate the pattern at once instead of waiting.
            Stage3D.nextNoiseTime = System.currentTimeMillis() - 10;
            Stage3D.updateNoise();
            return;
        }

        Stage3D.fadeState = -1;
        Stage3D.pixelBuffer = null;
        System.gc();
    }

    public static boolean isNoiseActive() {
        if(Stage3D.fadeState == 0) {
            return true;
        }

        return false;
    }

    // Regenerates the noise pattern once, then jitters its offset every 600 ms.
    private static final void updateNoise() {
        if(Stage3D.nextNoiseTime < System.currentTimeMillis()) {
            int i = 0;
            if(Stage3D.noiseInit) {
                for(i = 0; i < Stage3D.bufferSize; ++i) {
                    if(MathUtil.randomInt(100) < Stage3D.noiseThreshold) {
                        // The ORed mask sets the alpha byte to fully opaque; the other branch
                        // stores white with zero alpha, which is fully transparent when drawn with
                        // alpha processing.
                        Stage3D.pixelBuffer[i] = Stage3D.noiseColor | -16777216;
                    }
                    else {
                        Stage3D.pixelBuffer[i] = 16777215;
                    }
                }

                // The first offsets are random values in [-range, 0], and X starts moving left
                // while Y starts moving down.
                Stage3D.noiseOffsetX = -MathUtil.randomInt(Stage3D.noiseRangeX);
                Stage3D.noiseDirX = -1;
                Stage3D.noiseOffsetY = -MathUtil.randomInt(Stage3D.noiseRangeY);
                Stage3D.noiseDirY = 1;
                Stage3D.noiseInit = false;
            }
            else {
                // This is a bounded random walk. For example, with range 60, offset -50, direction
                // -1 and a random step of 20, the offset reaches -70, is clamped to -60, and the
                // direction flips to +1.
                Stage3D.noiseOffsetX += Stage3D.noiseDirX * MathUtil.randomInt(Stage3D.noiseRangeX);
                if(Stage3D.noiseOffsetX <= -Stage3D.noiseRangeX) {
                    Stage3D.noiseOffsetX = -Stage3D.noiseRangeX;
                    Stage3D.noiseDirX = -Stage3D.noiseDirX;
                }
                else if(Stage3D.noiseOffsetX >= 0) {
                    Stage3D.noiseOffsetX = 0;
                    Stage3D.noiseDirX = -Stage3D.noiseDirX;
                }

                Stage3D.noiseOffsetY += Stage3D.noiseDirY * MathUtil.randomInt(Stage3D.noiseRangeY);
                if(Stage3D.noiseOffsetY <= -Stage3D.noiseRangeY) {
                    Stage3D.noiseOffsetY = -Stage3D.noiseRangeY;
                    Stage3D.noiseDirY = -Stage3D.noiseDirY;
                }
                else if(Stage3D.noiseOffsetY >= 0) {
                    Stage3D.noiseOffsetY = 0;
                    Stage3D.noiseDirY = -Stage3D.noiseDirY;
                }
            }

            Stage3D.nextNoiseTime = System.currentTimeMillis() + 600;
        }
    }

    // fadeState: 0 = noise, 1 = faded snapshot, 2 = solid colour overlay.
    private static final void drawFade() {
        if(!Stage3D.imageReady) {
            return;
        }

        // Each frame in case 0 may advance the noise and then draws it. Case 1 tints the snapshot,
        // and case 2 repaints a flat colour. Any other state draws nothing.
        switch(Stage3D.fadeState) {
            case 0: {
                try {
                    Stage3D.updateNoise();
                    FontRenderer.graphics.drawRGB(Stage3D.pixelBuffer, 0, GameConfig.screenWidth, Stage3D.noiseOffsetX, Stage3D.noiseOffsetY, Stage3D.drawWidth, Stage3D.drawHeight, true);
                }
                catch(Exception e) {
                    // A drawing failure switches the overlay off rather than repeating the failure
                    // every frame.
                    Stage3D.fadeState = -1;
                }
                break;
            }
            case 1: {
                Stage3D.snapshot.getRGB(Stage3D.pixelBuffer, 0, GameConfig.screenWidth, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                for(int i = 0; i < GameConfig.screenArea; ++i) {
                    // The opacity is 60 - fadeAlpha: fadeAlpha 0 gives alpha 60, and fadeAlpha 60
                    // makes the snapshot fully transparent.
                    Stage3D.pixelBuffer[i] = (Stage3D.pixelBuffer[i] & 16777215) | (60 - Stage3D.fadeAlpha << 24);
                }
                FontRenderer.graphics.drawRGB(Stage3D.pixelBuffer, 0, GameConfig.screenWidth, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, true);
                break;
            }
            case 2: {
                for(int i = 0; i < GameConfig.screenArea; ++i) {
                    // The buffer is rewritten every frame so that changes made by setFadeAlpha()
                    // take effect. For example, fadeAlpha 128 with black gives 0x80000000, a
                    // half-transparent black.
                    Stage3D.pixelBuffer[i] = Stage3D.fadeColor | (Stage3D.fadeAlpha << 24);
                }
                FontRenderer.graphics.drawRGB(Stage3D.pixelBuffer, 0, GameConfig.screenWidth, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, true);
                return;
            }
            default: {
                return;
            }
        }
    }

    public static final void setStage(int stage) {
        Stage3D.stageId = stage;
        // A new light is created on every call and handed to renderList, so the last stage set
        // decides the lighting.
        Stage3D.light = new Light(new Vector3D(), 2000, 2500);
        Stage3D.light.setAmbientIntensity(4000);
        Stage3D.renderList.setLight(Stage3D.light);
    }

    /**
     * Probes "/tex01", "/tex02" and so on until a name is missing, then loads that many files.
     * File number i+1 fills textures[i], so "/tex01" becomes index 0.
     */
    private static final void loadTextures() {
        Stage3D.textureCount = 0;

        StringBuffer path = new StringBuffer("/tex");
        int prefixLength = "/tex".length();

        path.append("0");
        path.append(String.valueOf(Stage3D.textureCount + 1));

        while(DataStore.resourceExists(path.toString())) {
            ++Stage3D.textureCount;
            path.setLength(prefixLength);

            // The zero pad keeps names at two digits: count 1 gives "/tex02", and count 9 gives
            // "/tex10" without padding.
            if(Stage3D.textureCount < 9) {
                path.append(0);
            }

            path.append(Stage3D.textureCount + 1);
        }

        Stage3D.textures = new Texture[Stage3D.textureCount];

        for(int i = 0; i < Stage3D.textureCount; ++i) {
            try {
                path.setLength(prefixLength);
                if(i < 9) {
                    path.append(0);
                }

                path.append(i + 1);

                DataStore.openResource(path.toString());
                byte[] packed = new byte[DataStore.available()];
                DataStore.readFully(packed);
                DataStore.closeInput();

                // The stored bytes lack a bitmap header, and MathUtil.unpack combines them with
                // GameConfig.bmpHeader before they are given to Texture. A failed file leaves its
                // slot null and prints the path.
                Stage3D.textures[i] = new Texture(MathUtil.unpack(GameConfig.bmpHeader, packed), true);
            }
            catch(Exception e) {
                e.printStackTrace();
                System.out.println(path.toString());
            }
        }
    }

    /**
     * Each byte is a part id whose model is the resource "/" followed by the decimal id, for
     * example id 5 reads "/5". Its textures come from the part table, and every figure is added to
     * renderList disabled until resetObject() or addVisible() enables it.
     */
    public static final void loadObjects(byte[] indices) {
        int count = indices.length;
        Stage3D.objects = new FigureRenderer[count];

        StringBuffer path = new StringBuffer();

        for(int i = 0; i < count; ++i) {
            // A plain FigureRenderer is created first so that a missing or failing model still
            // leaves a non-null, disabled entry at this index.
            Stage3D.objects[i] = new FigureRenderer();
            byte id = indices[i];
            path.setLength(0);
            path.append("/");
            path.append(id);

            String name = path.toString();
            if(DataStore.resourceExists(name)) {
                try {
                    DataStore.openResource(name);
                    byte[] packed = new byte[DataStore.available()];
                    DataStore.readFully(packed);
                    DataStore.closeInput();
                    byte[] data = MathUtil.unpack(GameConfig.mbacHeader, packed);
                    byte textureTotal = Stage3D.findFirstTexture(id, ((byte)2));
                    // A part with one texture uses the single-texture constructor, and any other
                    // count uses the array constructor.
                    if(textureTotal == 1) {
                        byte textureIndex = Stage3D.findTexture(id, 0);
                        Stage3D.objects[i] = new FigureRenderer(data, Stage3D.textures[textureIndex]);
                    }
                    else {
                        Texture[] objectTextures = new Texture[textureTotal];
                        for(int t = 0; t < textureTotal; ++t) {
                            byte textureIndex = Stage3D.findTexture(id, t);
                            objectTextures[t] = Stage3D.textures[textureIndex];
                        }

                        Stage3D.objects[i] = new FigureRenderer(data, objectTextures);
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

            Stage3D.objects[i].setEnabled(false);
            Stage3D.renderList.addChild(Stage3D.objects[i]);
        }

        System.gc();
    }

    // partTable holds (id, offset) pairs pointing into partData.
    private static final byte findFirstTexture(byte id, byte ignored) {
        short offset = 0;
        for(int i = 0; i < Stage3D.partCount; i += 2) {
            if(Stage3D.partTable[i] == id) {
                offset = Stage3D.partTable[i + 1];
            }
        }

        return Stage3D.partData[offset + 2];
    }

    private static final byte findTexture(byte id, int index) {
        short offset = 0;
        for(int i = 0; i < Stage3D.partCount; i += 2) {
            if(Stage3D.partTable[i] == id) {
                offset = Stage3D.partTable[i + 1];
            }
        }

        // Texture indices follow the count byte. For a part whose pair is (7, 12), the count is
        // partData[14] and the texture for index 0 is partData[15].
        return Stage3D.partData[offset + 2 + 1 + index];
    }

    public static final void resetObject(int index) {
        // The remove-then-add pair re-registers the figure with renderList before it is enabled.
        Stage3D.renderList.removeChild(Stage3D.objects[index]);
        Stage3D.renderList.addChild(Stage3D.objects[index]);
        Stage3D.objects[index].setEnabled(true);
    }

    public static final void resetScale(int index) {
        Stage3D.objects[index].resetScale(1, 1, 1);
        Stage3D.objects[index].setEnabled(false);
    }

    public static final void translateObject(int index, float x, float y, float z) {
        Stage3D.objects[index].translate(x, y, z);
    }

    public static final void rotateObject(int index, float rotation, float yaw, float roll) {
        // The rotations are applied as yaw about Y, then rotation about X, then roll about Z.
        Stage3D.objects[index].rotateY(yaw, 0, 1, 0);
        Stage3D.objects[index].rotateAxis(rotation, 1, 0, 0);
        Stage3D.objects[index].rotateAxis(roll, 0, 0, 1);
    }

    public static final void scaleObject(int index, float x, float y, float z) {
        Stage3D.objects[index].scale(x, y, z);
    }

    /**
     * Must be called before any camera method, since they all dereference camera. visibleCount is
     * reset to 0 here, so objects follow the new camera only after fresh addVisible() calls.
     */
    public static final void createCamera() {
        Stage3D.camera = new Joint3D();
        Stage3D.renderList.removeChild(Stage3D.camera);
        Stage3D.renderList.addChild(Stage3D.camera);
        Stage3D.camera.setEnabled(true);
        Stage3D.renderList.setCamera(Stage3D.camera);
        Stage3D.cameraPos = new float[]{0, 0, 0};
        Stage3D.visibleCount = 0;
    }

    /**
     * Registers an object that follows the camera at a vertical offset. A repeated index is
     * appended again and counted twice.
     */
    public static final void addVisible(int index, float offset) {
        Stage3D.visibleIds = MathUtil.appendInt(Stage3D.visibleIds, index);
        Stage3D.visibleOffsets = MathUtil.appendFloat(Stage3D.visibleOffsets, offset);

        if(!Stage3D.objects[index].isVisible()) {
            Stage3D.objects[index].setEnabled(true);
        }

        ++Stage3D.visibleCount;

        Stage3D.renderList.removeChild(Stage3D.objects[index]);
        Stage3D.renderList.addChild(Stage3D.objects[index]);
    }

    public static final void removeVisible(int index) {
        int position;
        // Only the first matching entry is removed, and both parallel arrays lose the same
        // position.
        if((position = MathUtil.indexOf(Stage3D.visibleIds, index)) != -1) {
            Stage3D.visibleIds = MathUtil.removeInt(Stage3D.visibleIds, position, 1);
            Stage3D.visibleOffsets = MathUtil.removeFloat(Stage3D.visibleOffsets, position, 1);
            --Stage3D.visibleCount;
        }
    }

    // Only the angle is applied; near and far are fixed.
    public static final void setCameraProjection(int near, int far, int angle) {
        Joint3D cam = Stage3D.camera;
        cam.projectionNear = 1;
        cam.projectionFar = 20480;
        cam.projectionAngle = angle;
        cam.projectionSet = true;
    }

    public static final void rotateCameraY(float angle) {
        Stage3D.camera.rotateY(angle, 0, 1, 0);
    }

    public static final void rotateCameraX(float angle, int x, int y, int z) {
        Stage3D.camera.rotateAxis(angle, 1, 0, 0);
    }

    public static final void translateCamera(float x, float y, float z) {
        // Every followed object is placed at the camera position with its own Y offset. For
        // example, the camera at (10, 20, 30) with offset -5 places the object at (10, 15, 30).
        Stage3D.cameraPos = new float[]{x, y, z};
        Stage3D.camera.translate(Stage3D.cameraPos[0], Stage3D.cameraPos[1], Stage3D.cameraPos[2]);
        if(Stage3D.visibleCount > 0) {
            int i = 0;
            while(i < Stage3D.visibleCount) {
                Stage3D.objects[Stage3D.visibleIds[i]].translate(Stage3D.cameraPos[0], Stage3D.cameraPos[1] + Stage3D.visibleOffsets[i], Stage3D.cameraPos[2]);
                ++i;
            }
        }
    }

    public static final void moveCamera(float x, float y, float z) {
        // The camera and every followed object receive the same local move, so their relative
        // placement is kept.
        Stage3D.camera.moveLocal(x, y, z);
        if(Stage3D.visibleCount > 0) {
            int i = 0;
            while(i < Stage3D.visibleCount) {
                Stage3D.objects[Stage3D.visibleIds[i]].moveLocal(x, y, z);
                ++i;
            }
        }
    }

    public static final void stopPlayback() {
        FontRenderer.loadStatus();
        Stage3D.playing = false;
    }

    /**
     * Starting sets state 1 and timestamps it, so render() waits 400 ms before moving on. Stopping
     * leaves playing true and sets state 3 so render() can walk back to 1 and finish the stop
     * there.
     */
    public static final void setPlayState(boolean on) {
        if(Stage3D.playing == on) {
            return;
        }

        if(on) {
            Stage3D.playState = 1;
            Stage3D.playing = true;
            FontRenderer.setStatusVisible(true);
            Stage3D.stateTime = System.currentTimeMillis();
            return;
        }

        Stage3D.stopRequested = true;
        Stage3D.playState = 3;
        Stage3D.stateTime = System.currentTimeMillis();
    }

    public static final void halt() {
        Stage3D.playing = false;
    }

    /**
     * Returns true only after forward playback has reached state 0 while playing.
     */
    public static final boolean isIdle() {
        boolean idle = false;
        if(Stage3D.playing && Stage3D.playState == 0) {
            idle = true;
        }

        return idle;
    }

    public static final boolean isPlaying() {
        return Stage3D.playing;
    }

    public static final void showWeapon(byte[] hud, boolean keepPicture) {
        if(!keepPicture) {
            // Only the last decimal digit of the first byte selects the picture; for example, 23
            // selects 3.
            FontRenderer.setWeaponPicture(hud[0] % 10);
        }

        Stage3D.weaponShown = true;
    }

    public static final void setWeaponShown(boolean on) {
        if(Stage3D.weaponShown == on) {
            return;
        }

        FontRenderer.setVisible(on);
        Stage3D.weaponShown = on;
    }

    public static final void showAimArrow(boolean on, boolean left) {
        FontRenderer.setSelection(on, 1, left);
    }

    public static final void hideFlash(boolean unused) {
        FontRenderer.setOverlayShown(false);
    }

    public static final void offsetWeapon(float offset, float unusedOffset) {
        // The vertical offset is a fifth of the negated value cast toward zero: 12.5 gives -2.5,
        // which becomes -2.
        FontRenderer.setOffset(0, ((int)(-offset / 5)));
    }

    public static final void resetWeaponOffset() {
        FontRenderer.resetOffset();
    }

    /**
     * Nothing is read when index matches loadedIndex. Otherwise the model name is
     * actorResources[0] with enemyTypes[index][0] + 1 inserted at character 3, so a type value of
     * 4 inserts "5". The figure always uses textures[2].
     */
    public static final void loadActor(int index) {
        try {
            if(Stage3D.loadedIndex != index) {
                StringBuffer path = new StringBuffer(GameConfig.actorResources[0]);
                path.insert(3, GameConfig.enemyTypes[index][0] + 1);

                DataStore.openResource(path.toString());

                byte[] packed = new byte[DataStore.available()];
                DataStore.readFully(packed);
                DataStore.closeInput();

                byte[] data = MathUtil.unpack(GameConfig.mbacHeader, packed);
                Runtime.getRuntime().gc();

                Stage3D.actor[0] = new FigureRenderer(data);
                Stage3D.actor[0].figure.setTexture(Stage3D.textures[2]);

                Stage3D.renderList.removeChild(Stage3D.actor[0]);
                Stage3D.renderList.addChild(Stage3D.actor[0]);
                try {
                    // A failure to build the action table is swallowed and keeps any earlier table
                    // in actorActions[0].
                    Stage3D.actorActions[0] = new ActionTable(GameConfig.actorResources[1]);
                }
                catch(Exception e) {
                }

                Runtime.getRuntime().gc();
                // loadedIndex changes only after a successful load, so a failed load is tried
                // again on the next call.
                Stage3D.loadedIndex = index;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static final void moveActor(float x, float y, float z) {
        int i;
        for(i = 0; i < 1; ++i) {
            Stage3D.actor[i].translate(x, y, z);
        }
    }

    public static final void rotateActor(float angle) {
        int i;
        for(i = 0; i < 1; ++i) {
            Stage3D.actor[i].rotateY(angle, 0, 1, 0);
        }
    }

    public static final void setActorActive(boolean on) {
        if(Stage3D.actor != null && Stage3D.actor[0].isVisible() != on) {
            Stage3D.actor[0].setEnabled(on);
        }
    }

    public static final void setActorPosture(int posture) {
        int i;
        for(i = 0; i < 1; ++i) {
            try {
                // The posture is divided by ten and shifted into the upper 16 bits: 25 gives frame
                // 2, passed as 131072.
                Stage3D.actor[i].figure.setPosture(Stage3D.actorActions[i], 0, (posture / 10) << 16);
            }
            catch(Exception e) {
            }
        }
    }
}
