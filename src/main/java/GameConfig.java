/** settings, saved progress and the game's data tables */
public final class GameConfig {
	//-------------------------------------------------------------------------
	// Screen
	//-------------------------------------------------------------------------
	public static int screenWidth;
	public static int screenHeight;
	public static int halfWidth;
	public static int halfHeight;
	public static int quarterWidth;
	public static int quarterHeight;
	public static int screenArea;

	//-------------------------------------------------------------------------
	// Progress and settings, saved in one record
	//-------------------------------------------------------------------------
	public static int levelIndex = 0;    // current level, 0 = tutorial
	public static int difficulty = 1;    // 0..2
	public static int hudHidden = 1;     // 1 = the HUD stays hidden until the tutorial shows it
	public static int savedHealth = 100; // health carried into the next level
	public static int savedEnergy = 100; // energy carried into the next level
	public static int savedShield = 100; // shield carried into the next level
	public static int language = 0;      // language: the text page
	public static int soundVolume = 5;   // sound volume, 0 = silent
	public static int soundChoice = 5;   // sound on or off as chosen
	public static int vibration = 0;     // vibration, 0 = on
	public static int skipTutorial = 0;  // not 0 = skip the tutorial pages after level 0

	/**
	 * The tests read the store by this name. A renamed store no longer finds progress saved under
	 * the old one.
	 */
	private static final String RECORD_STORE = "nanowarrior";
	/**
	 * Set by loadProgress and read by loadAppProperties, so loadProgress must run first.
	 */
	private static boolean progressFound = false;

	/** number of levels; the last one is levelCount - 1 */
	public static final int levelCount = 3;
	/** weapon mode a level starts with */
	public static final int startWeapon = 0;

	/** text lines that fit on the screen */
	public static int maxCapacity;
	/** crosshair segment size */
	public static int crosshairSize;
	/** hit window: a shot hits when randomInt(spread) <= hitWindow */
	public static int hitWindow;
	/** crosshair spread right after a shot */
	public static int recoilSpread;

	//-------------------------------------------------------------------------
	// Weapons: clip size, shot power, recoil ms, shot ms, reload ms, sound clip, -, zoom steps
	//-------------------------------------------------------------------------
	private static final int[][] weaponTable = {
		{12, 40, 250, 300, 1000, 4, 0, 2},
		{30, 20, 120, 150, 1500, 5, 0, 1},
		{5, 100, 900, 600, 2000, 6, 0, 3}
	};
	// per weapon and zoom step: zoom row, bonus-hit weight out of 25
	private static final int[][] zoomStepTable = {
		{0, 2, 1, 3},
		{0, 1},
		{0, 0, 1, 4, 2, 6}
	};
	// per zoom row: zoom base, 0 = not zoomed, full-power range
	private static final int[][] zoomTable = {
		{0, 0, 12},
		{10, 1, 25},
		{20, 1, 40}
	};
	/** [0] % 10: the weapon's HUD picture */
	public static final byte[][] weaponHud = {{0}, {1}, {2}};
	/** where the muzzle flash sits on each weapon's HUD picture */
	public static final int[] flashOffsets = {14, 10, 20, 8, 26, 12};
	/** HUD slide bounds: zoom 0/1, shield 2/3 */
	public static final int[] hudSlide = {0, 60, 0, 40};

	//-------------------------------------------------------------------------
	// Enemies
	//-------------------------------------------------------------------------
	/** enemy type of each level */
	public static final int[] levelEnemies = {0, 1, 2};
	/** per enemy type: actor model, damage per attack, hit points; type 5 is the boss */
	public static final int[][] enemyTypes = {
		{0, 4, 60},
		{1, 6, 90},
		{2, 8, 120},
		{3, 8, 120},
		{4, 8, 120},
		{5, 12, 300}
	};
	/** walk animation frames per spot: from, to */
	public static final int[] walkFrames = {0, 400, 0, 400, 400, 800, 800, 1200, 800, 1200};
	/** death animation frames: from (corner spot), from (other spots), to */
	public static final int[] deathFrames = {1300, 1400, 1600};
	/** actor model (the model number goes in at char 3), action table */
	public static final String[] actorResources = {"/ac", "/act"};

	//-------------------------------------------------------------------------
	// Tutorial: frame type, group (0 on arrival, 1 when cleared), first page, last page, line to blink, action
	//-------------------------------------------------------------------------
	public static final int[] tutorialSteps = {
		10, 0, 59, 60, -1, 2,
		11, 0, 61, 61, 72, 1,
		12, 0, 62, 63, -1, 3,
		13, 0, 64, 64, -1, 5,
		14, 0, 65, 65, -1, 4,
		14, 1, 66, 66, -1, 0,
		1, 0, 70, 70, -1, 2,
		2, 0, 71, 71, -1, 2
	};

	//-------------------------------------------------------------------------
	// Side menu: energy cost and text line of each option
	//-------------------------------------------------------------------------
	public static final int[] menuCosts = {0, 10, 10, 10, 20, 10, 15};
	/**
	 * Parallel to menuCosts: index i of both arrays is the same option, so both must keep the same
	 * length.
	 */
	public static final int[] menuLines = {48, 49, 50, 51, 52, 53, 54};

	//-------------------------------------------------------------------------
	// GUI regions {x, y, w, h}: 30 in /gui0, then the insets of the HUD, then /ch and /gui2
	//-------------------------------------------------------------------------
	public static final int[] guiRegions = {
		0, 0, 8, 8,    8, 0, 8, 8,    16, 0, 8, 8,   24, 0, 8, 8,
		32, 0, 8, 8,   40, 0, 8, 8,   48, 0, 8, 8,   56, 0, 8, 8,
		0, 8, 8, 8,    8, 8, 8, 8,    16, 8, 8, 8,   24, 8, 8, 8,
		32, 8, 8, 8,   40, 8, 8, 8,   48, 8, 8, 8,   56, 8, 8, 8,
		0, 16, 8, 8,   8, 16, 8, 8,   16, 16, 8, 8,  24, 16, 8, 8,
		32, 16, 8, 8,  40, 16, 8, 8,  48, 16, 8, 8,  56, 16, 8, 8,
		0, 24, 8, 8,   8, 24, 8, 8,   16, 24, 4, 8,  24, 24, 8, 8,
		32, 24, 8, 8,  40, 24, 8, 8
	};
	public static final int[] hudInsets = {12, 2, 5, 10, 60, 6};
	public static final int[] crosshairRegions = {
		0, 0, 2, 4,   0, 4, 4, 2,   8, 0, 2, 4,   8, 4, 4, 2,
		0, 0, 32, 16, 32, 0, 8, 8,  40, 0, 8, 8,  48, 0, 8, 8
	};

	//-------------------------------------------------------------------------
	// Sounds: clip and loop count (more than 1 loops)
	//-------------------------------------------------------------------------
	public static final String[] clipPaths = {"/s0", "/s1", "/s2", "/s3", "/s4", "/s5", "/s6"};
	/**
	 * Parallel to clipPaths, one entry per clip.
	 */
	public static final int[] clipLoops = {1, 1, 2, 1, 1, 1, 1};

	//-------------------------------------------------------------------------
	// Secret codes typed in play: the last six digits, four bits each
	//-------------------------------------------------------------------------
	private static final int[] secretCodes = {0x139711, 0x139713, 0x139717, 0x139719, 0x139731, 0x139733, 0x139737, 0x139739, 0x139771};

	//-------------------------------------------------------------------------
	// Menu screens: id, kind (0 list, 1 text, 2 loading, 3 one item a text page), title line, item count,
	// then per item: text line, condition, event, value, next screen (-1 as the event leaves it, -2 back)
	//-------------------------------------------------------------------------
	public static final int[] menuScreens = {
		8, 0, 1, 2,    2, 0, 6, 0, 0,    3, 0, 6, 1, 0,
		0, 0, 0, 1,    4, 0, 7, 0, 6,
		6, 0, 0, 7,    5, 2, 4, 0, -1,   6, 0, -6, 0, -1,   7, 0, 7, 0, 9,   8, 0, 7, 0, 12,
		               9, 0, 7, 0, 13,   10, 0, 13, 0, -1,  11, 0, -2, 0, -1,
		16, 0, 15, 4,  12, 0, 1, 0, -1,  13, 0, 1, 1, -1,   14, 0, 1, 2, -1,  26, 0, 7, 0, -2,
		1, 0, 16, 4,   5, 1, -3, 0, -1,  17, 0, 2, 0, -1,   7, 0, 7, 0, 9,    18, 0, -5, 0, -1,
		2, 0, 20, 2,   19, 0, 2, 0, -1,  18, 0, -5, 0, -1,
		7, 2, 32, 0,
		9, 0, 7, 7,    21, 0, 7, 0, 10,  22, 0, 7, 0, 11,   23, 0, 7, 0, 14,  24, 0, 7, 0, 3,
		               25, 0, 7, 0, 4,   15, 0, 7, 0, 5,    26, 0, 7, 0, -2,
		10, 0, 21, 2,  2, 0, 6, 0, -2,   3, 0, 6, 1, -2,
		11, 0, 22, 3,  27, 0, 8, 2, -2,  28, 0, 8, 5, -2,   29, 0, 8, 10, -2,
		14, 0, 23, 2,  2, 0, 9, 0, -2,   3, 0, 9, 1, -2,
		3, 3, 24, 0,
		4, 0, 25, 2,   2, 0, 10, 0, -2,  3, 0, 10, 1, -2,
		5, 0, 15, 3,   12, 0, 12, 0, -2, 13, 0, 12, 1, -2,  14, 0, 12, 2, -2,
		12, 1, 30, 0,
		13, 1, 31, 0
	};

	//-------------------------------------------------------------------------
	// Stored file headers, and the two resources of the copy check
	//-------------------------------------------------------------------------
	public static final byte[] bmpHeader = {'B', 'M'};
	public static final byte[] mbacHeader = {'M', 'B'};
	public static final byte[] manifestEntry = {'/', 'k', '0'};
	public static final byte[] pathPrefix = {'/', 'k', '1'};

	/**
	 * Must run before computeAimSizes and computeMaxCapacity, which read screenWidth and
	 * screenHeight. Halves and quarters round down: a width of 175 gives halfWidth 87 and
	 * quarterWidth 43.
	 */
	public static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		halfWidth = width / 2;
		halfHeight = height / 2;
		quarterWidth = width / 4;
		quarterHeight = height / 4;
		screenArea = width * height;
	}

	/**
	 * Eleven bytes in a fixed order that loadProgress reads back by index, so a new field goes at
	 * the end of both. Each value must stay in -128..127 to survive the byte cast.
	 */
	public static void saveProgress() {
		DataStore.writeRecord(RECORD_STORE, new byte[] {(byte) levelIndex, (byte) difficulty, (byte) hudHidden,
				(byte) savedHealth, (byte) savedEnergy, (byte) savedShield, (byte) language, (byte) soundVolume,
				(byte) soundChoice, (byte) vibration, (byte) skipTutorial});
	}

	public static void loadProgress() {
		byte[] data = DataStore.readRecord(RECORD_STORE);
		// A missing record leaves every default above in place.
		progressFound = data != null;
		if (progressFound) {
			// The indexes must match the write order in saveProgress. A record shorter than 11
			// bytes throws ArrayIndexOutOfBoundsException.
			levelIndex = data[0];
			difficulty = data[1];
			hudHidden = data[2];
			savedHealth = data[3];
			savedEnergy = data[4];
			savedShield = data[5];
			language = data[6];
			soundVolume = data[7];
			soundChoice = data[8];
			vibration = data[9];
			skipTutorial = data[10];
		}
	}

	/** the language of a first start comes from the JAD */
	public static void loadAppProperties() {
		String property = M.getInstance().getAppProperty("Language");
		// Only a start without a saved record takes the property, so a language saved in the
		// options wins. A non-numeric value throws NumberFormatException.
		if (!progressFound && property != null) language = Integer.parseInt(property.trim());
	}

	public static void resetStats() {
		savedHealth = 100;
		savedEnergy = 100;
		savedShield = 100;
	}

	/** a level is won: past the tutorial the live health, energy and shield are carried; the HUD is unlocked */
	public static void syncStats() {
		// levelIndex is already the level being entered: clearing level 1 carries the stats into
		// level 2. So winning the tutorial carries nothing and leaves the saved values as they
		// were.
		if (levelIndex > 1) {
			savedHealth = GameLoop.getHealth();
			savedEnergy = GameLoop.getEnergy();
			savedShield = GameLoop.getShield();
		}
		// Cleared on every win, the tutorial's included.
		hudHidden = 0;
	}

	public static void computeMaxCapacity() {
		// Two lines are held back. A 208-pixel screen with 13-pixel lines gives 208 / 13 - 2 = 14.
		maxCapacity = screenHeight / FontRenderer.getLineHeight() - 2;
	}

	public static void computeAimSizes() {
		crosshairSize = screenWidth / 44;
		// Difficulty 0..2 gives a window of 4..2, so a harder game needs a tighter spread to hit.
		hitWindow = 4 - difficulty;
		// A 176-wide screen gives 14, 16 or 18 by difficulty; crosshairSize is then 4.
		recoilSpread = screenWidth / 12 + 2 * difficulty;
	}

	public static int weaponSetting(int mode, int k) {
		// k indexes the columns listed above weaponTable; mode is 0..2.
		return weaponTable[mode][k];
	}

	public static int[] zoomStepParams(int mode, int step) {
		// Each step takes two entries, so step s reads [2s] and [2s + 1]. The step counts must
		// match column 7 of weaponTable: 2, 1 and 3. A new array is built on every call.
		return new int[] {zoomStepTable[mode][step * 2], zoomStepTable[mode][step * 2 + 1]};
	}

	public static int zoomValue(int row, int col) {
		return zoomTable[row][col];
	}

	/** offset of the entry for the frame type and group, or -1 */
	public static int findTutorialStep(int frameType, int group) {
		// Entries are six ints wide. The returned offset is that of the frame type, so callers
		// read the pages at i + 2 and on. The first match wins.
		for (int i = 0; i < tutorialSteps.length; i += 6) {
			if (tutorialSteps[i] == frameType && tutorialSteps[i + 1] == group) {
				return i;
			}
		}
		return -1;
	}

	/** index of the secret code the last digits typed match, else -1 */
	public static int matchCode(int sequence) {
		// Masking to 24 bits keeps the last six digits at four bits each. Typing 1, 3, 9, 7, 1, 1
		// leaves 0x139711, which is index 0.
		return MathUtil.indexOf(secretCodes, sequence & 0xFFFFFF);
	}
}
