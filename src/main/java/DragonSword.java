import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Much of the game state here is static, so it is shared by every instance and lasts as long as
 * the class stays loaded, not just for one object's lifetime.
 */
public class DragonSword extends GameMIDlet implements GameState { // 龙之剑

	private static int[] flags2 = null;
	/**
	 * Fixed-point cosine with 4096 standing for 1.0, one entry per whole degree from 0 to 90. For
	 * example, index 60 gives 2048, which is 0.5. Indices outside 0–90 throw, so callers must fold
	 * other angles into this range first.
	 */
	public static short[] cosTable = { 4096, 4095, 4093, 4090, 4086, 4080,
			4073, 4065, 4056, 4045, 4033, 4020, 4006, 3991, 3974, 3956, 3937,
			3917, 3895, 3872, 3848, 3823, 3797, 3770, 3741, 3712, 3681, 3649,
			3616, 3582, 3547, 3510, 3473, 3435, 3395, 3355, 3313, 3271, 3227,
			3183, 3137, 3091, 3043, 2995, 2946, 2896, 2845, 2793, 2740, 2687,
			2632, 2577, 2521, 2465, 2407, 2349, 2290, 2230, 2170, 2109, 2048,
			1985, 1922, 1859, 1795, 1731, 1665, 1600, 1534, 1467, 1400, 1333,
			1265, 1197, 1129, 1060, 990, 921, 851, 781, 711, 640, 570, 499,
			428, 356, 285, 214, 142, 71, 0 };
	/**
	 * Rises from 0 at index 0 to 4096 at index 90 on the same 4096 scale as cosTable, so it takes
	 * the same 0–90 index range.
	 */
	public static short[] cursorCount = { 0, 71, 142, 214, 285, 356, 428, 499,
			570, 640, 711, 781, 851, 921, 990, 1060, 1129, 1197, 1265, 1333,
			1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985, 2047,
			2109, 2170, 2230, 2290, 2349, 2407, 2465, 2521, 2577, 2632, 2687,
			2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227,
			3271, 3313, 3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649,
			3681, 3712, 3741, 3770, 3797, 3823, 3848, 3872, 3895, 3917, 3937,
			3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080,
			4086, 4090, 4093, 4095, 4096 };
	private Image[] images = null;
	private Image backgroundImage2 = null;
	private Image barImage = null;
	private Image altImage = null;
	private Image bannerImage = null;
	private Image cursorImage = null;
	private Image backImage = null;
	private Command backCommand2 = null;
	private int pendingAction = 0;
	private static Actor[] sprites = null;
	private static int activeSpriteCount = 0;
	private static Random random = new Random();
	private static int gameState = 0;
	private static int frameCounter = 0;
	private static int lastState = 0;
	private int counter = 0;
	private boolean paused2 = false;
	private boolean gameOver = false;
	private int flashTimer = 0;
	public static int hitPoints = 0;
	public static int dialogTimer = 0;
	public static int delayCounter = 0;
	public static int experience = 0;
	private int actionTimer = 0;
	private int brightness = 0;
	private int fadeLevel = 0;
	public static int cameraOffset = 0;
	private int messageId = 0;
	private String[] labels = null;
	private int selectedItem = 0;
	private int exitSide = 0;
	private int menuIndex = 0;

	public static int mapCellCount = 0;

	public static final int tileSize2 = 8;
	private byte[] levelData = null;
	private byte[] flags = null;
	public static int cooldown2 = 0;
	private int moveDelay = 0;
	public static int animIndex = 0;
	private int animFrame = 0;
	private static int spawnTimer = 0;
	private static int hitTimer = 0;
	public int gold = 0;
	private int killCount = 0;
	public int difficulty = 0;
	public int dirY = 0;
	private int collectedTotal = 0;
	/**
	 * Grows by a step that increases by 12 each time (17, 29, 41, ...), which gives 6*i*i + 11*i.
	 * For example, index 2 is 24 + 22 = 46 and index 29 is 5365. It has 30 entries, the same as
	 * the two tables below, and all three are indexed together.
	 */
	private static final int[] expTable = { 0, 17, 46, 87, 140, 205, 282, 371,
			472, 585, 710, 847, 996, 1157, 1330, 1515, 1712, 1921, 2142, 2375,
			2620, 2877, 3146, 3427, 3720, 4025, 4342, 4671, 5012, 5365 };
	/**
	 * Has 30 entries, one per expTable entry, so adding a level means extending all three tables.
	 */
	private static final int[] levelAttackTable = { 1, 2, 2, 3, 3, 4, 4, 4, 5,
			5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 10 };
	private static final int[] levelDefenseTable = { 1, 1, 2, 2, 2, 2, 3, 3, 3,
			3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 7, 7 };
	/**
	 * No key code appears in more than one of these four lists, so a code can match at most one of
	 * them.
	 */
	private final short[] fireKeys = { 49, 51, 53, 67, 69, 71, 75, 97, 101,
			103, 105, 107 };
	private final short[] upKeys = { 54, 55, 61, 62, 77, 80, 83, 85, 88, 91,
			94, 99 };
	private final short[] downKeys = { 70, 72, 76, 86, 96, 98 };
	private final short[] softKeys = { 65, 100, 102, 104, 106, 108 };
	public static MidiMusicPlayer display = null;
	private static int currentScreen = 0;
	private boolean musicOn = false;
	private boolean gameRunning = false;
	private boolean endTriggered = false;
	public static boolean gameOver2 = false;
	private static Image[] dialogBgs = new Image[2];
	private int panelWidth = 0;
	private int panelHeight = 0;
	private int panelX = 0;
	private int menuTop = 0;
	private boolean done = false;
	/**
	 * These are final with no initializer, so every constructor must assign each of them exactly
	 * once.
	 */
	private final int mapWidthTiles;
	private final int mapHeightTiles;
	private final int originY;
	private int prevTargetX = 0;
	private int prevHeroX = 0;
	private int prevHeroY = 0;
	private int prevTargetY = 0;
	private int heroX = 0;
	private int heroY = 0;
	private int healthX = 0;
	private int healthY = 0;
	private int cameraX = 0;
	private int menuWidth = 0;
	private boolean paused = false;
	private boolean heroAlive = false;
	private boolean fireHeld = false;
	private boolean hasSelection = false;
	private int introTimer = 0;
	private int extraCount = 0;
	private int itemCount2 = 0;
	private boolean atListEnd = false;
	private int animTick = 0;
	private static Image[] hudImages = new Image[10];
	private int columns = 0;
	private int columnSpacing = 0;
	private int mapWidth = 0;
	private int rowsPerPage = 0;
	private int maxItems = 0;
	private int itemCount4 = 0;
	private int tick = 0;
	private String[][] menuRows = (String[][]) null;
	private String[] tabTitles = { "状态", "道具", "技能", "地图" };
	private String[][] rowTexts = (String[][]) null;
	private int currentSlot = 0;
	private boolean wasFiring = false;
	private boolean showStats = false;
	private int pageIndex = 0;
	private int dialogPos = 0;
	private int lineCount = 0;
	private boolean atLastPage = false;
	private String[] menuLabels = null;
	private String[] menuValues = null;
	private String[] menuSuffixes = null;
	private String[] labelTexts = null;
	private String[] valueTexts = null;
	private String[] suffixTexts = null;
	private int selectedIndex2 = 0;
	private Font font = null;
	private Font boldFont = null;
	private int lineHeight = 0;
	private int textX = 0;
	private int savedX = 0;
	private int dirX = 0;
	private int savedMode = 0;
	private boolean dying = false;
	private int levelIndex = 0;
	public static int spriteCount = 0;
	public static int keyState = 0;
	private int playerX = 0;
	private int playerY2 = 0;
	private int accumulator = 0;
	private int blockSize = 0;
	private int[] slotTiles = null;
	/**
	 * Holds 11 rows of 12 bytes each. That row count matches the 11 entries of cellSprites.
	 */
	private static byte[][] frameLayouts = { { 8, 7, 5, 4, 11, 4, 8, 4, 5, 9,
			11, 9 }, { 7, 7, 11, 7, 5, 4, 9, 4, 3, 9, 13, 9 },
			{ 8, 8, 8, 5, 4, 5, 12, 5, 4, 8, 12, 8 },
			{ 8, 7, 4, 7, 12, 7, 8, 4, 2, 10, 14, 10 },
			{ 8, 8, 8, 4, 4, 4, 12, 4, 3, 9, 13, 9 },
			{ 8, 9, 5, 6, 11, 6, 8, 6, 8, 3, 13, 9 },
			{ 8, 10, 8, 5, 4, 5, 12, 5, 4, 8, 12, 8 },
			{ 8, 9, 4, 8, 12, 8, 8, 5, 4, 5, 12, 5 },
			{ 8, 10, 8, 6, 4, 6, 12, 6, 12, 10, 4, 10 },
			{ 8, 10, 4, 10, 12, 10, 6, 6, 12, 6, 9, 4 }, { 9, 9, 4, 7, 10, 6,
					14, 6, 12, 3, 3, 4 } };
	private static final byte[] cellSprites = { 34, 24, 25, 26, 27, 28, 29, 30,
			31, 32, 33 };
	private int mapId = 0;
	private static final byte[] spawnTable = { 0, 0, 2, 0, 2, 7, 3, 8, 0, 9, 0,
			1, 7, 8, 8, 5, 10, 4, 6, 3, 7, 8, 8, 7 };
	/**
	 * In each row, the second byte counts the pairs that follow it, so a row is 2 + 2*count bytes
	 * long. For example, {13, 3, 0,2, 1,2, 2,2} holds three pairs. A row whose length disagrees
	 * with its count would put a read past the end.
	 */
	private byte[][] transitionTable = { { 7, 1, 0, 3 },
			{ 9, 2, 0, 2, 1, 2 }, { 13, 3, 0, 2, 1, 2, 2, 2 },
			{ 10, 1, 1, 3 }, { 12, 2, 1, 2, 2, 2 }, { 14, 2, 1, 3, 2, 3 },
			{ 11, 1, 2, 4 }, { 18, 3, 1, 2, 2, 2, 3, 2 }, { 15, 1, 3, 4 },
			{ 17, 1, 4, 4 }, { 22, 3, 1, 2, 2, 2, 4, 2 },
			{ 26, 3, 2, 2, 3, 2, 4, 2 }, { 24, 2, 3, 3, 4, 3 },
			{ 20, 1, 5, 4 }, { 27, 2, 3, 3, 5, 3 }, { 28, 2, 4, 3, 5, 3 },
			{ 32, 3, 3, 2, 4, 2, 5, 2 }, { 25, 1, 6, 4 },
			{ 29, 2, 3, 3, 6, 3 }, { 31, 2, 5, 3, 6, 3 },
			{ 36, 3, 3, 2, 5, 2, 6, 2 }, { 40, 1, 7, 1 }, { 50, 1, 3, 6 },
			{ 60, 1, 8, 3 }, { 70, 1, 9, 1 }, { 80, 1, 10, 1 },
			{ 90, 1, 11, 1 }, { 100, 1, 12, 1 } };
	/**
	 * Read as 9 rows of 4 bytes, where the last two bytes of every row are 0.
	 */
	private static final byte[] stageTable = { 21, 5, 0, 0, 22, 14, 0, 0, 27,
			13, 0, 0, 23, 9, 0, 0, 24, 6, 0, 0, 25, 15, 0, 0, 26, 11, 0, 0, 27,
			13, 0, 0, 27, 13, 0, 0 };
	private final int[] damageTable = { 80, 50, 65536, 180, 250,
			300, 400, 50, 50 };
	private static int levelSlot = 0;
	private int attackType = 0;
	private byte[] weaponIds = { 4, 5, 6 };
	private short[] stringIds = { 52, 64, 87 };
	public static String[] bossNames = { "泰坦地震波", "潘多拉绳索", "爆火阵" };
	public static int pendingLevel = -1;
	private static int turnCounter = 0;
	private static Image[] effectImages = new Image[2];
	public static int score = 0;
	private boolean cameraLocked = false;
	private int spawned = 0;
	public static int spawnTotal = 0;
	private long lastFireTime = 0L;
	private int shakeOffset = 0;
	public static int waitTimer = 0;
	public static int mapSeed = 0;
	private int destroyX = 0;
	private int destroyY = 0;
	private int probeRange = 0;
	private int bobDirection = 0;
	public static int cameraMode = 0;
	public static int playerY = 0;
	private static int lastLevel = 0;
	private static int menuAnim = 0;
	private boolean tickHeld = false;
	/**
	 * Starts at -1, which is not a valid array index, so it must be checked before anything is
	 * indexed with it.
	 */
	public static int targetIndex = -1;
	public static int[] levelScores = null;
	private int fadeAlpha = 0;
	private int direction = 0;
	/**
	 * Read as rows of 4 bytes. The closing row is all 127, which is the largest value a byte can
	 * hold.
	 */
	private static final byte[] bossTable = { 3, 0, 19, 19, 18, 7, 9, 19, 29, 0,
			19, 19, 32, 0, 19, 19, 38, 0, 19, 19, 41, 23, 11, 19, 127, 127,
			127, 127 };
	/**
	 * Comes out as 28 / 4 = 7. Integer division drops any partial row, so new entries must be
	 * added in groups of four. It must stay declared after bossTable, because a simple-name
	 * forward reference in an initializer does not compile.
	 */
	private static final int levelTableRows = bossTable.length / 4;
	private static int frameIndex = 0;
	public static final int[] bossIds = { 20, 21, 16, 17, 18, 19, 22, 22 };
	private int scrollX = 0;
	private boolean queuedFire = false;
	private boolean skipSplash = false;
	private Image splashLogo = null;
	private Image titleImage = null;
	private int deadlineTime = 0;
	private int hudAlpha = 0;
	private boolean clicked = false;
	private int pointerAction = 0;
	private int selectedTarget = 0;
	private boolean active = false;
	private boolean dirty2 = false;
	private int clickCount = 0;
	public static Actor player = null;
	public static Image backgroundImage = null;
	private int playerOffsetX = 0;
	private int playerOffsetY = 0;
	private boolean exitDone = false;
	private boolean finalBattle = false;
	private boolean cutsceneActive = false;
	public static Actor[] monsters = null;
	private int lastKey3 = 0;
	public static Image effectImage = null;
	public static int effectFrame = -1;
	public static byte[][] eventTable = (byte[][]) null;
	private byte[][] mapLayers = (byte[][]) null;
	private static int hudX = 0;
	private static int hudY = 0;
	private static int nearestIndex = 0;
	private int hitKind = 0;
	public static Actor[] sprites2 = null;
	private byte[] monstersData = null;
	private static byte charCount = 16;
	public static int tileSize;
	private static byte mapRows = 13;
	private Image[] glyphImages = null;
	private byte[] glyphHeights = null;
	private byte[] glyphSpans = null;
	private int rowCount = 0;
	private byte[] rowGlyphs = null;
	private static Image viewBackground = null;
	private static Graphics viewGraphics = null;
	private static int viewTilesWide = 0;
	private static int viewTilesHigh = 0;
	public static byte[] bitBuffer = null;
	private static Image canvasImage = null;
	public static byte[] mapTiles = null;
	public static int mapCols = 0;
	public static int mapHeight = 0;
	/**
	 * Has 16 entries running from 1 to 17 with 11 absent. slotMasks also has 16 entries, so the
	 * two tables line up by position.
	 */
	private static final byte[] groupTable = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
			12, 13, 14, 15, 16, 17 };
	private static final int[] slotMasks = { 0, 455, 4095, 36376, 15, 260323,
			4095, 56, 1073733632, 1990655, 262143, 14646783, 262143, 16777206,
			0, 63 };
	private Image backBuffer = null;
	private int[] pixelBuffer = null;
	private boolean inDialog = false;
	private static int screenWidth2 = 0;
	private static int screenHeight2 = 0;
	private byte[] rowBuffer = null;
	private static boolean loaded = false;
	private int cooldown = 0;
	public static byte[] objectData = null;
	private static byte[] markerData = null;
	private static byte[][] eventArrays = (byte[][]) null;
	private static int mapLoadCount = 0;
	public static byte[] entityData = null;
	public static int entityCount = 0;
	public static byte[] entityVisible = null;
	private byte[] doorData = null;
	private int doorCount = 0;
	public static byte[] wallData = null;
	public static int chestCount = 0;
	private static final int[] screenOffsets = { 20, 550 };
	public static int currentTile = 0;
	public static byte[] eventTable2 = null;
	private static short[] counters = null;
	private static byte[] counterBytes = null;
	private byte[] cellFlags = null;
	private byte[] cellColumns = null;
	private byte[] cellRows = null;
	private int cursorCell = 0;
	/**
	 * -1 fills many slots, so a value read from here must be tested for a negative before it is
	 * used as an index. The table has 24 entries, the same as spawnTable.
	 */
	private static final byte[] pickupTable = { 34, 44, 24, 45, 33, -1, 64, -1,
			55, 46, 54, 14, -1, -1, -1, 32, -1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * Holds 50 entries.
	 */
	private static final byte[] specialCells = { 4, 4, 0, 0, 0, 3, 3, 3, 3, 3,
			3, 0, 0, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 9, 0, 6, 6,
			0, 0, 0, 0, 15, 15, 0, 11, 11, 0, 0, 0, 0, 0, 8, 8, 8, 8 };
	/**
	 * These blank finals get their values in the static block below, and each must be assigned
	 * exactly once there.
	 */
	private static final int stepSize;
	private static final int tileSpan;
	private static final int mapCellCountConst;
	private static final int activeCapacity;
	/**
	 * Each offset in a chain builds on the one before it, so changing a base moves every later
	 * frame. This gives 0, 22, 44, 70 here; 96, 129, 162 for the badges; 195, 218, 241 for crates;
	 * 264, 281, 298 for doors; and 315, 345, 375 for chests.
	 */
	private static final short baseX = 0;
	/**
	 * A constant int expression may narrow to short only if its value fits. A sum above 32767
	 * would stop compiling.
	 */
	private static final short largeIconLowSrcX = baseX + 22;
	private static final short smallIconSrcX = largeIconLowSrcX + 22;
	private static final short smallIconLowSrcX = smallIconSrcX + 26;
	private static final short levelBadgeSrcX = 96;
	private static final short badgeMidSrcX = levelBadgeSrcX + 33;
	private static final short badgeHighSrcX = badgeMidSrcX + 33;
	private static final short crateFrameA = 195;
	private static final short crateFrameB = crateFrameA + 23;
	private static final short crateFrameC = crateFrameB + 23;
	private static final short doorFrameA = 264;
	private static final short doorFrameB = doorFrameA + 17;
	private static final short doorFrameC = doorFrameB + 17;
	private static final short chestFrameA = 315;
	private static final short chestFrameB = chestFrameA + 30;
	private static final short chestFrameC = chestFrameB + 30;
	/**
	 * badgeSrcYAlt works out to 435.
	 */
	private static final int badgeSrcY = 426;
	private static final int badgeSrcYAlt = badgeSrcY + 9;
	private static final short crateSrcX = 462;
	/**
	 * Works out to 471. pickupFrameA is 462, and pickupFrameC is 462 + 9 = 471.
	 */
	private static final short pickupFrameB = crateSrcX + 9;
	private static final short pickupFrameA = crateSrcX;
	private static final short pickupFrameC = pickupFrameA + 9;

	private int menuRow = 0;

	static {
		tileSize = 0;
		tileSize = 16;
		// With tileSize at 16, this gives 64 + 8 = 72, and tileSpan gives 64.
		stepSize = 4 * tileSize + tileSize / 2;
		tileSpan = 4 * tileSize;
		mapCellCountConst = 5;
		// Works out to 1 + 8 + 5 = 14.
		activeCapacity = 1 + tileSize2 + mapCellCountConst;
	}

}
