/*
 * Runs a tile-map action role-playing game for MIDP phones as one large MIDlet class. Each frame,
 * update() gathers elapsed time into steps of at least 25 ms and dispatches on gameState, while
 * render() paints that state into a back buffer and copies it to the screen at the end. Every
 * change of screen goes through setState, which parks the game in state 1 so that runLoader and
 * processLoadingState can do one loading step per frame before switching to pendingState. Key
 * presses are mapped by mapKey and stored as a single pending action, which handleAction applies
 * on the next update. Maps, monsters and dialog come from packed resources read by loadMap, and
 * progress is written to the "DragonSword" record store by saveGame during each load. Most world
 * state is static and shared with Actor, ProjectilePool and DialogScreen.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Game state lives in fields rather than in separate objects. The player, monsters, map and story
 * counters are static and the constructor reassigns them, so only one game can be live at a time.
 */
public class DragonSword extends GameMIDlet implements GameState { // 龙之剑

	/**
	 * Filled by buildSineTable in the constructor with 512 entries. sine and cosine index it, so
	 * neither may be called before construction.
	 */
	private static int[] sineTable = null;
	/**
	 * Holds 91 entries that fall from 4096 at index 0 to 0 at index 90. sinTable below rises over
	 * the same range.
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
	public static short[] sinTable = { 0, 71, 142, 214, 285, 356, 428, 499,
			570, 640, 711, 781, 851, 921, 990, 1060, 1129, 1197, 1265, 1333,
			1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985, 2047,
			2109, 2170, 2230, 2290, 2349, 2407, 2465, 2521, 2577, 2632, 2687,
			2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227,
			3271, 3313, 3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649,
			3681, 3712, 3741, 3770, 3797, 3823, 3848, 3872, 3895, 3917, 3937,
			3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080,
			4086, 4090, 4093, 4095, 4096 };
	/**
	 * Holds one slot per Actor.imageIds entry. loadSpriteImage fills slots on demand, and every
	 * actor that uses the same image index shares the slot.
	 */
	private Image[] images = null;
	/**
	 * Loaded once at load step 5. drawShadow draws it under any living actor that is off the
	 * ground.
	 */
	private Image shadowImage = null;
	private Image largeItemsImage = null;
	private Image smallItemsImage = null;
	/**
	 * A strip of four equal frames, loaded together with iconSheet at load step 8. drawVanish
	 * draws it when a monster dies.
	 */
	private Image vanishImage = null;
	/**
	 * Sheet that holds projectile frames, badges, strike icons, the lasso head and the quest
	 * marker. Each user picks its frame by shifting the draw position left by a fixed source x
	 * inside a clip.
	 */
	private Image iconSheet = null;
	private Image backImage = null;
	/**
	 * Created in the constructor and installed as the soft key in onEnter. handleCommand turns a
	 * press of it into pendingAction 2.
	 */
	private Command menuCommand = null;
	/**
	 * 0 for no action, 1 or 2 for a deferred menu action. pauseGame and handleCommand set it, and
	 * prepareFrame carries it out and clears it.
	 */
	private int pendingAction = 0;
	/**
	 * Draw list rebuilt by buildDrawList. Slot 0 is the hero, then come the NPCs inside their
	 * story window, then every monster. sortSprites reorders the first activeSpriteCount entries
	 * by pixelY on each play tick.
	 */
	private static Actor[] sprites = null;
	private static int activeSpriteCount = 0;
	private static Random random = new Random();
	/**
	 * Current screen: 1 loading, 2 play, 3 status menu, 4, 6, 7 and 11 dialog boxes (6 and 7 also
	 * take purchase keys), 5 battle result, 8 battle fade, 9 ending text, 10 banner sequence, 12
	 * scrolling intro text.
	 */
	private static int gameState = 0;
	/**
	 * The state runLoader switches to once its steps finish. layoutPanel also reads it to size the
	 * panel for the screen being prepared.
	 */
	private static int pendingState = 0;
	/**
	 * The state that the last setState or onRoleAction left. returnToLastState goes back to it,
	 * and the shop branches rewrite it to 2 so that a refused purchase ends in play.
	 */
	private static int lastState = 0;
	/**
	 * Counts loading steps from 0 up to 17 while in state 1. After loading, update uses the values
	 * 18 and 19 to drop the time that piled up during loading and to reset timing before setting
	 * it back to 0.
	 */
	private int loadStep = 0;
	private boolean gameLoaded = false;
	/**
	 * Set once DialogScreen.tickScroll reports that the intro text has finished. Cleared whenever
	 * state 12 is entered.
	 */
	private boolean scrollDone = false;
	/**
	 * Milliseconds gathered since the last processed tick. update acts only once the total reaches
	 * 25, and clears it afterwards.
	 */
	private int accumulatedTime = 0;
	/**
	 * Counts down from 2000 after the last monster falls. At zero endBattle runs and the value
	 * becomes -1, which keeps the == 0 test in updateGame from arming it again until load step 3
	 * resets it.
	 */
	public static int victoryTimer = 0;
	public static int dialogTimer = 0;
	/**
	 * Milliseconds during which play-state input is ignored. delayInput sets it and updateGame
	 * counts it down, below zero if nothing resets it.
	 */
	public static int inputDelay = 0;
	/**
	 * Milliseconds left in the pickup lift. While it is positive, the carried item is drawn above
	 * the hero and no new pickup can start.
	 */
	public static int pickupTimer = 0;
	/**
	 * Skill charge. It grows by half the elapsed play time, the active skill can fire at 8000, and
	 * it is held at the floor 8000 * defense / 7 while no monster is alive. In state 9 the same
	 * field is a 0/1 flag that tells render the ending text may be painted.
	 */
	private int skillCharge = 0;
	/**
	 * Set to 300 by switchSkill and lowered by each tick's elapsed time. While it is above 0,
	 * drawHud brightens the charge circle.
	 */
	public static int brightness = 0;
	/**
	 * Battle fade clock in milliseconds. It climbs toward 700 before a battle and falls from 700
	 * after the arena loads. drawFadeOut clamps it to 0..700.
	 */
	private int fadeLevel = 0;
	/**
	 * Milliseconds of play time, advanced only in state 2. Animations take their frames from
	 * shifted copies of it.
	 */
	public static int animClock = 0;
	/**
	 * Text id for the next dialog, passed to ImageLoader.loadText by runLoader. It is saved as one
	 * byte and read back unsigned, so only values 0 to 255 round-trip.
	 */
	private int messageId = 0;
	/**
	 * Substitution arguments for messageId, or null for plain text.
	 */
	private String[] messageArgs = null;
	/**
	 * Map count used as the stage stride in flagIndex. allocateFlags sets it to 24 on every
	 * loadMap.
	 */
	private int mapCount = 0;
	/**
	 * The screen edge the hero left by: 0 left, 1 top, 2 bottom, 3 right. placeHero arrives on the
	 * opposite edge, and loadGame also restores it as the facing.
	 */
	private int exitSide = 0;
	/**
	 * How placeHero finds the arrival point: 0 means through the edge door recorded by
	 * checkEdgeExit, 1 means at the entrance whose id matches player.entranceId.
	 */
	private int arrivalMode = 0;

	/**
	 * Number of NPCs loadMap created for the current map, at most maxNpcs.
	 */
	public static int npcCount = 0;

	/**
	 * Sizes the monsters array, monsterRules, the spawn buffer in loadMap and the per-stage stride
	 * of defeatedFlags.
	 */
	public static final int maxMonsters = 8;
	/**
	 * Three bytes per field spawn slot, read from the map's monster records. They say whether
	 * beating the monster advances the story, whether that advance applies to mapSteps only, and
	 * whether the defeat holds for every later world.
	 */
	private byte[] monsterRules = null;
	/**
	 * One byte per (world, map, slot), laid out by flagIndex. A value of 1 keeps that field
	 * monster from spawning. allocateFlags creates it once, and it is saved and loaded with the
	 * game.
	 */
	private byte[] defeatedFlags = null;
	/**
	 * 0 on a field map, 1 inside a battle arena. Load step 9 uses it to choose between currentMap
	 * and arenaMap.
	 */
	public static int battleMode = 0;
	/**
	 * The map loaded before the current one. loadMap compares it with currentMap to advance
	 * bossIndex after a boss stage, then overwrites it.
	 */
	private int previousMap = 0;
	public static int currentMap = 0;
	/**
	 * Map id loaded for the arena, set by startBattle from arenaMaps.
	 */
	private int arenaMap = 0;
	/**
	 * The map tile shown at the top-left of the view ring buffer. drawScrolledMap updates it, and
	 * setTile uses it to decide whether a changed tile is on screen.
	 */
	private static int viewTileX = 0;
	private static int viewTileY = 0;
	/**
	 * Gold in hand. fillItemTabRows and drawHud display it, and the two shops spend it.
	 */
	public int gold = 0;
	/**
	 * Total experience. The next level needs expTable[heroLevel + 1].
	 */
	private int experience = 0;
	/**
	 * Defense taken from levelDefenseTable. It also sets the skillCharge floor of 8000 * defense /
	 * 7.
	 */
	public int defense = 0;
	/**
	 * Zero-based level. Every table indexed by it has 30 entries, so it can go no higher than 29.
	 */
	public int heroLevel = 0;
	/**
	 * Running total of monsters beaten in battle. It is saved and shown in the ending text.
	 */
	private int monstersDefeated = 0;
	/**
	 * Experience needed to reach each zero-based level. Entry 1 is 17, so a level-0 hero levels up
	 * after 17 points.
	 */
	private static final int[] expTable = { 0, 17, 46, 87, 140, 205, 282, 371,
			472, 585, 710, 847, 996, 1157, 1330, 1515, 1712, 1921, 2142, 2375,
			2620, 2877, 3146, 3427, 3720, 4025, 4342, 4671, 5012, 5365 };
	/**
	 * Attack per zero-based level, topping out at 10. The stats tab prints attack as value/10 for
	 * that reason.
	 */
	private static final int[] levelAttackTable = { 1, 2, 2, 3, 3, 4, 4, 4, 5,
			5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 10 };
	/**
	 * Defense per level, topping out at 7. This matches the /7 suffix in the stats tab and the
	 * divisor in the skillCharge floor.
	 */
	private static final int[] levelDefenseTable = { 1, 1, 2, 2, 2, 2, 3, 3, 3,
			3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 7, 7 };
	/**
	 * No message id appears in more than one of these four lists, so an id can match at most one of
	 * them.
	 */
	private final short[] heroLines = { 49, 51, 53, 67, 69, 71, 75, 97, 101,
			103, 105, 107 };
	private final short[] kind0Lines = { 54, 55, 61, 62, 77, 80, 83, 85, 88, 91,
			94, 99 };
	private final short[] kind4Lines = { 70, 72, 76, 86, 96, 98 };
	private final short[] kind5Lines = { 65, 100, 102, 104, 106, 108 };
	public static MidiMusicPlayer musicPlayer = null;
	private static int currentTrack = 0;
	private boolean musicOn = false;
	private boolean musicPending = false;
	private boolean levelUpSoundPlayed = false;
	public static boolean messageSoundPlayed = false;
	private static Image[] dialogBgs = new Image[2];
	private int panelWidth = 0;
	private int panelHeight = 0;
	private int panelX = 0;
	private int panelY = 0;
	private boolean redraw = false;
	private final int hudLeft;
	private final int hudTop;
	private final int hudBottom;
	private int currentBoxX = 0;
	private int nextBoxX = 0;
	private int nextBoxY = 0;
	private int currentBoxY = 0;
	private int nextBoxHomeX = 0;
	private int nextBoxHomeY = 0;
	private int currentBoxHomeX = 0;
	private int currentBoxHomeY = 0;
	private int shownNextBoxY = 0;
	private int shownCurrentBoxY = 0;
	private boolean switchPressed = false;
	private boolean boxesSettled = false;
	private boolean boxTimerArmed = false;
	private boolean boxesSliding = false;
	private int boxShownTime = 0;
	private int scrollCount = 0;
	private int listEnd = 0;
	private boolean atListEnd = false;
	private int resultStep = 0;
	private static Image[] hudImages = new Image[10];
	private int tabCount = 0;
	private int tabSpacing = 0;
	private int contentWidth = 0;
	private int rowsPerPage = 0;
	private int statRowCount = 0;
	private int itemRowCount = 0;
	private int tick = 0;
	private String[][] menuRows = null;
	private String[] tabTitles = { "状态", "道具", "技能", "地图" };
	private String[][] skillPages = null;
	private int currentSlot = 0;
	private boolean skillTextStale = false;
	private boolean skillFocused = false;
	private int pageIndex = 0;
	private int skillLineCount = 0;
	private int lineCount = 0;
	private boolean atLastPage = false;
	private String[] itemTabLabels = null;
	private String[] itemTabValues = null;
	private String[] itemTabSuffixes = null;
	private String[] statLabels = null;
	private String[] statSuffixes = null;
	private String[] statValues = null;
	private int selectedTab = 0;
	private Font font = null;
	private Font boldFont = null;
	private int lineHeight = 0;
	private int boldLineHeight = 0;
	private int savedX = 0;
	private int savedY = 0;
	private int savedFacing = 0;
	private boolean returningFromBattle = false;
	private int battleSlot = 0;
	public static int monsterCount = 0;
	public static int aliveMonsters = 0;
	private int battleMonsterX = 0;
	private int battleMonsterY = 0;
	private int battleExp = 0;
	private int battleGold = 0;
	private int[] arenaSpawns = null;
	/**
	 * Holds 11 rows of 12 bytes each. That row count matches the 11 entries of arenaMaps.
	 */
	private static byte[][] arenaLayouts = { { 8, 7, 5, 4, 11, 4, 8, 4, 5, 9,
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
	private static final byte[] arenaMaps = { 34, 24, 25, 26, 27, 28, 29, 30,
			31, 32, 33 };
	private int arenaIndex = 0;
	private static final byte[] arenaByMap = { 0, 0, 2, 0, 2, 7, 3, 8, 0, 9, 0,
			1, 7, 8, 8, 5, 10, 4, 6, 3, 7, 8, 8, 7 };
	private byte[][] battleGroups = { { 7, 1, 0, 3 },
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
	private static final byte[] bossStages = { 21, 5, 0, 0, 22, 14, 0, 0, 27,
			13, 0, 0, 23, 9, 0, 0, 24, 6, 0, 0, 25, 15, 0, 0, 26, 11, 0, 0, 27,
			13, 0, 0, 27, 13, 0, 0 };
	private final int[] bossHitPoints = { 80, 50, 65536, 180, 250,
			300, 400, 50, 50 };
	private static int bossIndex = 0;
	private int attackType = 0;
	private byte[] weaponIds = { 4, 5, 6 };
	private short[] skillTextIds = { 52, 64, 87 };
	public static String[] skillNames = { "泰坦地震波", "潘多拉绳索", "爆火阵" };
	public static int pendingLevel = -1;
	private static int turnCounter = 0;
	private static Image[] effectImages = new Image[2];
	public static int delayTicks = 0;
	private boolean fireEnabled = false;
	private int shotsFired = 0;
	public static int shotTotal = 0;
	private long lastFireTime = 0L;
	private int shakeTimer = 0;
	public static int waitTimer = 0;
	public static int waitCount = 0;
	public static int reflectActive = 0;
	public static int reflectHits = 0;
	public static int coinsLeft = 0;
	private int roleId = 0;
	private int quakeX = 0;
	private int quakeY = 0;
	private int quakeTimer = 0;
	private int shakeSign = 0;
	public static int lassoX = 0;
	public static int lassoY = 0;
	private static int lassoSpeedX = 0;
	private static int lassoSpeedY = 0;
	private boolean lassoOutbound = false;
	public static int lassoTarget = -1;
	public static int[] unlockFlags = null;
	private int fadeAlpha = 0;
	private int fadeDirection = 0;
	private static final byte[] worldTable = { 3, 0, 19, 19, 18, 7, 9, 19, 29, 0,
			19, 19, 32, 0, 19, 19, 38, 0, 19, 19, 41, 23, 11, 19, 127, 127,
			127, 127 };
	/**
	 * Comes out as 28 / 4 = 7. Integer division drops any partial row, so new entries must be
	 * added in groups of four. It must stay declared after worldTable, because a simple-name
	 * forward reference in an initializer does not compile.
	 */
	private static final int worldCount = worldTable.length / 4;
	private static int currentWorld = 0;
	public static final int[] bossIds = { 20, 21, 16, 17, 18, 19, 22, 22 };
	private int transitionStep = 0;
	private boolean shortPanel = false;
	private boolean skipSplash = false;
	private Image splashLogo = null;
	private Image titleImage = null;
	private int splashDeadline = 0;
	private int splashPhase = 0;
	private boolean actionPending = false;
	private int keyAction = 0;
	private int releasedAction = 0;
	private boolean acceptingKeys = false;
	private boolean keyUp = false;
	private int keysDown = 0;
	public static Actor player = null;
	public static Image heroImage = null;
	private int doorOffsetX = 0;
	private int doorOffsetY = 0;
	private boolean heroDied = false;
	private boolean redrawWorld = false;
	private boolean placeOnArrival = false;
	public static Actor[] npcs = null;
	private boolean endingReached = false;
	private int nearbyNpc = 0;
	public static Image portraitImage = null;
	public static int portrait = -1;
	public static byte[][] npcSchedules = null;
	private byte[][] dialogData = null;
	private static int markerX = 0;
	private static int markerY = 0;
	private static int markerNpc = 0;
	private int questMessage = 0;
	public static Actor[] monsters = null;
	private byte[] monstersData = null;
	private static byte glyphCount = 16;
	public static int tileSize;
	private static byte atlasRows = 13;
	private Image[] glyphImages = null;
	private byte[] glyphHeights = null;
	private byte[] glyphSpans = null;
	private int mapGlyphCount = 0;
	private byte[] atlasGlyphs = null;
	private static Image viewBackground = null;
	private static Graphics viewGraphics = null;
	private static int viewTilesWide = 0;
	private static int viewTilesHigh = 0;
	public static byte[] tileCodes = null;
	private static Image tileAtlas = null;
	public static byte[] mapTiles = null;
	public static int mapCols = 0;
	public static int mapRows = 0;
	/**
	 * Has 16 entries running from 1 to 17 with 11 absent. glyphBits also has 16 entries, so the
	 * two tables line up by position.
	 */
	private static final byte[] glyphCodes = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,
			12, 13, 14, 15, 16, 17 };
	private static final int[] glyphBits = { 0, 455, 4095, 36376, 15, 260323,
			4095, 56, 1073733632, 1990655, 262143, 14646783, 262143, 16777206,
			0, 63 };
	private Image backBuffer = null;
	private int[] pixelBuffer = null;
	private boolean screenTinted = false;
	private static int screenWidth2 = 0;
	private static int screenHeight2 = 0;
	private byte[] mapScripts = null;
	private static boolean scriptPending = false;
	private int scriptDelay = 0;
	public static byte[] triggerData = null;
	private static byte[] gateData = null;
	private static byte[][] gateTiles = null;
	private static int gateCount = 0;
	public static byte[] entityData = null;
	public static int entityCount = 0;
	public static byte[] entityVisible = null;
	private byte[] doorData = null;
	private int doorCount = 0;
	public static byte[] entranceData = null;
	public static int entranceCount = 0;
	private static final int[] itemRemovals = { 20, 550 };
	public static int storyStep = 0;
	public static byte[] mapSteps = null;
	private static short[] itemIcons = null;
	private static byte[] itemAmounts = null;
	private byte[] visitedCells = null;
	private byte[] cellColumns = null;
	private byte[] cellRows = null;
	private int currentCell = 0;
	/**
	 * -1 fills many slots, so a value read from here must be tested for a negative before it is
	 * used as an index. The table has 24 entries, the same as arenaByMap.
	 */
	private static final byte[] mapCells = { 34, 44, 24, 45, 33, -1, 64, -1,
			55, 46, 54, 14, -1, -1, -1, 32, -1, -1, -1, -1, -1, -1, -1, -1 };
	private static final byte[] stepCells = { 4, 4, 0, 0, 0, 3, 3, 3, 3, 3,
			3, 0, 0, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 9, 0, 6, 6,
			0, 0, 0, 0, 15, 15, 0, 11, 11, 0, 0, 0, 0, 0, 8, 8, 8, 8 };
	private static final int villageStartX;
	private static final int villageStartY;
	private static final int maxNpcs;
	private static final int activeCapacity;
	/**
	 * Each offset in a chain builds on the one before it, so changing a base moves every later
	 * frame. This gives 0, 22, 44, 70 here; 96, 129, 162 for the badges; 195, 218, 241 for round shots;
	 * 264, 281, 298 for tall shots; and 315, 345, 375 for large shots.
	 */
	private static final short largeIconSrcX = 0;
	private static final short largeIconLowSrcX = largeIconSrcX + 22;
	private static final short smallIconSrcX = largeIconLowSrcX + 22;
	private static final short smallIconLowSrcX = smallIconSrcX + 26;
	private static final short levelBadgeSrcX = 96;
	private static final short badgeMidSrcX = levelBadgeSrcX + 33;
	private static final short badgeHighSrcX = badgeMidSrcX + 33;
	private static final short roundShotFrameA = 195;
	private static final short roundShotFrameB = roundShotFrameA + 23;
	private static final short roundShotFrameC = roundShotFrameB + 23;
	private static final short tallShotFrameA = 264;
	private static final short tallShotFrameB = tallShotFrameA + 17;
	private static final short tallShotFrameC = tallShotFrameB + 17;
	private static final short largeShotFrameA = 315;
	private static final short largeShotFrameB = largeShotFrameA + 30;
	private static final short largeShotFrameC = largeShotFrameB + 30;
	/**
	 * AIM_FRAME_V works out to 435.
	 */
	private static final int AIM_FRAME_H = 426;
	private static final int AIM_FRAME_V = AIM_FRAME_H + 9;
	private static final short smallShotSrcX = 462;
	/**
	 * Works out to 471. smallShotFrameA is 462, and smallShotFrameC is 462 + 9 = 471.
	 */
	private static final short smallShotFrameB = smallShotSrcX + 9;
	private static final short smallShotFrameA = smallShotSrcX;
	private static final short smallShotFrameC = smallShotFrameA + 9;

	private int heroInset = 0;

	static {
		tileSize = 0;
		tileSize = 16;
		// With tileSize at 16, this gives 64 + 8 = 72, and villageStartY gives 64.
		villageStartX = 4 * tileSize + tileSize / 2;
		villageStartY = 4 * tileSize;
		maxNpcs = 5;
		activeCapacity = 1 + maxMonsters + maxNpcs;
	}

    
    public DragonSword() {
        this.images = null;
        this.shadowImage = null;
        this.largeItemsImage = null;
        this.smallItemsImage = null;
        this.vanishImage = null;
        this.iconSheet = null;
        this.backImage = null;
        this.menuCommand = null;
        this.pendingAction = 0;
        this.loadStep = 0;
        this.gameLoaded = false;
        this.scrollDone = false;
        this.accumulatedTime = 0;
        this.skillCharge = 0;
        this.brightness = 0;
        this.fadeLevel = 0;
        this.messageId = 0;
        this.messageArgs = null;
        this.mapCount = 0;
        this.exitSide = 0;
        this.arrivalMode = 0;
        this.monsterRules = null;
        this.defeatedFlags = null;
        this.previousMap = 0;
        this.arenaMap = 0;
        this.gold = 0;
        this.experience = 0;
        this.defense = 0;
        this.heroLevel = 0;
        this.monstersDefeated = 0;
        this.musicOn = false;
        this.musicPending = false;
        this.levelUpSoundPlayed = false;
        this.panelWidth = 0;
        this.panelHeight = 0;
        this.panelX = 0;
        this.panelY = 0;
        this.redraw = false;
        this.nextBoxX = 0;
        this.nextBoxY = 0;
        this.currentBoxX = 0;
        this.currentBoxY = 0;
        this.nextBoxHomeX = 0;
        this.nextBoxHomeY = 0;
        this.currentBoxHomeX = 0;
        this.currentBoxHomeY = 0;
        this.shownNextBoxY = 0;
        this.shownCurrentBoxY = 0;
        this.switchPressed = false;
        this.boxesSettled = true;
        this.boxTimerArmed = true;
        this.boxesSliding = false;
        this.boxShownTime = 0;
        this.scrollCount = 0;
        this.listEnd = 0;
        this.atListEnd = false;
        this.resultStep = 0;
        this.tabCount = 4;
        this.tabSpacing = 28;
        this.contentWidth = 0;
        this.itemRowCount = 0;
        this.rowsPerPage = 0;
        this.statRowCount = 0;
        this.tick = 0;
        this.menuRows = null;
        this.skillPages = null;
        this.currentSlot = -1;
        this.skillTextStale = false;
        this.skillFocused = false;
        this.pageIndex = 0;
        this.skillLineCount = 0;
        this.lineCount = 0;
        this.atLastPage = false;
        this.itemTabLabels = null;
        this.itemTabValues = null;
        this.itemTabSuffixes = null;
        this.statLabels = null;
        this.statSuffixes = null;
        this.statValues = null;
        this.selectedTab = 0;
        this.font = null;
        this.boldFont = null;
        this.savedX = 0;
        this.savedY = 0;
        this.savedFacing = 0;
        this.returningFromBattle = false;
        this.battleSlot = 0;
        this.battleMonsterX = 0;
        this.battleMonsterY = 0;
        this.battleExp = 0;
        this.battleGold = 0;
        this.arenaSpawns = null;
        this.arenaIndex = 0;
        this.attackType = 0;
        this.fireEnabled = false;
        this.shotsFired = 0;
        this.lastFireTime = 0L;
        this.shakeTimer = 0;
        this.quakeX = 0;
        this.quakeY = 0;
        this.quakeTimer = 0;
        this.shakeSign = 1;
        this.lassoOutbound = false;
        this.fadeAlpha = 0;
        this.fadeDirection = 0;
        this.transitionStep = 0;
        this.shortPanel = false;
        this.skipSplash = false;
        this.splashLogo = null;
        this.titleImage = null;
        this.splashDeadline = 0;
        this.splashPhase = 0;
        this.actionPending = false;
        this.keyAction = 0;
        this.releasedAction = 0;
        this.acceptingKeys = false;
        this.keyUp = false;
        this.keysDown = 0;
        this.doorOffsetX = 0;
        this.doorOffsetY = 0;
        this.heroDied = false;
        this.redrawWorld = false;
        this.placeOnArrival = false;
        this.nearbyNpc = -1;
        this.dialogData = null;
        this.questMessage = 0;
        this.monstersData = null;
        this.glyphImages = null;
        this.glyphHeights = null;
        this.glyphSpans = null;
        this.mapGlyphCount = 0;
        this.atlasGlyphs = null;
        this.backBuffer = null;
        this.pixelBuffer = null;
        this.screenTinted = false;
        this.mapScripts = null;
        this.scriptDelay = 0;
        this.doorData = null;
        this.doorCount = 0;
        this.visitedCells = null;
        this.cellColumns = null;
        this.cellRows = null;
        this.currentCell = 4;
        this.heroInset = 30;
        this.splashPhase = -1;
        this.splashDeadline = -1;
        this.skipSplash = false;
        this.splashLogo = null;
        this.titleImage = null;
        this.images = null;
        this.largeItemsImage = null;
        this.smallItemsImage = null;
        this.defeatedFlags = null;
        this.monsterRules = null;
        this.pendingAction = 0;
        this.mapScripts = null;
        // Both offsets are -1000 << 16 until loadGame reads them from a save with arrivalMode 0.
        this.doorOffsetX = -65536000;
        this.doorOffsetY = -65536000;
        this.menuCommand = new Command("", Command.BACK, 1);
        this.backImage = ImageLoader.loadImage(19);
        // tileCodes has a fixed size of 256 entries, which bounds what buildTileCodes can write.
        DragonSword.tileCodes = new byte[256];
        this.doorData = new byte[20];
        DragonSword.entranceData = new byte[30];
        DragonSword.gateData = new byte[49];
        DragonSword.npcs = new Actor[DragonSword.maxNpcs];
        DragonSword.entityData = new byte[36];
        DragonSword.sprites = new Actor[DragonSword.activeCapacity];
        DragonSword.monsters = new Actor[DragonSword.maxMonsters];
        this.monsterRules = new byte[DragonSword.maxMonsters * 3];
        this.images = new Image[Actor.imageIds.length];
        this.glyphHeights = new byte[DragonSword.glyphCount];
        this.glyphSpans = new byte[DragonSword.glyphCount];
        this.glyphImages = new Image[DragonSword.glyphCount];
        this.atlasGlyphs = new byte[DragonSword.atlasRows];
        for (int index = 0; index < this.atlasGlyphs.length; ++index) {
            this.atlasGlyphs[index] = 127;
        }
        buildSineTable();
        DragonSword.unlockFlags = new int[8];
        DragonSword.itemIcons = new short[4];
        DragonSword.itemAmounts = new byte[4];
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        final int height = this.font.getHeight();
        this.boldLineHeight = this.boldFont.getHeight();
        this.lineHeight = height;
        if (this.boldLineHeight > height) {
            this.lineHeight = this.boldLineHeight;
        }
        this.gameLoaded = false;
        SettingsStore.setSetting(8, 1);
        if (!this.hasSavedGame()) {
            try {
                SettingsStore.setOption(15, 1);
            }
            catch (Exception ex) {
                System.out.println("DragonSword delete 'continue game' error:" + ex);
            }
            SettingsStore.setSetting(8, 0);
        }
        DragonSword.musicPlayer = super.midiPlayer;
        for (int index = 49; index <= 53; ++index) {
            super.midiPlayer.onPlayerEnd(index);
        }
        this.arenaSpawns = new int[6];
        DragonSword.screenWidth2 = GameMIDlet.screenWidth;
        DragonSword.screenHeight2 = GameMIDlet.screenHeight;
        if (this.backBuffer == null) {
            this.backBuffer = Image.createImage(DragonSword.screenWidth2, DragonSword.screenHeight2);
        }
        this.pixelBuffer = new int[DragonSword.screenWidth2 * DragonSword.screenHeight2];
        final int length = DragonSword.mapCells.length;
        this.cellColumns = new byte[length];
        this.cellRows = new byte[length];
        this.visitedCells = new byte[length];
        // cada valor não negativo guarda linha (dezenas) e coluna (unidades)
        for (int index = 0; index < length; ++index) {
            if (DragonSword.mapCells[index] >= 0) {
                final int value = DragonSword.mapCells[index] & 0xFF;
                this.cellRows[index] = (byte)(value / 10);
                this.cellColumns[index] = (byte)(value - this.cellRows[index] * 10);
            }
        }
        this.monstersData = ImageLoader.loadBytes("monsters");
        this.dialogData = ImageLoader.loadTable("dialog.g");
        // Screen size shifted right by 5 gives width/32 and height/32. For example, 240x320 gives
        // 7 and 10, so hudBottom is 320-10 = 310 and nextBoxHomeY is 286.
        this.hudLeft = DragonSword.screenWidth2 >> 5;
        this.hudTop = DragonSword.screenHeight2 >> 5;
        this.hudBottom = DragonSword.screenHeight2 - (DragonSword.screenHeight2 >> 5);
        this.nextBoxHomeX = this.hudLeft;
        this.nextBoxHomeY = this.hudBottom - 24;
        this.currentBoxHomeX = this.hudLeft + 8;
        this.currentBoxHomeY = DragonSword.screenHeight2 - 24;
        this.nextBoxX = this.nextBoxHomeX;
        this.nextBoxY = this.nextBoxHomeY;
        this.currentBoxX = this.currentBoxHomeX;
        this.currentBoxY = this.currentBoxHomeY;
    }
    
    public void layoutPanel() {
        this.scrollCount = 0;
        this.panelWidth = 9 * DragonSword.screenWidth2 / 10;
        this.panelHeight = 3 * this.font.getHeight() + 12 + 12 + 12;
        // shortPanel is consumed here, so the two-line height applies to this layout only.
        if (this.shortPanel) {
            this.panelHeight = 2 * this.font.getHeight() + 12 + 12 + 12;
            this.shortPanel = false;
        }
        else if (DragonSword.pendingState == 3) {
            this.panelHeight = 76 * DragonSword.screenHeight2 >> 7;
        }
        else if ((DragonSword.pendingState == 4 || DragonSword.pendingState == 6 || DragonSword.pendingState == 7) && DragonSword.portrait != -1 && DragonSword.portrait < 6) {
            this.panelHeight = 48 * DragonSword.screenHeight2 >> 7;
        }
        this.panelX = DragonSword.screenWidth2 - this.panelWidth >> 1;
        this.panelY = DragonSword.screenHeight2 - this.panelHeight - (DragonSword.screenHeight2 >> 3);
        this.redraw = true;
    }
    
    private void reloadMap() {
        this.placeOnArrival = false;
        DragonSword.battleMode = 0;
        this.returningFromBattle = false;
        this.transitionStep = 0;
        this.setState(2);
    }
    
    private void newGame() {
        DragonSword.currentMap = 5;
        this.previousMap = 5;
        this.currentCell = 4;
        DragonSword.storyStep = 0;
        DragonSword.currentWorld = 0;
        DragonSword.bossIndex = 0;
        DragonSword.player.setPixelPosition(DragonSword.villageStartX, DragonSword.villageStartY);
        this.savedX = DragonSword.villageStartX;
        this.savedY = DragonSword.villageStartY;
        this.monstersDefeated = 0;
        DragonSword.lassoX = -1;
        DragonSword.lassoY = -1;
        DragonSword.lassoTarget = -1;
        this.gold = 0;
        this.experience = 0;
        this.heroLevel = -1;
        this.levelUp();
        this.attackType = 0;
        DragonSword.player.facing = 2;
        DragonSword.player.clearPathCells();
        this.defeatedFlags = null;
        DragonSword.mapSteps = null;
        DragonSword.entityVisible = null;
        DragonSword.inputDelay = 0;
        for (int length = this.visitedCells.length, index = 0; index < length; ++index) {
            this.visitedCells[index] = 0;
        }
        for (int index = 0; index < 8; ++index) {
            DragonSword.unlockFlags[index] = 0;
        }
        DragonSword.unlockFlags[0] = 1;
        for (int index = 0; index < 4; ++index) {
            DragonSword.itemIcons[index] = -1;
            DragonSword.itemAmounts[index] = 0;
        }
        this.fadeAlpha = 0;
        this.fadeDirection = 0;
        DragonSword.player.cooldown = 0;
        DragonSword.pickupTimer = 0;
        this.musicOn = false;
    }
    
    /**
     * Sorts the first activeSpriteCount sprites by ascending pixelY. Each pass leaves the largest
     * pixelY of slots 0..i at slot i. Every slot in that range must be non-null, and sprites with
     * equal pixelY may change order.
     */
    private void sortSprites() {
        for (int i = DragonSword.activeSpriteCount - 1; i >= 0; --i) {
            for (int j = 0; j < i; ++j) {
                if (DragonSword.sprites[j].pixelY > DragonSword.sprites[i].pixelY) {
                    final Actor swap = DragonSword.sprites[j];
                    DragonSword.sprites[j] = DragonSword.sprites[i];
                    DragonSword.sprites[i] = swap;
                }
            }
        }
    }
    
    // expande os bits de cada glifo para um byte por bit em tileCodes
    private void buildTileCodes() {
        // tileCodes holds 256 entries, so the spans of all rows must add up to at most 256.
        int bitIndex = 0;
        int glyphOffset = 0;
        for (int row = 0; row < this.mapGlyphCount; ++row) {
            final byte glyphId = this.atlasGlyphs[glyphOffset];
            final int bits = glyphBits[glyphId];
            for (int bit = 0; bit < this.glyphSpans[glyphId]; ++bit) {
                DragonSword.tileCodes[bitIndex] = (byte)((bits & 1 << bit) >> bit);
                ++bitIndex;
            }
            glyphOffset += this.glyphHeights[glyphId];
        }
    }
    
    private void renderTiles() {
        if (DragonSword.viewBackground == null) {
            ImageLoader.release();
            DragonSword.viewTilesWide = DragonSword.screenWidth2 / DragonSword.tileSize + 1;
            if (DragonSword.screenWidth2 % DragonSword.tileSize != 0) {
                ++DragonSword.viewTilesWide;
            }
            DragonSword.viewTilesHigh = DragonSword.screenHeight2 / DragonSword.tileSize + 1;
            if (DragonSword.screenHeight2 % DragonSword.tileSize != 0) {
                ++DragonSword.viewTilesHigh;
            }
            DragonSword.viewBackground = Image.createImage(DragonSword.viewTilesWide * DragonSword.tileSize, DragonSword.viewTilesHigh * DragonSword.tileSize);
            DragonSword.viewGraphics = DragonSword.viewBackground.getGraphics();
        }
        int index = 0;
        for (int row = 0; row < DragonSword.mapRows; ++row) {
            for (int col = 0; col < mapCols; ++col) {
                this.setTile(col, row, mapTiles[index++]);
            }
        }
    }
    
    // tabela de seno em ponto fixo: 512 passos por volta, amplitude 32768
    private void buildSineTable() {
        int value = 0;
        int velocity = 32768;
        DragonSword.sineTable = new int[512];
        for (int i = 0; i < 512; ++i) {
            DragonSword.sineTable[i] = value;
            velocity -= (value * 402 >> 15);
            value += (velocity * 402 >> 15);
        }
    }
    
    public static int sine(final int angle) {
        return DragonSword.sineTable[angle & 0x1FF];
    }
    
    public static int cosine(final int angle) {
        // Reads the sine table a quarter turn (128 of 512 steps) later.
        return sine(angle + 128);
    }
    
    protected void releaseResources() {
        this.releaseSprites();
    }
    
    protected void pauseGame() {
        this.pendingAction = 2;
    }
    
    private boolean hasSavedGame() {
        SettingsStore.closeStores();
        if (SettingsStore.openReader("DragonSword", 1) == null) {
            return false;
        }
        SettingsStore.closeStores();
        return true;
    }
    
    private void loadGame() {
        if (this.hasSavedGame()) {
            SettingsStore.closeStores();
            try {
                final DataInputStream stream = SettingsStore.openReader("DragonSword", 1);
                DragonSword.currentMap = stream.read();
                this.previousMap = DragonSword.currentMap;
                this.currentCell = stream.read();
                DragonSword.currentWorld = stream.read();
                DragonSword.storyStep = stream.read();
                this.monstersDefeated = stream.readInt();
                this.attackType = stream.readByte();
                this.gold = stream.readInt();
                this.experience = stream.readInt();
                this.heroLevel = stream.read();
                this.defense = stream.read();
                DragonSword.player.attack = stream.read();
                DragonSword.player.health = stream.read();
                DragonSword.player.maxHealth = stream.read();
                DragonSword.player.pathIndex = stream.readByte();
                for (int index = 0; index < 3; ++index) {
                    DragonSword.player.pathCells[index] = stream.readByte();
                }
                int pos = 0;
                for (int length = this.visitedCells.length, index2 = 0; index2 < length; ++index2) {
                    this.visitedCells[index2] = stream.readByte();
                }
                for (int index = 0; index < 8; ++index) {
                    DragonSword.unlockFlags[index] = stream.read();
                }
                for (int index = 0; index < 4; ++index) {
                    DragonSword.itemIcons[index] = stream.readShort();
                    DragonSword.itemAmounts[index] = stream.readByte();
                }
                DragonSword.bossIndex = stream.readByte();
                this.questMessage = stream.read();
                this.messageId = stream.read();
                final int flagCount = stream.readInt();
                this.defeatedFlags = new byte[flagCount];
                for (int index = 0; index < flagCount; ++index) {
                    this.defeatedFlags[index] = stream.readByte();
                }
                final int entityCount = stream.readInt();
                DragonSword.entityVisible = new byte[entityCount];
                for (int index = 0; index < entityCount; ++index) {
                    DragonSword.entityVisible[index] = stream.readByte();
                }
                final int eventCount = stream.read();
                DragonSword.mapSteps = new byte[eventCount];
                for (int index = 0; index < eventCount; ++index) {
                    DragonSword.mapSteps[index] = stream.readByte();
                }
                // The trailing fields are read only when currentMap is not 5, and exit side and
                // offsets only when arrivalMode is 0. saveGame always writes them, but they sit at
                // the end of the record.
                if (DragonSword.currentMap == 5) {
                    this.placeOnArrival = false;
                    DragonSword.player.setPixelPosition(DragonSword.villageStartX, DragonSword.villageStartY);
                    DragonSword.player.facing = 2;
                }
                else {
                    this.placeOnArrival = true;
                    this.arrivalMode = stream.read();
                    DragonSword.player.entranceId = stream.read();
                    if (this.arrivalMode == 0) {
                        this.exitSide = stream.read();
                        this.doorOffsetX = stream.readInt();
                        this.doorOffsetY = stream.readInt();
                        DragonSword.player.facing = this.exitSide;
                    }
                }
                SettingsStore.closeStores();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * writeByte keeps only the low 8 bits of each value. The defeatedFlags, entityVisible and mapSteps
     * arrays must be non-null here, since their lengths are written.
     */
    private void saveGame() {
        SettingsStore.closeStores();
        final DataOutputStream stream = SettingsStore.openWriter("DragonSword", 1);
        try {
            stream.writeByte(DragonSword.currentMap);
            stream.writeByte(this.currentCell);
            stream.writeByte(DragonSword.currentWorld);
            stream.writeByte(DragonSword.storyStep);
            stream.writeInt(this.monstersDefeated);
            stream.writeByte(this.attackType);
            stream.writeInt(this.gold);
            stream.writeInt(this.experience);
            stream.writeByte(this.heroLevel);
            stream.writeByte(this.defense);
            stream.writeByte(DragonSword.player.attack);
            if (this.heroDied) {
                stream.writeByte(DragonSword.player.maxHealth >> 1);
            }
            else {
                stream.writeByte(DragonSword.player.health);
            }
            stream.writeByte(DragonSword.player.maxHealth);
            stream.writeByte(DragonSword.player.pathIndex);
            for (int index = 0; index < 3; ++index) {
                stream.writeByte(DragonSword.player.pathCells[index]);
            }
            int pos = 0;
            for (int length = this.visitedCells.length, index2 = 0; index2 < length; ++index2) {
                stream.writeByte(this.visitedCells[index2]);
            }
            for (int index = 0; index < 8; ++index) {
                stream.writeByte(DragonSword.unlockFlags[index]);
            }
            for (int index = 0; index < 4; ++index) {
                stream.writeShort(DragonSword.itemIcons[index]);
                stream.writeByte(DragonSword.itemAmounts[index]);
            }
            stream.writeByte(DragonSword.bossIndex);
            stream.writeByte(this.questMessage);
            stream.writeByte(this.messageId);
            final int flagCount = this.defeatedFlags.length;
            stream.writeInt(flagCount);
            for (int index = 0; index < flagCount; ++index) {
                stream.writeByte(this.defeatedFlags[index]);
            }
            final int entityCount = DragonSword.entityVisible.length;
            stream.writeInt(entityCount);
            for (int index = 0; index < entityCount; ++index) {
                stream.writeByte(DragonSword.entityVisible[index]);
            }
            final int eventCount = DragonSword.mapSteps.length;
            stream.writeByte(eventCount);
            for (int index = 0; index < eventCount; ++index) {
                stream.writeByte(DragonSword.mapSteps[index]);
            }
            stream.writeByte(this.arrivalMode);
            stream.writeByte(DragonSword.player.entranceId);
            stream.writeByte(this.exitSide);
            stream.writeInt(this.doorOffsetX);
            stream.writeInt(this.doorOffsetY);
        }
        catch (Exception ex) {}
        SettingsStore.closeStores();
    }
    
    private void deleteSavedGame() {
        try {
            if (this.hasSavedGame()) {
                RecordStore.deleteRecordStore("DragonSword");
            }
        }
        catch (Exception ex) {
            System.out.println("deletaGameRecord error:" + ex);
        }
    }
    
    public void update(int elapsed, final int extra) {
        if (DragonSword.gameState == 1) {
            try {
                this.runLoader();
            }
            catch (Exception ex) {
                System.out.println("loadResource error:" + ex);
            }
            System.gc();
            Thread.yield();
            return;
        }
        if (elapsed > 150) {
            elapsed = 150;
        }
        this.accumulatedTime += elapsed;
        // At loadStep 18 the accumulated time is dropped once. At 19 the timing is reset and the
        // loadStep goes back to 0.
        if (this.loadStep == 18) {
            this.accumulatedTime = 0;
            ++this.loadStep;
        }
        else if (this.loadStep == 19) {
            this.loadStep = 0;
            this.resetTiming();
            this.accumulatedTime = 0;
        }
        if (this.accumulatedTime >= 25) {
            this.brightness -= this.accumulatedTime;
            if (this.actionPending) {
                try {
                    this.handleAction();
                }
                catch (Exception ex2) {
                    System.out.println("acceptKeyAction:" + ex2);
                }
            }
            // This is a one-shot flag. It picks screen 52 or 49 from battleMode and then
            // clears itself.
            if (this.musicPending) {
                if (DragonSword.battleMode == 1) {
                    this.playTrack(52);
                }
                else {
                    this.playTrack(49);
                }
                this.musicPending = false;
            }
            if (DragonSword.gameState == 12) {
                if (!this.scrollDone && DialogScreen.tickScroll(this.accumulatedTime)) {
                    this.scrollDone = true;
                }
                this.redraw = true;
                this.redrawWorld = false;
            }
            else if (DragonSword.gameState == 10) {
                DialogScreen.slideX(this.accumulatedTime);
                DragonSword.coinsLeft -= this.accumulatedTime;
                if (DragonSword.coinsLeft < 0) {
                    this.onRoleAction(getRole(roleId));
                }
            }
            else if (DragonSword.gameState == 2) {
                try {
                    this.updateGame(this.accumulatedTime);
                }
                catch (Exception ex3) {
                    System.out.println("gameEngine():" + ex3);
                }
                DragonSword.animClock += this.accumulatedTime;
            }
            else if (DragonSword.gameState == 9) {
                if (this.skillCharge == 0) {
                    // fadeAlpha grows by elapsed ms. At 2040 it is reset with fadeDirection, and
                    // skillCharge becomes 1, so this branch stops until skillCharge is cleared.
                    this.fadeAlpha += this.accumulatedTime;
                    this.redrawWorld = true;
                    if (this.fadeAlpha >= 2040) {
                        this.redraw = true;
                        this.redrawWorld = false;
                        this.fadeAlpha = 0;
                        this.fadeDirection = 0;
                        this.skillCharge = 1;
                    }
                }
            }
            else if (DragonSword.gameState == 8) {
                if (DragonSword.battleMode == 0) {
                    // The fade runs up or down depending on battleMode.
                    this.fadeLevel += this.accumulatedTime;
                }
                else {
                    this.fadeLevel -= this.accumulatedTime;
                }
                this.redrawWorld = true;
            }
            if (this.keyUp) {
                this.handleKeyUp();
                if (this.switchPressed && DragonSword.gameState != 12) {
                    this.switchPressed = false;
                    this.boxesSettled = false;
                    if (this.boxTimerArmed && this.boxShownTime > 3000) {
                        this.boxTimerArmed = false;
                        if (this.shownNextBoxY != 0 && this.currentBoxHomeY != 0) {
                            this.nextBoxHomeY = this.shownNextBoxY;
                            this.currentBoxHomeY = this.shownCurrentBoxY;
                            this.boxesSliding = true;
                        }
                    }
                }
            }
            if (DragonSword.gameState == 2) {
                try {
                    if (DragonSword.battleMode == 0) {
                        if (this.boxTimerArmed && this.boxShownTime <= 3000 && !this.switchPressed) {
                            this.boxShownTime += this.accumulatedTime;
                            // When the intro timer first passes 3000 ms, the current Y positions
                            // are saved and both are pushed 50 px down. The move toward them
                            // starts through boxesSliding.
                            if (this.boxShownTime > 3000) {
                                this.shownNextBoxY = this.nextBoxHomeY;
                                this.shownCurrentBoxY = this.currentBoxHomeY;
                                this.nextBoxHomeY += 50;
                                this.currentBoxHomeY += 50;
                                this.boxesSliding = true;
                            }
                        }
                        if (this.boxesSliding) {
                            this.boxesSliding = this.slideBoxes(2);
                            if (!this.boxTimerArmed && !this.boxesSliding) {
                                this.boxesSettled = false;
                                // avança para o próximo slot desbloqueado
                                int length = this.weaponIds.length;
                                do {
                                    this.attackType = (this.attackType + 1) % this.weaponIds.length;
                                } while (--length > 0 && DragonSword.unlockFlags[this.weaponIds[this.attackType]] == 0);
                                final int tmpX = this.nextBoxX;
                                final int tmpY = this.nextBoxY;
                                this.nextBoxX = this.currentBoxX;
                                this.nextBoxY = this.currentBoxY;
                                this.currentBoxX = tmpX;
                                this.currentBoxY = tmpY;
                            }
                        }
                    }
                    if (!this.boxesSliding && !this.boxesSettled) {
                        this.boxesSettled = this.easeBoxes();
                        if (this.boxesSettled) {
                            this.boxTimerArmed = true;
                            this.boxShownTime = 0;
                        }
                    }
                    if (this.switchPressed && this.boxShownTime < 3000) {
                        this.slideBoxes(2);
                    }
                }
                catch (Exception ex4) {
                    System.out.println("switchBox error:" + ex4);
                }
            }
            this.tick += this.accumulatedTime;
            this.accumulatedTime = 0;
        }
        else {
            System.gc();
            Thread.yield();
        }
    }

	public void startBattle(int level) {
		battleSlot = level;
		int index = this.findMonsterIndex(level);
		this.battleMonsterX = monsters[index].worldX;
		this.battleMonsterY = monsters[index].worldY;
		battleMode = 1;
		boxesSliding = false;
		boxShownTime = 0;
		nextBoxHomeX = this.hudLeft;
		nextBoxHomeY = hudBottom - 24;
		currentBoxHomeX = this.hudLeft + 8;
		currentBoxHomeY = screenHeight2 - 24;

		nextBoxX = nextBoxHomeX;
		nextBoxY = nextBoxHomeY;
		currentBoxX = currentBoxHomeX;
		currentBoxY = currentBoxHomeY;

		redrawWorld = true;

		arenaMap = battleSlot + currentWorld;
		arenaMap %= 1;
		arenaMap += arenaMaps[arenaIndex];

		placeOnArrival = false;

		this.setState(2);
	}

	private int findMonsterIndex(int id) {
		int index = -1;

		for (int i = 0; i < monsterCount; ++i) {
			if (monsters[i].slot == id) {
				index = i;
				break;
			}
		}

		return index;
	}

	private void releaseSprites() {
		ImageLoader.release();
		this.disposeSprites(npcs);
		this.disposeSprites(monsters);
	}

	private void disposeSprites(Actor[] actors) {
		int length = actors.length;

		for (int i = 0; i < length; ++i) {
			if (actors[i] != null) {
				actors[i].release();
				actors[i] = null;
			}
		}

		System.gc();
		Thread.yield();
	}

	public static boolean isBossMap(int map) {
		boolean found = false;

		for (int i = 0; i < bossIds.length; ++i) {
			if (map == bossIds[i]) {
				found = true;
				break;
			}
		}

		return found;
	}

	// Loads one step of the game per call, selected by loadStep
	private void processLoadingState() {
		if (loadStep == 1) {
			this.releaseSprites();
			ProjectilePool.truncate(0);
			DragonSword.scriptPending = true;
			this.nearbyNpc = -1;
			DragonSword.portrait = -1;

			// Created once, 6 tiles wide by atlasRows tall, and kept across loads.
			if (DragonSword.tileAtlas == null) {
				DragonSword.tileAtlas = Image.createImage(6
						* DragonSword.tileSize, DragonSword.atlasRows
						* DragonSword.tileSize);
			}
		} else if (loadStep == 2) {
			this.loadSpriteImage(Actor.kindImages[13]);
		} else if (loadStep == 3) {
			if (DragonSword.player == null) {
				byte imageIndex = Actor.kindImages[13];
				DragonSword.heroImage = this.images[imageIndex];
				DragonSword.player = new Actor(0, 0, this.images[imageIndex]);
			}
			DragonSword.player.clearKeys();
			this.allocateSlots();
			this.fadeLevel = 0;
			DragonSword.player.hurtTimer = -500;
			DragonSword.player.stunTimer = 0;
			DragonSword.player.heldItem = 127;
			this.scriptDelay = 0;
			this.quakeTimer = 0;
			DragonSword.waitTimer = 0;
			this.skillCharge = 8000 * defense / 7;
			DragonSword.victoryTimer = 0;
			DragonSword.dialogTimer = 0;
			if (DragonSword.isBossMap(DragonSword.currentMap)) {
				this.delayInput(2000);
				this.scriptDelay = 2000;
			}
		} else if (loadStep == 4 && !this.gameLoaded) {
			DragonSword.player.startCooldown();
			this.newGame();
			this.loadGame();
		} else if (loadStep == 5 && this.shadowImage == null) {
			this.shadowImage = ImageLoader.loadImage(20);
		} else if (loadStep == 9) {
			try {
				DragonSword.aliveMonsters = 0;
				DragonSword.messageSoundPlayed = false;
				this.musicPending = true;
				if (DragonSword.battleMode == 0) {
					this.loadMap(DragonSword.currentMap);
				} else {
					this.loadMap(this.arenaMap);
					this.createMonsters(DragonSword.player.battleGroup);
					this.enterArena();

					if (DragonSword.isBossMap(DragonSword.currentMap)) {
						// Clears the tile in the bottom row, middle column. For example, mapCols
						// 20 and mapRows 15 give 14 * 20 + 10 = 290.
						DragonSword.mapTiles[(DragonSword.mapRows - 1)
								* DragonSword.mapCols + (DragonSword.mapCols >> 1)] = 0;
					}
					DragonSword.aliveMonsters = monsterCount;
				}
			} catch (Exception e) {
				System.out.println("loadingState == 9 error:" + e);
			}
			this.returningFromBattle = false;
		} else if (loadStep == 10) {
			if (DragonSword.currentMap < this.visitedCells.length
					&& !isBossMap(DragonSword.currentMap)
					&& DragonSword.mapCells[DragonSword.currentMap] > 0) {
				visitedCells[DragonSword.currentMap] = 1;
			}

			this.openGates();
		} else if (loadStep == 6) {
			if (largeItemsImage == null)
				largeItemsImage = ImageLoader.loadImage(24);
			if (smallItemsImage == null)
				smallItemsImage = ImageLoader.loadImage(25);
			try {
				if (dialogBgs[0] == null)
					dialogBgs[0] = Image.createImage("/dlgBg0.png");
				for (int i = 0; i < hudImages.length; i++) {
					if (hudImages[i] == null)
						hudImages[i] = Image.createImage("/gui" + i + ".png");
				}

			} catch (Exception e) {
				System.out.println("create gui Image error:" + e);
			}
		} else if (loadStep == 15) {
			this.renderTiles();
		} else if (loadStep == 11) {
			this.buildDrawList();
		} else if (loadStep == 12) {
			this.findMarkedNpc();
		} else if (loadStep == 7) {
			if (portraitImage == null) {
				portraitImage = ImageLoader.loadImage(22);

				// A failed load stops the loop. Images already loaded are kept, and the rest stay
				// null. The loop is not retried while portraitImage is set.
				int i = 0;
				try {
					for (; i < effectImages.length; ++i) {
						if (effectImages[i] == null) {
							effectImages[i] = Image
									.createImage("/magicAttack" + i + ".png");
						}
					}
				} catch (Exception e) {
					System.out.println("create magic Image error:" + e);
				}
			}
		} else if (loadStep == 8) {
			if (iconSheet == null) {
				iconSheet = ImageLoader.loadImage(43);
				if (vanishImage == null)
					vanishImage = ImageLoader.loadImage(44);
			}
		} else if (loadStep == 13) {
			if (DragonSword.battleMode == 0 && placeOnArrival)
				placeHero();
		} else if (loadStep == 14) {
			if (DragonSword.storyStep >= 49) {
				SettingsStore.setSetting(8, 0);
				deleteSavedGame();
			} else
				saveGame();
		} else if (this.loadStep == 16) {
			ImageLoader.release();
			if (DragonSword.battleMode == 1) {
				this.fadeLevel = 700;
				gameState = 8;
			}
			this.heroDied = false;
			this.gameLoaded = true;
		}
	}

	private void createMonsters(int group) {
		// Each team's data is laid out as battleGold (read unsigned), count, then count pairs of
		// kind and state.
		int pos = 0;
		this.battleGold = this.battleGroups[group][pos++] & 255;
		int remaining = this.battleGroups[group][pos++];
		this.battleExp = 0;
		int slot = 0;
		for (; remaining > 0; --remaining) {
			byte kind = this.battleGroups[group][pos++];
			byte state = this.battleGroups[group][pos++];
			try {
				spawnMonsters(slot, group, kind, state);
			} catch (Exception e) {
				System.out.println("createMonsters error:" + e);
			}
			slot++;
		}
	}

	// Binary search in an ascending array
	public static boolean containsSorted(short[] array, int target) {
		int low = 0;
		int high = array.length - 1;
		int mid = 0;

		while (low <= high) {
			mid = (low + high) / 2;

			if (target == array[mid]) {
				return true; // value found
			} else if (target > array[mid]) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}

		return false;
	}

	private void runLoader() {
		this.musicOn = true;

		if (DragonSword.pendingState == 12) {
			if (this.loadStep == 1) {
				this.scrollCount = 0;
				int boxHeight = (screenHeight2 << 2) / 5;
				DialogScreen.showBox(0, screenHeight2, screenWidth2, 2 * boxHeight, 0, 0,
						-1);
				DialogScreen
						.showPages(ImageLoader.loadText(this.messageId));
				loadStep = 16;
			}

		} else if (DragonSword.pendingState != 4 && DragonSword.pendingState != 6
				&& DragonSword.pendingState != 7 && DragonSword.pendingState != 11) {
			if (DragonSword.pendingState == 9) {
				if (this.loadStep == 1) {
					this.scrollCount = 0;
					int boxHeight = (screenHeight2 << 2) / 5;
					DialogScreen.showBox(0, screenHeight2 - boxHeight >> 1, screenWidth2,
							boxHeight, 0, 1, -1);
					DialogScreen.showPages(ImageLoader.loadText(44,
							new String[] { "" + this.monstersDefeated }));
					this.fadeDirection = 1;
					fadeAlpha = 0;
					this.skillCharge = 0;
					loadStep = 16;
				}
			} else if (DragonSword.pendingState == 3) {
				if (loadStep == 1)
					layoutPanel();
				else if (loadStep == 2)
					this.updateLayout();

				if (loadStep == 3)
					this.fillStatsRows();
				else if (loadStep == 4) {
					this.fillItemTabRows();
					for (int i = 0; i < weaponIds.length; i++) {
						if (DragonSword.unlockFlags[weaponIds[i]] != 0) {
							currentSlot = i;
							this.skillTextStale = true;
							break;
						}
					}
					loadStep = 16;
				}
			} else if (DragonSword.pendingState == 5) {
				this.levelUpSoundPlayed = false;
				this.musicOn = false;
				if (loadStep == 1) {
					this.showResultMessage();
					loadStep = 16;
				}
			} else {
				try {
					this.processLoadingState();
				} catch (Exception e) {
					System.out.println("initGame error:" + e);
				}
			}
		} else if (this.loadStep == 1) {
			if (this.containsSorted(this.heroLines, this.messageId)) {
				DragonSword.portrait = 6;
			} else if (this.containsSorted(this.kind0Lines, this.messageId)) {
				DragonSword.portrait = 0;
			} else if (this.containsSorted(this.kind4Lines, this.messageId)) {
				DragonSword.portrait = 4;
			} else if (this.containsSorted(this.kind5Lines, this.messageId)) {
				DragonSword.portrait = 5;
			} else if (this.messageId == 40 || this.messageId == 44)
				portrait = -1;

			this.showDialog(ImageLoader.loadText(this.messageId,
					this.messageArgs));
			this.loadStep = 16;
		}

		System.gc();

		// Lines that set loadStep to 16 are followed by the increment to 17, so the switch to
		// pendingState happens on the next call.
		if (this.loadStep == 17) {
			this.redrawWorld = true;
			gameState = DragonSword.pendingState;
		}

		++this.loadStep;
	}

	/**
	 * Ignored while already in state 1. pendingState holds the state to enter after the steps
	 * finish.
	 */
	private void setState(int nextState) {
		if (DragonSword.gameState != 1) {
			lastState = DragonSword.gameState;
			DragonSword.gameState = 1;
			DragonSword.pendingState = nextState;
			this.loadStep = 0;
			DialogScreen.lastFlag = 0;
		}

	}

	// Fades towards a light blue while the action timer is past its limit
	private int blendColor(int normalColor, int powerColor) {
		if (skillCharge >= 8000
				&& unlockFlags[weaponIds[attackType]] != 0) {
			int fireColor = skillCharge;
			int level = 8000 + ((skillCharge - 8000) & 1023);
			if (level > 8400) {
				level = 8400;
			}

			int fade = 8400 - level;
			int colorRate = 400 - fade;
			return (powerColor >> 16 & 255) * colorRate / 400 + fade * 200
					/ 400 << 16
					| ((powerColor & '\uff00') >> 8) * colorRate / 400 + fade * 200
					/ 400 << 8
					| (powerColor & 255) * colorRate / 400 + fade * 255 / 400;
		} else {
			return normalColor;
		}
	}

	private void drawHealthBar(int x, int y, Graphics g) {
		final int win_width = 36;

		x += 2;
		y += 2;

		g.setClip(0, 0, screenWidth2, screenHeight2);
		g.setColor(16531777);

		g.fillRect(x, y, player.health * win_width
				/ player.maxHealth, 1);
	}

	private void drawChargeBar(int x, int y, Graphics g) {
		x += 2;
		y += 2;

		int value = skillCharge;
		// Clamps value to between 8000 * defense / 7 and 8000, so the bar is up to 32 px tall
		// and grows up from y + 32. For example, 4000 gives 16 px.
		if (value > 8000) {
			value = 8000;
		} else {
			int minimum = 8000 * defense / 7;

			if (value < minimum) {
				value = minimum;
			}
		}

		g.setClip(0, 0, screenWidth2, screenHeight2);
		g.setColor(this.blendColor(-12993537, -14090241));

		int height = value * 32 / 8000;
		g.fillRect(x, y + 32 - height, 2, height);
	}

	private void playTrack(int track) {
		if (DragonSword.currentTrack != track) {
			musicPlayer.stop();
			musicPlayer.play(track, -1);
			DragonSword.currentTrack = track;
		}

	}

	private void updateGame(int elapsed) {
		if (this.fadeDirection == 0) {
			this.fadeAlpha -= elapsed;
		} else {
			this.fadeAlpha += elapsed;
		}

		// worldTable holds rows of four bytes, and the first byte of each row is the tile
		// threshold. For example, currentWorld 1 reads index 4, which is 18.
		if (DragonSword.storyStep >= DragonSword.worldTable[DragonSword.currentWorld << 2]) {
			this.updateWorldTransition();
		}

		DragonSword.dialogTimer -= elapsed;
		DragonSword.inputDelay -= elapsed;
		this.quakeTimer -= elapsed;
		this.shakeSign *= -1;
		this.shakeTimer -= elapsed;
		this.scriptDelay -= this.accumulatedTime;
		if (DragonSword.victoryTimer > 0) {
			DragonSword.victoryTimer -= elapsed;
			if (DragonSword.victoryTimer <= 0) {
				this.endBattle();
				DragonSword.victoryTimer = -1;
			}
		}

		if (DragonSword.pickupTimer > 0) {
			// Entity records are 6 bytes: byte 2 is the item type, and bytes 3 and 4 choose
			// whether and how the stage advances. heldItem 127 means no target.
			DragonSword.pickupTimer -= elapsed;
			if (DragonSword.pickupTimer <= 0) {
				if (DragonSword.entityData[player.heldItem * 6 + 3] == 1) {
					if (DragonSword.entityData[player.heldItem * 6 + 4] == 1) {
						this.advanceStory(false);
					} else {
						this.advanceStory(true);
					}
				}
				this.setState(4);
				DragonSword.entityVisible[currentMap * 6 + player.heldItem] = 127;
				player.heldItem = 127;
			}
		}

		DragonSword.waitTimer -= elapsed;
		for (int i = 0; i < DragonSword.monsterCount; ++i) {
			DragonSword.monsters[i].hit = false;
		}

		for (int i = 0; i < DragonSword.npcCount; ++i) {
			DragonSword.npcs[i].hit = false;
		}

		DragonSword.player.tick(elapsed, DragonSword.mapTiles);

		DragonSword.delayTicks -= elapsed;

		if (DragonSword.delayTicks > 0) {
			this.delayInput(DragonSword.delayTicks);
		}

		if (this.fireEnabled
				&& System.currentTimeMillis() - this.lastFireTime > 150L) {
			this.lastFireTime = System.currentTimeMillis();

			try {
				this.fireNextShot();
			} catch (Exception e) {
				System.out.println("fireMagic4 error:" + e);
			}
		}

		for (int i = 0; i < DragonSword.monsterCount; ++i) {
			DragonSword.monsters[i].tick(elapsed, DragonSword.mapTiles);
		}

		for (int i = 0; i < DragonSword.npcCount; ++i) {
			DragonSword.npcs[i].tick(elapsed, DragonSword.mapTiles);
		}

		if (battleMode == 1 || DragonSword.storyStep == 17) {
			try {
				ProjectilePool.advanceAll(elapsed);
			} catch (Exception e) {
				System.out.println("Bullet.engine error:" + e);
			}

			try {
				if (DragonSword.lassoX >= 0)
					this.updateLasso(elapsed);
			} catch (Exception e) {
				System.out.println("processHeroLasso error:" + e);
			}
		}

		// Grows by half the elapsed time, for example +25 for 50 ms. It drops back to the
		// defense minimum whenever aliveMonsters is 0.
		this.skillCharge += elapsed / 2;
		if (aliveMonsters == 0)
			this.skillCharge = 8000 * this.defense / 7;

		try {
			this.sortSprites();
		} catch (Exception e) {
			System.out.println("sortGameObject error:" + e);
		}

		if (player.usedEntrance) {
			currentMap = player.entranceMap;
			this.arrivalMode = 1;
			this.placeOnArrival = true;
			this.setState(2);
			player.usedEntrance = false;
		} else if (player.blocked) {
			this.messageId = 40;
			this.messageArgs = null;
			this.setState(4);
			player.blocked = false;
		} else if (player.eventId != -1) {
			this.messageId = player.eventId;
			if (currentMap == 5)
				this.questMessage = this.messageId;
			this.messageArgs = null;
			this.setState(4);
			player.eventId = -1;
		} else if (player.heldItem != 127 && DragonSword.pickupTimer <= 0) {
			DragonSword.portrait = -1;
			byte itemType = DragonSword.entityData[player.heldItem * 6 + 2];
			this.messageArgs = null;
			int counterId = -1;
			int reward = 0;
			switch (itemType) {
				case 0:
					unlockFlags[0] = 1;
					break;
				case 1:
					unlockFlags[1] = 1;
					break;
				case 2:
					this.messageId = 110;
					unlockFlags[2]++;
					break;
				case 3:
					this.messageId = 74;
					unlockFlags[3] = 1;
					break;
				case 4:
					this.messageId = 52;
					unlockFlags[4] = 1;
					this.attackType = 0;
					this.currentSlot = 0;
					this.skillTextStale = true;
					break;
				case 5:
					this.messageId = 64;
					unlockFlags[5] = 1;
					this.attackType = 1;
					this.currentSlot = 1;
					this.skillTextStale = true;
					break;
				case 6:
					this.messageId = 87;
					unlockFlags[6] = 1;
					this.attackType = 2;
					this.currentSlot = 2;
					this.skillTextStale = true;
					break;
				case 7:
					this.messageId = 79;
					counterId = 0;
					break;
				case 8:
					this.messageId = 82;
					counterId = 17;
					break;
				case 9:
					this.messageId = 90;
					counterId = 34;
					break;
				case 10:
					this.messageId = 93;
					counterId = 51;
					break;
				case 11:
					this.messageId = 113;
					counterId = 68;
					break;
				case 12:
					reward = 10;
				default:
					break;
			}

			// Count the item in the first free or matching of the four slots
			if (counterId != -1) {
				for (int slot = 0; slot < 4; ++slot) {
					if (DragonSword.itemIcons[slot] != -1) {
						if (DragonSword.itemIcons[slot] == counterId) {
							DragonSword.itemAmounts[slot]++;
							break;
						}
						continue;
					}
					DragonSword.itemIcons[slot] = (short) counterId;
					DragonSword.itemAmounts[slot] = 1;
					break;
				}
			}

			if (reward > 0) {
				String[] args = { "" + reward };
				this.messageId = 39;
				this.messageArgs = args;
				this.gold += reward;
			}
			DragonSword.pickupTimer = 1000;
			delayInput(1000);
		} else {
			if (player.battleSlot != -1) {
				if (battleMode == 0) {
					gameState = 8;
				} else if (!player.isAlive()) {
					if (!this.heroDied) {
						if (unlockFlags[2] != 0) {
							player.heal(player.maxHealth >> 1);
							unlockFlags[2]--;
							player.cooldown = 0;
						} else {
							if (player.cooldown == 2000) {
								super.midiPlayer.play(53, 1);
							}
							if (player.cooldown <= 0) {
								this.onHeroDefeated();
							}
						}
					}
				} else if (DragonSword.aliveMonsters == 0 && DragonSword.victoryTimer == 0) {
					DragonSword.victoryTimer = 2000;
					this.delayInput(2000);
					super.midiPlayer.play(51, 1);
					this.musicOn = false;
				}
			} else {
				if (DragonSword.scriptPending) {
					if (this.scriptDelay <= 0) {
						try {
							this.runScript();
						} catch (Exception e) {
							System.out.println("promptDialog() error:" + e);
						}
					}
				}

				if (DragonSword.storyStep == 15) {
					this.advanceStory(true);
					this.defeatedFlags[flagIndex(0, bossIds[currentWorld], currentWorld)] = 0;
					DragonSword.bossIndex++;
					DragonSword.player.entranceId = 0;

					DragonSword.player.usedEntrance = true;
					DragonSword.player.entranceMap = DragonSword.bossIds[currentWorld];
				} else if (DragonSword.storyStep == 17) {
					DragonSword.player.invulnerableTimer = 0;
					if (DragonSword.inputDelay <= 0)
						this.delayInput(16777215);

					if (!DragonSword.player.isAlive() && DragonSword.player.cooldown <= 0) {
						DragonSword.inputDelay = 0;
						this.returnFromBattle();
					}
				}

				if (DragonSword.storyStep == 47) {
					this.advanceStory(true);
					this.defeatedFlags[flagIndex(0, bossIds[DragonSword.currentWorld], DragonSword.currentWorld)] = 0;
					DragonSword.bossIndex++;

					DragonSword.player.entranceId = 0;
					DragonSword.player.usedEntrance = true;
					DragonSword.player.entranceMap = bossIds[DragonSword.currentWorld];
				}

				int found = 0;

				// Find a nearby monster whose event is active for the current tile
				if (this.transitionStep == 0) {
					for (int i = 0; i < npcCount; ++i) {
						if (Math.abs(player.worldX - DragonSword.npcs[i].worldX) <= (DragonSword.tileSize << 16)
								+ (DragonSword.tileSize << 15)
								&& Math.abs(player.worldY - DragonSword.npcs[i].worldY) <= (DragonSword.tileSize << 16)
								+ (DragonSword.tileSize << 15)) {
							// Each row holds the monster's current event index at [0], then
							// triples from [1]. Only the first two values of a triple are read
							// here: the event is active for firstTile <= storyStep < lastTile.
							// The first matching monster wins.
							byte eventIndex = DragonSword.npcSchedules[i][0];
							byte firstTile = DragonSword.npcSchedules[i][1
									+ eventIndex * 3 + 0];
							byte lastTile = DragonSword.npcSchedules[i][1
									+ eventIndex * 3 + 1];
							if (DragonSword.storyStep >= firstTile
									&& DragonSword.storyStep < lastTile) {
								this.nearbyNpc = i;
								found = 1;
								break;
							}
						}
					}
				}

				if (found == 0) {
					this.nearbyNpc = -1;
				}
			}

			try {
				this.checkEdgeExit();
			} catch (Exception e) {
				System.out.println("heroOutOfMap():" + e);
			}
		}
	}
	
    
    private void updateLasso(int elapsed){
	
	//first see if we're leaving the stage
	int tipX = lassoX >> 16;
	int tileX = tipX / tileSize;
	int tileY = (lassoY >> 16) / tileSize;
	//reached the map edge?
	if( tileX == 0 || tileX == mapCols-1 || tileY == 0 || tileY == mapRows-1){
	    lassoOutbound = false;
	}
	//also check tilemap for an obstacle
	int tileIndex = tileY*mapCols + tileX;
	if( Actor.getTileCode(mapTiles[tileIndex]) == 1 ){
	    lassoOutbound = false;
	}
	for(int i=0;i<monsterCount; i++){
	    if( monsters[i].mode != 4 && monsters[i].isAlive() &&
		 monsters[i].ready && !(monsters[i].fleeTimer>0 && monsters[i].fleeTimer<=1000) &&
		Math.abs((lassoX>>16) - monsters[i].pixelX) < monsters[i].cellWidth>>1 &&
		Math.abs((lassoY>>16)-(monsters[i].pixelY-(monsters[i].height>>1))) <
		monsters[i].height>>1 && monsters[i].pixelElevation < player.height){
		monsters[i].resetAggro();
		lassoOutbound = false;
		lassoTarget = i;
		break;				    
	    }
	}
	if( lassoTarget >= 0 ){
	    monsters[lassoTarget].setPixelPosition(lassoX>>16, (lassoY>>16)+
		(monsters[lassoTarget].height>>1));
	}
	
	int heroX = player.pixelX;
	int heroBodyY = player.pixelY-(player.height>>1);
	//round trip - goes out, then comes back to player
	if( lassoOutbound ){
	    if( lassoSpeedX != 0 ){
		//on the way out
		lassoX += (lassoSpeedX)*elapsed;
		if( Math.abs(heroX - (lassoX>>16)) > 80 ){
		    lassoOutbound = false;	    		
		}	
	    } else {
		//on the way out
		lassoY += (lassoSpeedY)*elapsed;
		if( Math.abs(heroBodyY - (lassoY>>16)) > 80 ){
		    lassoOutbound = false;		    
		}	
	    }
	} else {
	    //on the way back
	    if( lassoSpeedX != 0 ){
		lassoX -= (lassoSpeedX)*elapsed;
		if( Math.abs(heroX - (lassoX>>16)) < tileSize){
		    lassoX = -1;		    
		    lassoY = -1;
		    if( lassoTarget >= 0 ){
			player.pushApart(monsters[lassoTarget]);
			lassoTarget = -1;
		    }
		}					
	    } else {
		lassoY -= (lassoSpeedY)*elapsed;
		if( Math.abs(heroBodyY - (lassoY>>16)) < tileSize){
		    lassoX = -1;		    
		    lassoY = -1;
		    if( lassoTarget >= 0 ){
			player.pushApart(monsters[lassoTarget]);
			lassoTarget = -1;
		    }
		}					
	    }
	}	
    }
    
     private void drawLasso(int x, int y, Graphics gr){
     	int x1 = (lassoX>>16)-x;
	int y1 = (lassoY>>16)-y;
	
	int x2 = player.pixelX-x;
	int y2 = player.pixelY-y - player.height*3/8;
	int x3 = player.pixelX-x - 1;
	int y3 = player.pixelY-y - player.height*2/7;
	
	gr.setClip(0,0,screenWidth2, screenHeight2);
	gr.setColor(0xc7c7c7);	
	gr.drawLine( x1, y1, x3, y3);
	gr.setColor(0xa2a2a2);
	if( lassoSpeedX != 0 ){
	    gr.drawLine( x1, y1+1, x3, y3+1);
	} else {
	    gr.drawLine( x1+1, y1, x3+1, y3);
	}	    
	
	if( lassoSpeedX > 0 ){
	    //right
	    y1 -= 4;
	    // Each cursor frame is a 9x9 cell of iconSheet. AIM_FRAME_H and AIM_FRAME_V select the
	    // horizontal or vertical frames, and the extra 18 moves two cells further along the strip
	    // for right and down.
	    gr.setClip(x1, y1, 9, 9);
	    int frameX = x1 - (AIM_FRAME_H+18);
	    gr.drawImage(iconSheet,frameX,y1,Graphics.TOP|Graphics.LEFT);	   	    
	} else if( lassoSpeedX < 0 ){
	    //left
	    x1 -= 9;
	    y1 -= 4;
	    gr.setClip(x1, y1, 9, 9);
	    gr.drawImage(iconSheet,x1-AIM_FRAME_H,y1,Graphics.TOP|Graphics.LEFT);
	} else if( lassoSpeedY > 0 ){
	    //down
	    x1 -= 4;
	    gr.setClip(x1, y1, 9, 9);
	    int frameX = x1 - (AIM_FRAME_V+18);
	    gr.drawImage(iconSheet,frameX,y1,Graphics.TOP|Graphics.LEFT);	    
	} else {
	    //up
	    x1 -= 4;
	    y1 -= 9;
	    gr.setClip(x1, y1, 9, 9);
	    gr.drawImage(iconSheet,x1-AIM_FRAME_V,y1,Graphics.TOP|Graphics.LEFT);
	}
    }    
    private void throwLasso(){
	lassoX = (player.pixelX-1) << 16;
	lassoY = (player.pixelY-player.height*2/7) << 16;
	lassoOutbound = true;
	
	if( player.facing == 0 ){
	    lassoSpeedX = -8192;
	    lassoSpeedY = 0;
	} else if( player.facing == 1 ){
	    lassoSpeedX = 0;
	    lassoSpeedY = -8192;
	} else if( player.facing == 3 ){
	    lassoSpeedX = 8192;
	    lassoSpeedY = 0;
	} else {
	    lassoSpeedX = 0;
	    lassoSpeedY = 8192;
	}		
    }
    private void updateWorldTransition(){
	switch (transitionStep){
	case 0:
	    super.midiPlayer.stop();
	    musicOn = false;
	    //falls through
	case 1:
	    fadeDirection = 1;
	    fadeAlpha = 0;
	    transitionStep = 2;
	    gameState = 2;
	    break;
	case 3:
	    portrait = -1;
	    if( storyStep != 29 && storyStep != 38 ){
		messageId = 42;
		if( storyStep < 29 ){
		    messageArgs = new String[]{""+(currentWorld+1)};
		} else if( storyStep > 29 && storyStep < 38  ){
		    messageArgs = new String[]{""+(currentWorld)};
		} else {
		    messageArgs = new String[]{""+(currentWorld-1)};
		}
		shortPanel = true;
		setState(4); 
	    }
	    fadeAlpha=0;
	    fadeDirection=0;
	    transitionStep=4;
	    break;
	case 4:
	    player.health = player.maxHealth;
	    // worldTable holds 4 bytes per world. For world 0 the start level is 0 and the hero stands at
	    // 19*tileSize+8, 20*tileSize. The y is one tile lower because pixelY is the foot.
	    currentMap = worldTable[currentWorld*4+1];
	    placeOnArrival = false;
	    setState(2); 
	    player.setPixelPosition(worldTable[currentWorld*4+2]*tileSize+8,
		worldTable[currentWorld*4+3]*tileSize + tileSize);
	    player.facing = 1;
	    player.clearPathCells();
	    if(  currentWorld == 1 ){
		player.facing = 2;
	    }
	    transitionStep = 5;
	    fadeAlpha=2048;
	    break;
	case 6:
	    currentWorld ++;	    	    
	    DialogScreen.lastFlag = 1;
	    transitionStep = 0;
	    if( storyStep == 18 ){
		advanceStory(false);
	    }
	    break;
	default:
	    break;
	}
    }
    private void runScript(){
	scriptPending = false;
	//entries of three bytes: map, text id, trigger kind
	for(int i = 0, i2=0; i < mapScripts.length/3; i++, i2+=3){
	    boolean rise = true;
	    if( mapScripts[i2+2] == 1 ){
		rise=false;
	    }
	    if( (rise && mapScripts[i2+0] == storyStep) ||
                (!rise && mapScripts[i2+0] == mapSteps[currentMap])
            ){
		if( rise ){
		    advanceStory(true);
		}else{
		    advanceStory(false);
		}
		messageId = mapScripts[i2+1]&255;
		questMessage = messageId;
		messageArgs=null;
		setState(4); 
		break;
            }
        }
    }
    private static void buildDrawList() {
	
	for(int i = 0; i < activeCapacity; i++) 
	    sprites[i] = null;	
	System.gc();
	Thread.yield();
	
	//0 reserved for hero
	sprites[0] = player;
	activeSpriteCount = 1;
	
	// Each monster row's first byte picks which triple holds its map range, start inclusive and
	// end exclusive. activeCapacity must hold the hero, every matching monster and all monsterCount
	// extras.
	for(int i = 0; i < npcCount; i++) {
	    byte entry = npcSchedules[i][0];
	    byte firstStep = npcSchedules[i][1+entry*3+0]; //first step
	    byte endStep = npcSchedules[i][1+entry*3+1]; //end step (exclusive)
	    if( storyStep >= firstStep && storyStep < endStep){
		sprites[activeSpriteCount] = npcs[i];
		++activeSpriteCount;
	    }
	}		
	for(int i = 0; i < monsterCount; i++) {	
	    sprites[activeSpriteCount] = monsters[i];
	    ++activeSpriteCount;
	}
	
    }
    protected void setupGame(){
	splashLogo=ImageLoader.loadImage(48);
	titleImage = ImageLoader.loadImage(38);
    }
    protected boolean updateSplash(int timeIncrement, int elapsedTime) {	
	boolean advance = true;
	
	if( splashPhase == -1 ){
	    splashDeadline = elapsedTime + 3000;	    
	    splashPhase = 0;
	} else if( splashPhase == 0 &&
		   (splashDeadline < elapsedTime || skipSplash) ){
	    splashDeadline = elapsedTime + 3000;
	    splashPhase = 1;
	    skipSplash = false;
	    titleImage = null;	    
	} else if( splashPhase == 1 &&
		   (splashDeadline < elapsedTime || skipSplash) ){
	    splashPhase = -1;
	    advance=false;
	    skipSplash = false;
	    if( SettingsStore.getSetting(9) == 0 ){
		super.midiPlayer.play(49, -1);
	    }	    	    
	    splashLogo = null;
	    System.gc();
	}    	
	return advance;
    }
    protected void renderSplash(Graphics g){
	if( splashPhase == 0 ){
	    g.setClip(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
	    g.setColor(0xffffff);
	    g.fillRect(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
	    if( titleImage != null ){	    
		g.drawImage(titleImage, GameMIDlet.screenWidth>>1, GameMIDlet.screenHeight>>1, Graphics.HCENTER|Graphics.VCENTER);
	    }
	}
	if( splashPhase == 1 ){
	    g.setClip(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
	    g.setColor(0xffffff);
	    g.fillRect(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
	    if( splashLogo != null ){	    
		g.drawImage(splashLogo, GameMIDlet.screenWidth>>1, GameMIDlet.screenHeight>>1, Graphics.HCENTER|Graphics.VCENTER);
	    }
	}
    }
    protected void startMenuMusic(){
        boolean soundEnabled = false;
        if( SettingsStore.getSetting(9) == 0 ){
            soundEnabled = true;
            super.midiPlayer.play(49, -1);
        }
        super.midiPlayer.setEnabled(soundEnabled);	    
    }
    public static int getDistanceZone(int tempX, int tempY) {
	
	tempX = Math.abs(tempX);
	tempY = Math.abs(tempY);	
	
	if(tempX <= tileSize << 16 && tempY <= tileSize << 16)
	    return 0;
	else if(tempX <= tileSize << 17 && tempY <= tileSize << 17)	
	    return 1;
	else
	    return 2;
	
    }
    public void onEnter() {
	pendingAction = 0;
        acceptingKeys = true;
        actionPending = false;
        keyUp = false;
        keysDown = 0;
        super.screen.setSoftKey( menuCommand, backImage);
        try{
            SettingsStore.setOption(15, 0);
        }catch(Exception e){
            System.out.println("DragonSword.initGUI()"+e);
        }
	redrawWorld = true;
	if( SettingsStore.getSetting(16) == 0 ){
	    SettingsStore.setSetting(8, 1);
	    deleteSavedGame();
	    storyStep = 0;
	    gameLoaded = false;
	    messageId = 47;
	    messageArgs = null;
	    setState(12); 
            scrollDone = false;
        } else {
	    //restore the dialog that was open
	    if(DialogScreen.boxSaved){
		redraw = true;
		DialogScreen.showBox(DialogScreen.lastX, DialogScreen.lastY, DialogScreen.lastWidth, DialogScreen.lastHeight,
		    DialogScreen.lastStyle, DialogScreen.lastFlag, DialogScreen.lastTextColor);
		DialogScreen.showPages(DialogScreen.lastText);
		for( int i = 0; i < scrollCount; ++i ){
		    DialogScreen.scrollPage(1);	
		}
	    }
	    if( !gameLoaded && gameState != 12 ){
		reloadMap();
	    }
        }
        super.midiPlayer.stop();
	if( musicOn ){
	    musicPending = true;
	}
	currentTrack = -65535;
    }
    protected void renderOverlay(Graphics g) {
	if( SettingsStore.getActiveState() != 1 ){
	    g.setColor(0x9BC8FA);
	    g.fillRect(0,0,GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}
    }
    public void prepareFrame(){
        if( pendingAction == 1 ){
            super.screen.removeSoftKey( menuCommand);
            super.mainMenu.onMenuAction(1);
        } else if( pendingAction == 2 ){
            if( gameState != 1 && gameState != 12 ){
		player.clearKeys();
	    }
	    super.midiPlayer.stop();
            super.screen.removeSoftKey( menuCommand);
            super.mainMenu.onMenuAction(2);
        }
	pendingAction = 0;
    }  
    private void drawStatusPanel(Graphics g){
	drawPanel(g);
    }  
    private void drawPanel(Graphics g){
        //draw panel
        g.setClip(0,0,screenWidth2,screenHeight2);
	int width = hudImages[2].getWidth();
        int height = hudImages[2].getHeight();
	int middle = (( screenWidth2 - ( (tabCount-1)*tabSpacing + width ))>>1);
	int x3 = middle + selectedTab*tabSpacing;
        int y3 = panelY - height + 8;
        g.clipRect(x3,y3, width, height);
        g.drawImage(hudImages[2],x3, y3,
            Graphics.TOP|Graphics.LEFT);
        //draw icon
	int w = hudImages[9].getWidth()/4;
	int h = hudImages[9].getHeight();
	int x4 = x3 + (width-w>>1);
	int y4 = y3 + (height-h>>1);
	g.setClip(0,0,screenWidth2,screenHeight2);
	g.clipRect(x4,y4,w,h);
	g.drawImage(hudImages[9], x4-selectedTab*w,
            y4, Graphics.TOP|Graphics.LEFT);
	    
	//options pane
	int x = panelX + 10;
	int y = panelY + 10;
	int w2 = contentWidth;
	int h2 = panelHeight - 20;
	g.setClip(x,y,w2,h2);
	switch (selectedTab){
	case 0:
            drawStatsTab(x,y,w2,h2,g);     
	    break;
	case 1:
	    drawItemsTab(x,y,w2,h2,g);
	    break;	    
	case 2:
	    drawSkillsTab(x,y,w2,h2,g);	    
	    break;
	case 3:
	    try{
		drawGrid(x+w2/10,y+h2/10,w2*4/5,h2*4/5,true,g);
	    }catch(Exception ex){
		System.out.println("drawMicroMap error:"+ex);
	    }
	    break;
	}      
	//left arrow 
	int arrowW = hudImages[7].getWidth()/2;
	int arrowH = hudImages[7].getHeight();
	int tempX1 = panelX+10;
	int tempY1 = panelY - arrowH - 2;
	//arrows swing back and forth
	int offset = ((tick&511)*13)>>10;
	tempX1 -= offset;
	g.setClip(0,0,screenWidth2,screenHeight2);
	g.clipRect(tempX1,tempY1,arrowW,arrowH);
	g.drawImage(hudImages[7],tempX1,tempY1,
		Graphics.TOP|Graphics.LEFT);          
	//right arrow
	tempX1 = panelX + panelWidth  - arrowW - 10 + offset;
	g.setClip(0,0,screenWidth2,screenHeight2);
	g.clipRect(tempX1,tempY1,arrowW,arrowH);
	// hudImages[7] holds two arrows side by side; the right arrow uses the second half.
	g.drawImage(hudImages[7],tempX1-arrowW,tempY1,
            Graphics.TOP|Graphics.LEFT);
    }
    private void drawSkillsTab(int x, int y, int width, int height, Graphics g){
        int imgNum = 12;
        //frame width of the animated background
        int bgWidth = Actor.cumulativeOffsets[12][imgNum+1] -
                    Actor.cumulativeOffsets[12][imgNum];
        heroInset = Math.min(heroInset, bgWidth);
        int wallNum = (int)(System.currentTimeMillis()>>7)&3;
        if( wallNum == 0 ){
            imgNum += 1;
        } else if( wallNum == 2 ){
            imgNum += 2;
        }
        //sliding background        
        g.setClip(0,0,screenWidth2,screenHeight2);
        g.clipRect(x, y, bgWidth,32);
        if(heroImage != null){
	    g.drawImage(heroImage, x-Actor.cumulativeOffsets[12][imgNum],
		y, Graphics.TOP|Graphics.LEFT);
	}
        //draw selection
        int tileWidth = 24;
        int tileHeight = 24;
        // Leaves room for 4 tiles even though weaponIds has 3. With width 156: (156-31-96)/5 =
        // 5.
        int space = (width - 31 - tileWidth*4)/5;
        
        int tempX = Math.max(x + heroInset, x + width - ((tileWidth+space)*4));
        int tempY = y;
        for(int i2=0; i2< weaponIds.length; i2++){
            //draw shadow
	    g.setClip(x,y,width,32+4);
	    g.clipRect(tempX+1, tempY+1, tileWidth+1, tileHeight+1);
            g.setColor(0x8e8472);
            g.fillRect(tempX+1, tempY+1, tileWidth+1, tileHeight+1);
	    //draw border
	    g.setClip(x,y,width,32+4);
            g.clipRect(tempX-1, tempY-1, tileWidth+1, tileHeight+1);
            g.setColor(0xebcc4f);
            g.drawRect(tempX-1, tempY-1, tileWidth+1, tileHeight+1);
            //draw area
            g.setColor(0xdd7733);
            // A nonzero trophy marks the slot unlocked. Only unlocked slots show their
            // 22-pixel-wide icon from largeItemsImage.
            if( unlockFlags[weaponIds[i2]] != 0 ){
                g.setColor(0xfebb31);
            }
            g.fillRect(tempX,tempY,tileWidth,tileHeight);
            if( unlockFlags[weaponIds[i2]] != 0 ){
                if( i2 == currentSlot && skillFocused ){
                    g.setColor(0xffff00);
                    g.setClip(0,0,screenWidth2,screenHeight2);
                    g.fillRect(tempX, tempY, tileWidth, tileHeight);
                }
                int tempY2 = tempY + 1;
                int tempX2 = tempX + 1;
                g.clipRect(tempX2, tempY2, tileWidth-2, tileHeight-2);
                g.drawImage(largeItemsImage, tempX2 -
                    weaponIds[i2]*(tileWidth-2), tempY2,
                        Graphics.TOP|Graphics.LEFT);
            }
            if( i2 == currentSlot ){
                //draw selection if there is one
                drawSelectionBorder(g,tempX,tempY,tileWidth, tileHeight);
            }
            tempX += tileWidth + space;
        }
        
        //text area
	int x2 = x;
	int y2 = y+30;
	int w2 = width;
	int h2 = height-30;
	g.setClip(x2,y2,w2,h2);	
	g.setColor(0);
	g.fillRect(x2,y2,w2,h2);
	try{
	    // currentSlot indexes both weaponIds and skillTextIds, so the two arrays must keep the same
	    // length and order.
	    if( unlockFlags[weaponIds[currentSlot]] != 0 ){
		Font defaultFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
		int h3 = defaultFont.getHeight();
		int topPadding = (h3<<1)/5;
		if( skillFocused ){
		    if( pageIndex > 0 ){
			//draw up pointer
			DialogScreen.drawUpArrow(g, x2+(w2>>1), y2-6, true);
		    }
		    if( !atLastPage ) {
			//draw down pointer
			DialogScreen.drawArrow(g, x2+(w2>>1), y2+h2-6, false);
		    }
		}
		lineCount = (h2-topPadding*2)/h3;		    
		if( skillTextStale ){
		    skillTextStale = false;
		    String[] pages2 = null;
		    String str2 = "";
		    try{
			str2 = ImageLoader.loadText(skillTextIds[currentSlot]);
		    }catch(Exception ex){
			//use default
		    }
		    pages2 =
			DialogScreen.wrapLines(str2,w2, defaultFont);
		    skillLineCount = pages2.length;
		    if( lineCount > skillLineCount ){
			lineCount = skillLineCount;
			atLastPage = true;
		    } else {
			atLastPage=false;
		    }
		    wrapTextLines(skillTextIds,currentSlot,lineCount,w2,defaultFont);	    
		    pageIndex = 0;
		}			    
		if( skillPages != null ){
		    g.setFont(defaultFont);
		    g.setColor(0xffffff);
		    g.setClip(0,0,screenWidth2,screenHeight2);
		    for(int i2 = 0; i2 < skillPages[pageIndex].length; i2++){
			g.drawString(skillPages[pageIndex][i2],
			    x2,y2+topPadding,Graphics.TOP|Graphics.LEFT);
			y2 += h3;
		    }
		}		    
	    }
	} catch (Exception ex){
	}
    }
    private void wrapTextLines(short[] nodePage,int slot,int lines,int width,Font defaultFont){
	if( currentSlot == -1 ){return;}
	String text = "";
	try{
	    text = ImageLoader.loadText(nodePage[slot]);
	}catch(Exception ex){
		//use default				
	    }
	skillPages = DialogScreen.wrapText(text,lines,width, defaultFont);
    }
    private void drawSelectionBorder(Graphics g, int x, int y, int width, int height){
        if( !skillFocused ){
	    if( ((System.currentTimeMillis()>>7)%2) == 0 ){
		x+=1;
		y+=1;
		width-=2; //keep within bounds
		height-=2; //keep within bounds
	    }	    
	}
    	g.setClip(0,0,screenWidth2,screenHeight2);
	int length = 5;
	//top left corner
	int xCopy = x-1;
	int yCopy = y-1;		
	g.setColor(0);
	g.fillRect(xCopy+1,yCopy,length,1);
	g.fillRect(xCopy,yCopy+1,1,length);
	g.setColor(0xffffff);
	g.fillRect(xCopy+1,yCopy+1,length-1,1);
	g.fillRect(xCopy+1,yCopy+1,1,length-1);
	//bottom left corner
	xCopy = x-1;
	yCopy = y+height;
	
	g.setColor(0);
	g.fillRect(xCopy,yCopy-length,1,length);
	g.fillRect(xCopy+1,yCopy,length,1);
	g.setColor(0xffffff);
	g.fillRect(xCopy+1,yCopy-length,1,length-1);
	g.fillRect(xCopy+1,yCopy-1,length-1,1);	
	//top right corner
	xCopy = x+width;
	yCopy = y-1;
	g.setColor(0);
	g.fillRect(xCopy-length,yCopy,length,1);
	g.fillRect(xCopy,yCopy+1,1,length);
	g.setColor(0xffffff);
	g.fillRect(xCopy-length,yCopy+1,length-1,1);
	g.fillRect(xCopy-1,yCopy+1,1,length-1);					    
	
	//bottom right corner
	xCopy = x+width;
	yCopy = y+height;
	g.setColor(0);
	g.fillRect(xCopy-length,yCopy,length,1);
	g.fillRect(xCopy,yCopy-length,1,length);
	g.setColor(0xffffff);
	g.fillRect(xCopy-length,yCopy-1,length,1);
	g.fillRect(xCopy-1,yCopy-length,1,length);
    }

   private void drawItemsTab(int x, int y, int width, int height, Graphics g) {
      int frame = 12;
      int phase = (int)(System.currentTimeMillis() >> 7) & 3;
      if (phase == 0) {
         ++frame;
      } else if (phase == 2) {
         frame = frame + 2;
      }

      g.setClip(0, 0, screenWidth2, screenHeight2);
      g.clipRect(x, y, Actor.cumulativeOffsets[12][frame + 1] - Actor.cumulativeOffsets[12][frame], 32);
      if (heroImage != null) {
         g.drawImage(heroImage, x - Actor.cumulativeOffsets[12][frame], y, Graphics.TOP | Graphics.LEFT);
      }

      int slotW = 24;
      int slotH = 24;
      int gap = (width - 31 - slotW * 3) / 4;
      int minSlotX = x + 7 + 24;
      int rightSlotX = x + width - (slotW + gap) * 3;
      int slotX = Math.max(minSlotX, rightSlotX);
      int slotY = y + 10;

      for(int slot = 0; slot < 3; slot++) {
         g.setClip(x, y, width, 36);
         g.clipRect(slotX + 1, slotY + 1, slotW + 1, slotH + 1);
         g.setColor(-7437198);
         g.fillRect(slotX + 1, slotY + 1, slotW + 1, slotH + 1);
         g.setClip(x, y, width, 36);
         g.clipRect(slotX - 1, slotY - 1, slotW + 1, slotH + 1);
         g.setColor(-1323953);
         g.drawRect(slotX - 1, slotY - 1, slotW + 1, slotH + 1);
         g.setColor(-2263245);
         if (unlockFlags[slot] != 0) {
            g.setColor(-83151);
         }

         g.fillRect(slotX, slotY, slotW, slotH);
         if (unlockFlags[slot] != 0) {
            // the first slot shows an alternate icon while flag 3 is set
            if (slot == 0 && unlockFlags[3] != 0) {
               int iconY = slotY + 1;
               int iconX = Math.max(minSlotX, rightSlotX) + 1;
               g.clipRect(iconX, iconY, slotW - 2, slotH - 2);
               // largeItemsImage is a strip of 22-px icons; this alternate icon is the fourth one.
               g.drawImage(largeItemsImage, iconX - 3 * (slotW - 2), iconY, Graphics.TOP | Graphics.LEFT);
            } else {
               int iconY = slotY + 1;
               int iconX = slotX + 1;
               g.clipRect(iconX, iconY, slotW - 2, slotH - 2);
               g.drawImage(largeItemsImage, iconX - slot * (slotW - 2), iconY, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(x, y, width, 36);
            g.clipRect(slotX + 17, slotY + 12, 9, 9 + 1);
            if (slot == 2 || slot == 0) {
               g.drawImage(hudImages[1], slotX + 17 - 9 * unlockFlags[slot], slotY + 12, Graphics.TOP | Graphics.LEFT);
            }
         }

         slotX += slotW + gap;
      }

      int listX = x;
      int listTop = y + 36;
      int listWidth = width;
      int listHeight = height - 36 - 10;
      int listY = listTop + (listHeight - 28 - itemRowCount * lineHeight) / 3;
      rowsPerPage = listHeight / lineHeight;
      int pad = lineHeight * 2 / 5;
      atListEnd = false;
      // Total content height is the 28-px slot row, a two-fifths-line pad, the text rows and one
      // pixel. On overflow, scrollCount becomes the fewest 28-px steps that make it fit: 200
      // against 150 gives 50 / 28 = 1, which still overflows, so 2. Only a scroll that has reached
      // that far is pulled back and marked as the list end.
      int contentHeight = 28 + pad + itemRowCount * lineHeight + 1;
      if (contentHeight <= listHeight) {
         atListEnd = true;
         scrollCount = 0;
      } else if (contentHeight - 28 * scrollCount < listHeight) {
         scrollCount = Math.abs(contentHeight - listHeight);
         scrollCount = scrollCount / 28;
         if (contentHeight - 28 * scrollCount >= listHeight) {
            ++scrollCount;
         }

         atListEnd = true;
      }

      this.drawItemSlots(listX, listY, listWidth, listHeight, 28 * scrollCount - 1, g);
   }

   private void drawItemSlots(int x, int y, int width, int height, int scroll, Graphics g) {
      int slotW = 19;
      int slotH = 24;
      int gap = (width - slotW * 4) / 5;
      if (gap > 10) {
         gap = 9 + 6;
      }

      int slotX = (width + x - (slotW + gap) * 4 << 1) / 3;
      int slotY = y - scroll;

      for(int slot = 0; slot < 4; slot++) {
         g.setClip(x, y, width, height);
         g.setColor(9917747);
         g.fillRect(slotX - 1, slotY - 1, slotW + 2, slotH + 2);
         g.setColor(0);
         g.fillRect(slotX, slotY, slotW, slotH);
         // -1 marks an empty slot. Otherwise the itemIcons entry is a pixel offset into smallItemsImage, and the
         // count is drawn only when it is above 1.
         if (itemIcons[slot] != -1) {
            g.clipRect(slotX + 1, slotY + 5, 9 + 8, 9 + 8);
            g.drawImage(smallItemsImage, slotX + 1 - itemIcons[slot], slotY + 5, Graphics.TOP | Graphics.LEFT);
            g.setClip(slotX + 1, slotY + 1, 9 + 8, slotH);
            g.clipRect(slotX + 8, slotY + 14, 9, 9 + 1);
            if (itemAmounts[slot] > 1) {
               g.drawImage(hudImages[1], slotX + 8 - 9 * itemAmounts[slot], slotY + 14, Graphics.TOP | Graphics.LEFT);
            }
         }

         slotX += slotW + gap;
      }

      int rowWidth = width * 7 / 8;
      int rowX = x + (width - rowWidth >> 1);
      g.setClip(0, 0, screenWidth2, screenHeight2);
      int pad = lineHeight / 5;
      int textY = y - 28 * scrollCount + 1 + (28 + pad);
      int firstTextY = textY;
      g.setColor(0);

      for(int row = 0; row < itemRowCount; row++) {
         g.fillRect(rowX, textY - pad, rowWidth, lineHeight + (pad << 1));
         textY += lineHeight;
      }

      textY = firstTextY;
      g.setColor(16777215);
      int margin = (2234 * screenWidth2 >> 16) + 4;
      int textX = rowX + (margin >> 1);
      int textWidth = rowWidth - margin;

      for(int row = 0; row < itemRowCount; row++) {
         this.drawRowText(itemTabLabels[row], itemTabValues[row], itemTabSuffixes[row], g, textX, textWidth, textY);
         textY += lineHeight;
      }

   }

   private void drawStatsTab(int x, int y, int width, int height, Graphics g) {
      int frame = 12;
      int frameWidth = Actor.cumulativeOffsets[12][frame + 1] - Actor.cumulativeOffsets[12][frame];
      this.heroInset = Math.min(this.heroInset, frameWidth);
      int phase = (int)(System.currentTimeMillis() >> 7) & 3;
      if (phase == 0) {
         ++frame;
      } else if (phase == 2) {
         frame = frame + 2;
      }

      g.setClip(0, 0, screenWidth2, screenHeight2);
      g.clipRect(x, y, frameWidth, 32);
      if (heroImage != null) {
         g.drawImage(heroImage, x - Actor.cumulativeOffsets[12][frame], y, Graphics.TOP | Graphics.LEFT);
      }

      int listX = x + this.heroInset;
      int listY = y;
      int listWidth = width - this.heroInset;
      int listHeight = height;
      if (!atListEnd) {
         DialogScreen.drawArrow(g, screenWidth2 - 12 >> 1, listY + listHeight - 2 - 12, false);
      }

      if (scrollCount > 0) {
         DialogScreen.drawUpArrow(g, screenWidth2 - 10 >> 1, listY + 2, true);
      }

      int rowHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
      g.setClip(0, 0, screenWidth2, screenHeight2);
      int firstRowY = listY + (rowHeight >> 1);
      rowsPerPage = (listHeight - rowHeight) / rowHeight;
      if (rowsPerPage > statRowCount) {
         rowsPerPage = statRowCount;
      }

      listEnd = scrollCount + rowsPerPage;
      atListEnd = false;
      if (listEnd >= statRowCount) {
         scrollCount = statRowCount - rowsPerPage;
         listEnd = statRowCount;
         atListEnd = true;
      }

      g.setColor(0);
      int topRowY = firstRowY;
      int margin = 2234 * screenWidth2 >> 16;
      int padding = margin + (1 + 1 + 1 + 1);
      int textX = listX + (padding >> 1);
      int textWidth = listWidth - padding;
      int rowY = firstRowY;

      for(int row = scrollCount; row < listEnd; row++) {
         // statValues goes in the middle slot because fillStatsRows stores the numbers there and
         // the "/max" parts in statSuffixes, so each number ends where its right-aligned suffix
         // begins.
         this.drawRowText(statLabels[row], statValues[row], statSuffixes[row], g, textX, textWidth, rowY);
         rowY += rowHeight;
      }

   }

   // Draws the 9x9 map grid with visited, special and cursor cells; returns the grid height.
   private int drawGrid(int x, int y, int width, int height, boolean scrollable, Graphics g) {
      int cramped = 0;
      // The grid uses three quarters of the width, with each of the 9 cells (size - 4) / 9 px
      // inside a 4-px frame. Under 2 px per row, rows are forced to 2 px and cramped marks the grid
      // as scrollable.
      int gridSpan = width * 3 >> 2;
      int rowSpan = height;
      int cellW = (gridSpan - 4) / 9;
      int cellH = (rowSpan - 4) / 9;
      if (cellH < 2) {
         cramped = 1;
         cellH = 2;
      }

      int gridH = 9 * cellH + 4;
      int gridW = 9 * cellW + 4;
      int scrollStep = gridH / 3;
      if (scrollable) {
         this.atListEnd = false;
         if (cramped == 0) {
            this.atListEnd = true;
            this.scrollCount = 0;
         } else if (gridH - this.scrollCount * scrollStep < height) {
            this.scrollCount = Math.abs(gridH - height);
            this.scrollCount = this.scrollCount / scrollStep;
            if (gridH - this.scrollCount * scrollStep >= height) {
               ++this.scrollCount;
            }

            this.atListEnd = true;
         }
      }

      g.setColor(-7437198);
      int rowY = y - this.scrollCount * scrollStep;
      int gridX = screenWidth2 - gridW >> 1;
      g.drawRect(gridX, rowY, gridW - 2, gridH - 2);
      rowY += 2;
      gridX += 2;
      int gridY = rowY;

      for(int row = 0; row < 9; row++) {
         int cellX = gridX;

         for(int col = 0; col < 9; col++) {
            g.setColor(-3951201);
            g.fillRect(cellX, rowY, cellW - 1, cellH - 1);
            cellX += cellW;
         }

         rowY += cellH;
      }

      int cellSide = cellH;
      if (cellW < cellH) {
         cellSide = cellW;
      }

      int markerSize;
      if ((cellSide & 1) == 0) {
         markerSize = cellSide >> 1;
      } else {
         markerSize = cellSide >> 1;
         ++markerSize;
         if (markerSize < 1) {
            markerSize = 1;
         }
      }

      // cellColumns, cellRows and visitedCells are parallel by cell index; the length of cellColumns
      // sets how many cells are drawn.
      int cellCount = this.cellColumns.length;
      int stepCellCount = stepCells.length;
      // the cursor blinks with the tick counter
      boolean blinkOn = (this.tick & 511) < 256;

      for(int cell = 0; cell < cellCount; cell++) {
         int cy = gridY + cellH * this.cellRows[cell];
         int cx = gridX + cellW * this.cellColumns[cell];
         // stepCells maps storyStep to a cell. That cell takes the highlight color over the
         // visited color, but only when storyStep is within the table.
         if (storyStep < stepCellCount && stepCells[storyStep] == cell) {
            g.setColor(-24064);
            g.fillRect(cx, cy, cellW - 1, cellH - 1);
         } else if (this.visitedCells[cell] == 1) {
            g.setColor(-9264868);
            g.fillRect(cx, cy, cellW - 1, cellH - 1);
         }

         if (this.currentCell == cell && blinkOn) {
            g.setColor(16711680);
            g.fillRect(cx + (cellW - markerSize >> 1), cy + (cellH - markerSize >> 1), markerSize, markerSize);
         }
      }

      return gridH;
   }

   /**
    * The right text ends at x + width, the middle text ends where the right one begins, and the
    * left text starts at x. Empty strings are skipped.
    */
   private void drawRowText(String left, String middle, String right, Graphics g, int x, int width, int y) {
      Font rowFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      g.setFont(rowFont);
      int rightX = x + width - rowFont.stringWidth(right);
      if (left.length() > 0) {
         g.drawString(left, x, y, Graphics.TOP | Graphics.LEFT);
      }

      if (right.length() > 0) {
         g.drawString(right, rightX, y, Graphics.TOP | Graphics.LEFT);
      }

      if (middle.length() > 0) {
         g.setFont(rowFont);
         g.drawString(middle, rightX - rowFont.stringWidth(middle), y, Graphics.TOP | Graphics.LEFT);
      }

   }

   private void showDialog(String text) {
      this.layoutPanel();
      int boxWidth = 9 * this.panelWidth / 10;
      int boxX = screenWidth2 - boxWidth >> 1;
      int boxHeight = this.panelHeight - 1 - 1 - 2;
      DialogScreen.showBox(boxX, this.panelY + (this.panelHeight - boxHeight >> 1), boxWidth, boxHeight, 0, DialogScreen.lastFlag, -12505831);
      DialogScreen.showPages(text);
   }

   private void showResultMessage() {
      String text;
      if (this.resultStep == 0) {
         String[] args = new String[]{"" + this.battleExp, "" + this.battleGold};
         text = ImageLoader.loadText(33, args);
      } else if (this.resultStep == 1) {
         // heroLevel is the zero-based level, so the new level shows as heroLevel + 2. The table lookups
         // need heroLevel + 1 below 30.
         String[] levelArgs = new String[]{"" + (this.heroLevel + 2)};
         text = ImageLoader.loadText(34, levelArgs);
         if (levelAttackTable[this.heroLevel + 1] > levelAttackTable[this.heroLevel]) {
            text = text + ImageLoader.loadText(35);
         }

         if (levelDefenseTable[this.heroLevel + 1] > levelDefenseTable[this.heroLevel]) {
            text = text + ImageLoader.loadText(36);
         }

         text = text + ImageLoader.loadText(37);
      } else {
         text = ImageLoader.loadText(38);
      }

      // Set before showDialog, which hands DialogScreen.lastFlag to DialogScreen.showBox.
      DialogScreen.lastFlag = 1;
      this.showDialog(text);
   }

   private void updateLayout() {
      this.contentWidth = this.panelWidth - 4 * 5;
      this.resetSelection();
   }

   private void resetSelection() {
      this.selectedTab = 0;
   }

   private void fillStatsRows() {
      int rows = 18;
      this.statLabels = new String[rows];
      this.statSuffixes = new String[rows];
      this.statValues = new String[rows];

      for(int i = 0; i < rows; i++) {
         this.statLabels[i] = "";
         this.statSuffixes[i] = "";
         this.statValues[i] = "";
      }

      this.statRowCount = 0;
      this.statRowCount = this.addWrappedRow(ImageLoader.loadText(22), "" + player.attack, "/10", this.statLabels, this.statValues, this.statSuffixes, this.statRowCount);
      this.statRowCount = this.addWrappedRow(ImageLoader.loadText(24), "" + this.defense, "/7", this.statLabels, this.statValues, this.statSuffixes, this.statRowCount);
      this.statRowCount = this.addWrappedRow(ImageLoader.loadText(23), "" + player.health, "/" + player.maxHealth, this.statLabels, this.statValues, this.statSuffixes, this.statRowCount);
      String expSuffix = "";
      if (this.heroLevel < expTable.length - 1) {
         expSuffix = "/" + expTable[this.heroLevel + 1];
      }

      this.statRowCount = this.addWrappedRow(ImageLoader.loadText(26), "" + this.experience, expSuffix, this.statLabels, this.statValues, this.statSuffixes, this.statRowCount);
      this.statRowCount = this.addWrappedRow(ImageLoader.loadText(25), "" + (this.heroLevel + 1), "", this.statLabels, this.statValues, this.statSuffixes, this.statRowCount);
   }

   private void fillItemTabRows() {
      this.itemTabLabels = new String[3];
      this.itemTabValues = new String[3];
      this.itemTabSuffixes = new String[3];

      for(int i = 0; i < 3; i++) {
         this.itemTabLabels[i] = "";
         this.itemTabValues[i] = "";
         this.itemTabSuffixes[i] = "";
      }

      this.itemRowCount = 0;
      this.itemRowCount = this.addWrappedRow(ImageLoader.loadText(27), "" + this.gold, "", this.itemTabLabels, this.itemTabValues, this.itemTabSuffixes, this.itemRowCount);
   }

   // Wraps the label into rows and places the value and suffix on the last row that fits; returns the next free row.
   private int addWrappedRow(String label, String value, String suffix, String[] labels, String[] values, String[] suffixes, int row) {
      int margin = 2234 * screenWidth2 >> 16;
      // Available width is contentWidth less 8 px padding and the screen-width margin; contentWidth is set
      // by updateLayout.
      int maxWidth = this.contentWidth - 4 - 4 - margin;
      String[] lines = DialogScreen.wrapLines(label, maxWidth, this.font);
      int lineTotal = lines.length;

      for(int i = 0; i < lineTotal - 1; i++) {
         labels[row++] = lines[i];
      }

      String lastLine = lines[lineTotal - 1];
      int lastLineWidth = this.font.stringWidth(lastLine + " ");
      int valueWidth = this.font.stringWidth(value);
      int suffixWidth = this.font.stringWidth(suffix);
      labels[row] = lastLine;
      if (lastLineWidth + valueWidth <= maxWidth) {
         values[row] = value;
         if (lastLineWidth + valueWidth + suffixWidth <= maxWidth) {
            suffixes[row] = suffix;
         } else {
            ++row;
            suffixes[row] = suffix;
         }
      } else {
         ++row;
         values[row] = value;
         suffixes[row] = suffix;
      }

      ++row;
      return row;
   }

   private void clearRows() {
      this.statLabels = null;
      this.statSuffixes = null;
      this.statValues = null;
      this.itemTabLabels = null;
      this.itemTabValues = null;
      this.itemTabSuffixes = null;
   }

   public void drawTiledBackground(int x, int y, int width, int height, Image image, Graphics g, boolean withTabs) {
      // The header appears only in state 3: a black panel in a colored frame, with tabCount copies
      // of hudImages[2] laid right to left and centered on screen.
      if (withTabs && gameState == 3) {
         g.setClip(0, 0, screenWidth2, screenHeight2);
         g.setColor(-2263245);
         g.drawRect(this.panelX - 2, this.panelY - 22, this.panelWidth + 4, this.panelHeight + 23);
         g.setColor(0);
         g.fillRect(this.panelX + -1, this.panelY + -21, this.panelWidth + 2, this.panelHeight + 22);
         int tabW = hudImages[2].getWidth();
         int tabH = hudImages[2].getHeight();
         int tabsX = screenWidth2 - ((this.tabCount - 1) * this.tabSpacing + tabW) >> 1;
         int tabsY = this.panelY + 2 - tabH / 2;

         for(int tab = 0; tab < this.tabCount; tab++) {
            g.setClip(0, 0, screenWidth2, screenHeight2);
            g.clipRect(tabsX + (this.tabCount - 1 - tab) * this.tabSpacing, tabsY, tabW, tabH);
            g.drawImage(hudImages[2], tabsX + (this.tabCount - 1 - tab) * this.tabSpacing, tabsY, Graphics.TOP | Graphics.LEFT);
         }
      }

      // the 14x14 tiles of the image: first column/row for the top-left edge, then the inner tile, last for the far edges
      int tile = 14;
      this.redraw = false;
      int tileY = y;
      int tileX = x;

      while(tileY < y + height - tile) {
         int srcRow;
         if (tileY == y) {
            srcRow = 0;
         } else {
            srcRow = 1;
         }

         for(; tileX < x + width - tile; tileX += tile) {
            int srcCol;
            if (tileX == x) {
               srcCol = 0;
            } else {
               srcCol = 1;
            }

            g.setClip(tileX, tileY, tile, tile);
            g.drawImage(image, tileX - srcCol * tile, tileY - srcRow * tile, Graphics.TOP | Graphics.LEFT);
         }

         g.setClip(x + width - tile, tileY, tile, tile);
         g.drawImage(image, x + width - tile - 2 * tile, tileY - srcRow * tile, Graphics.TOP | Graphics.LEFT);
         tileY += tile;
         tileX = x;
      }

      while(tileX < x + width - tile) {
         int srcCol;
         if (tileX == x) {
            srcCol = 0;
         } else {
            srcCol = 1;
         }

         g.setClip(tileX, y + height - tile, tile, tile);
         g.drawImage(image, tileX - srcCol * tile, y + height - tile - 2 * tile, Graphics.TOP | Graphics.LEFT);
         tileX += tile;
      }

      g.setClip(x + width - tile, y + height - tile, tile, tile);
      g.drawImage(image, x + width - tile - 2 * tile, y + height - tile - 2 * tile, Graphics.TOP | Graphics.LEFT);
   }

   private void drawNumber(int x, int y, int value, Graphics g, boolean signed) {
      int signedValue = value;
      value = Math.abs(value);
      if (signed) {
         int shift = 4;
         if (value >= 10) {
            shift = 9;
         }

         x -= shift;
         if (signedValue > 0) {
            this.drawDigit(x, y, 10, g);
         } else {
            this.drawDigit(x, y, 11, g);
         }

         x += 9;
      }

      if (value >= 100) {
         if (!signed) {
            x -= 4;
         }

         int hundreds = value / 100;
         this.drawDigit(x, y, hundreds, g);
         int rest = value - hundreds * 100;
         x += 9;
         int tens = rest / 10;
         this.drawDigit(x, y, tens, g);
         value = rest - tens * 10;
         x += 9;
      } else if (value >= 10) {
         if (!signed) {
            x -= 4;
         }

         int tens = value / 10;
         this.drawDigit(x, y, tens, g);
         value -= tens * 10;
         x += 9;
      }

      this.drawDigit(x, y, value, g);
   }

   private void drawDigit(int x, int y, int digit, Graphics g) {
      if (this.isOnScreen(x, y, 9, 9 + 1)) {
         this.setClipRect(g, x, y, 9, 9 + 1);
         g.drawImage(hudImages[1], x - digit * 9, y, Graphics.TOP | Graphics.LEFT);
      }

   }

   // Brightens each color channel by brightness/300, capped at 255.
   private int applyBrightness(int color) {
      int amount = this.brightness;
      int red = (color & 16711680) >> 16;
      int green = (color & '\uff00') >> 8;
      int blue = color & 255;
      red += red * amount / 300;
      green += green * amount / 300;
      blue += blue * amount / 300;
      if (red > 255) {
         red = 255;
      }

      if (green > 255) {
         green = 255;
      }

      if (blue > 255) {
         blue = 255;
      }

      return red << 16 | green << 8 | blue;
   }

	private void drawHud(Graphics g) {
		g.setClip(0, 0, screenWidth2, screenHeight2);
		g.clipRect(hudLeft, hudTop, 32, 32);
		g.drawImage(hudImages[3], hudLeft, hudTop, Graphics.TOP | Graphics.LEFT);
		if (brightness > 0) {
			g.setColor(blendColor(applyBrightness(-7904196), applyBrightness(-13472609)));
		} else {
			g.setColor(blendColor(0, -13472609));
		}
		g.setClip(0, 0, screenWidth2, screenHeight2);
		g.fillArc(hudLeft + 2, hudTop + 8, 21, 21, 0, 360);
		int faceX = hudLeft + 3;
		int faceY = hudTop + 9;
		g.setClip(faceX, faceY, 18, 19);
		// The face strip has frames 18 px wide: offset 0 is the first frame, -18 the second and
		// -36 the third. The hurtTimer test is checked before the skill-ready test.
		if (player.hurtTimer > -500) {
			g.drawImage(hudImages[6], faceX - 36, faceY, Graphics.TOP | Graphics.LEFT);
		} else if (skillCharge >= 8000 && unlockFlags[weaponIds[attackType]] != 0) {
			g.drawImage(hudImages[6], faceX, faceY, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(hudImages[6], faceX - 18, faceY, Graphics.TOP | Graphics.LEFT);
		}

		int gaugeX = this.hudLeft + 24;
		int gaugeY = hudTop + 14;
		g.setClip(0, 0, screenWidth2, screenHeight2);
		g.clipRect(gaugeX, gaugeY, hudImages[0].getWidth(), hudImages[0].getHeight());
		g.drawImage(hudImages[0], gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT);
		drawHealthBar(gaugeX, gaugeY, g);

		int weaponX = this.hudLeft - 4;
		int weaponY = hudTop + 2;
		g.setClip(0, 0, screenWidth2, screenHeight2);
		g.clipRect(weaponX, weaponY, hudImages[8].getWidth(), hudImages[8].getHeight());
		g.drawImage(hudImages[8], weaponX, weaponY, Graphics.TOP | Graphics.LEFT);
		if (aliveMonsters > 0 && unlockFlags[weaponIds[attackType]] != 0) {
			drawChargeBar(weaponX, weaponY, g);
		}

		g.setClip(nextBoxX, nextBoxY, 17, 20);
		g.drawImage(hudImages[4], nextBoxX, nextBoxY, Graphics.TOP | Graphics.LEFT);
		int slotW = hudImages[5].getWidth() / 3;
		int slotH = hudImages[5].getHeight() / 2;
		g.setClip(nextBoxX + 3, nextBoxY + 3, slotW, slotH);
		// The flag index wraps on weaponIds.length, but the sprite column wraps on 3. The two
		// agree only while weaponIds has 3 entries. Unlocked slots use the top row; locked ones
		// shift up by slotH to show the bottom row.
		if (unlockFlags[weaponIds[(attackType + 1) % weaponIds.length]] != 0) {
			g.drawImage(hudImages[5], nextBoxX + 3 - (attackType + 1) % 3 * slotW, nextBoxY + 2,
					Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(hudImages[5], nextBoxX + 3 - (attackType + 1) % 3 * slotW, nextBoxY + 2 - slotH,
					Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(currentBoxX, currentBoxY, 17, 20);
		g.drawImage(hudImages[4], currentBoxX, currentBoxY, Graphics.TOP | Graphics.LEFT);
		g.setClip(currentBoxX + 3, currentBoxY + 3, slotW, slotH);
		if (unlockFlags[weaponIds[(attackType + weaponIds.length) % weaponIds.length]] != 0) {
			g.drawImage(hudImages[5], currentBoxX + 3 - (attackType + 3) % 3 * slotW, currentBoxY + 3,
					Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(hudImages[5], currentBoxX + 3 - (attackType + 3) % 3 * slotW, currentBoxY + 3 - slotH,
					Graphics.TOP | Graphics.LEFT);
		}

		// hp / max hp
		int hpX = hudLeft + 32 + 1;
		int slashX = hpX + 9;
		if (player.health >= 100) {
			hpX += 8;
			slashX += 20;
		} else if (player.health >= 10) {
			hpX += 4;
			slashX += 9;
		}
		drawNumber(hpX, hudTop, player.health, g, false);
		drawDigit(slashX, hudTop, 12, g);
		int maxHpX = slashX + 6 + 1;
		if (player.maxHealth >= 100) {
			maxHpX += 8;
		} else if (player.maxHealth >= 10) {
			maxHpX += 4;
		}
		drawNumber(maxHpX, hudTop, player.maxHealth, g, false);

		// gold, drawn digit by digit
		int iconW = 15;
		int iconH = 16;
		int top = this.hudTop;
		int goldIconX = screenWidth2 - 33 - 27 + 13 - iconW;
		g.setClip(goldIconX, top, iconW, iconH);
		g.drawImage(hudImages[4], goldIconX - 17, top, Graphics.TOP | Graphics.LEFT);
		int digitY = top + (iconH - 10);
		int gold = this.gold;
		int digitX = goldIconX + iconW + 3;
		int divisor = 1;
		if (gold >= 1000) {
			divisor = 1000;
		} else if (gold >= 100) {
			divisor = 100;
		} else if (gold >= 10) {
			divisor = 10;
		}
		for (int place = divisor; place != 0; place /= 10) {
			int digit = gold / place;
			drawNumber(digitX, digitY, digit, g, false);
			gold -= digit * place;
			digitX += 9;
		}
	}

	private void drawFadeOut(Graphics g) {
		int fadeLVL = fadeLevel;
		if (fadeLVL > 700)
			fadeLVL = 700;
		else if (fadeLVL < 0)
			fadeLVL = 0;
		g.setClip(0, 0, screenWidth2, screenHeight2);
		g.setColor(2166800);
		g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		// With battleMode at 0 the fade runs toward 700 and then starts the level at
		// player.battleSlot. Otherwise it runs toward 0 and returns to state 2. fadeLevel is clamped
		// to 0..700, so both ends are reachable.
		if (battleMode == 0) {
			if (fadeLVL == 700) {
				startBattle(player.battleSlot);
			}
		} else {
			if (fadeLVL == 0) {
				gameState = 2;
			}
		}
	}

	public void render(Graphics g, boolean sur) {
		Graphics offScreen=backBuffer.getGraphics();
		if(gameLoaded)
		{
			if(redraw)
			{
				SettingsStore.redrawDialog = true;
			}

			if(gameState==9 && skillCharge==1)
			{
				if(redraw)
				{

				    offScreen.setClip(0, 0, screenWidth2, screenHeight2);
					offScreen.setColor(80);
					offScreen.fillRect(0, 0, screenWidth2, screenHeight2);
					DialogScreen.paint(offScreen);

					if(DialogScreen.isAtLastPage())
	      			{
						int _y = DialogScreen.lastHeight + DialogScreen.lastY - 13;
	      				offScreen.setColor(80);
	      				offScreen.fillRect(0,_y, screenWidth2, screenHeight2-_y);
	      			}
					redraw=false;
					redrawWorld=false;
				}
			}
			else
			{
				if(gameState==2 || redrawWorld)
				{
					try
					{drawWorld(offScreen);}
					catch(Exception e){	System.out.println("drawGame error:"+e);		}

					if(transitionStep>=1)	//待战斗动画完毕，再调回显示
					{
						if(fadeAlpha >=2048 && transitionStep==2)
						{
							transitionStep=3;
						}
						else
						{
							if(fadeAlpha <=0 &&  transitionStep==5)
							{
								transitionStep=6;
							}
						}

						if(transitionStep==3 || transitionStep==4 )
						{
							offScreen.setColor(80);
							offScreen.setClip(0, 0, screenWidth2, screenHeight2);
							offScreen.fillRect(0,0,screenWidth2, screenHeight2);
						}
					}
				}
			}
			int alpha=fadeAlpha>>3;
			if(fadeAlpha>0)
			{
				tintScreen(alpha,80,offScreen);
			}
			else
			{
				screenTinted=false;
			}

			if(gameState==3)
			{
				drawWorld(offScreen);
				drawTiledBackground(panelX, panelY, panelWidth,
						panelHeight, dialogBgs[0], offScreen, true);
				drawStatusPanel(offScreen);
			}

			if(redraw && (gameState==4 || gameState==5 || gameState==6 ||
					gameState==7 || gameState==11)
			)
			{
				int w=portraitImage.getWidth()/7;
				int h=portraitImage.getHeight();
				// portraitImage is a strip of 7 equal frames. Frame 6 is drawn at the panel's left
				// and frames 0 to 5 at its right. Shifting x by portrait * w inside the clip
				// selects the frame.
				if(portrait!=-1 && portrait==6)
				{

				    offScreen.setClip(0, 0, screenWidth2, screenHeight2);
				    offScreen.clipRect(panelX+10,panelY-40,w,h);

				    offScreen.drawImage(portraitImage,panelX+10-portrait*w,panelY-40,Graphics.TOP|Graphics.LEFT);

				}
				else
				{
					if(portrait!=-1 && portrait <6)
					{

					    offScreen.setClip(0, 0, screenWidth2, screenHeight2);
					    offScreen.clipRect(panelX+panelWidth-50,panelY-40,w,h);

					    offScreen.drawImage(portraitImage,panelX+panelWidth-50-portrait*w,panelY-40,Graphics.TOP|Graphics.LEFT);
					}
				}

				drawTiledBackground(panelX, panelY, panelWidth,
						panelHeight, dialogBgs[0], offScreen, false);
				DialogScreen.paint(offScreen);
				if (gameState == 5 && resultStep == 1 && !levelUpSoundPlayed)
				{
					super.midiPlayer.play(50, 1);
					musicOn = false;
					levelUpSoundPlayed = true;
				}
				else
				{
					// messageSoundPlayed makes the music stop and the sound play only once. levelUpSoundPlayed
					// does the same for the state 5 sound.
					if (gameState == 4 && !messageSoundPlayed)
					{
						messageSoundPlayed = true;
						midiPlayer.stop();
						super.midiPlayer.play(49, 1);
						musicOn = false;
					}
				}
			}
			if (gameState == 10) {
				drawWorld(offScreen);

				drawCinematicBars(offScreen);
			}
			if ((gameState != 1 || redrawWorld)
					&& gameState != 9 && gameState!=12) {
				drawHud(offScreen);
			}
			if (gameState == 8) {
				drawFadeOut(offScreen);
			}
			// redrawWorld only holds for the frame that set it.
			redrawWorld = false;
		}
		if (gameState == 1) {
			drawProgressBar(offScreen);
		}
		else
		{
			if (gameState == 12) {
				if (redraw) {
					SettingsStore.redrawDialog = true;
				}

				// redraw makes this screen repaint once, then it is cleared. The back buffer keeps
				// the image for the following frames.
				if (redraw) {
					offScreen.setClip(0, 0, screenWidth2, screenHeight2);
					offScreen.setColor(10209530);
					offScreen.fillRect(0, 0, screenWidth2, screenHeight2);
					{
						offScreen.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
						{
							offScreen.clipRect(MainMenuScreen.coverPositions[0][0],
									MainMenuScreen.coverPositions[0][1],
									MainMenuScreen.coverImages[0].getWidth() >> 1,
									MainMenuScreen.coverImages[0].getHeight());
							offScreen
									.drawImage(MainMenuScreen.coverImages[0],
											MainMenuScreen.coverPositions[0][0],
											MainMenuScreen.coverPositions[0][1],
											Graphics.LEFT | Graphics.TOP);
						}
					}
					offScreen.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
					{
						offScreen.clipRect(GameMIDlet.screenWidth
								- (MainMenuScreen.coverImages[0].getWidth() >> 1),
								MainMenuScreen.coverPositions[0][1],
								MainMenuScreen.coverImages[0].getWidth() >> 1,
								MainMenuScreen.coverImages[0].getHeight());
						offScreen.drawImage(MainMenuScreen.coverImages[0], GameMIDlet.screenWidth
								- MainMenuScreen.coverImages[0].getWidth(),
								MainMenuScreen.coverPositions[0][1],
								Graphics.LEFT | Graphics.TOP);
					}
					offScreen.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
					offScreen.drawImage(MainMenuScreen.coverImages[1],
							GameMIDlet.screenWidth >> 1,
									GameMIDlet.screenHeight >> 1,
											Graphics.HCENTER|Graphics.VCENTER);

					DialogScreen.drawPageText(offScreen);

					if (DialogScreen.isAtLastPage()) {
						int _y = DialogScreen.lastHeight + DialogScreen.lastY - 13;
						offScreen.setColor(80);
						offScreen.fillRect(0, _y, screenWidth2, screenHeight2 - _y);
					}
					redraw = false;
					redrawWorld = false;
				}
			}
		}
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Blends every pixel toward col by alpha out of 256, and sets screenTinted so the caller knows a
	 * tint was applied this frame. Callers pass fadeAlpha >> 3, so a fadeAlpha of 2048 gives 256,
	 * which is clamped to 255.
	 */
	private void tintScreen(int alpha, int col, Graphics offScreen) {
		if (alpha > 0) {
			screenTinted = true;
			if (alpha > 255)
				alpha = 255;
			offScreen.setClip(0, 0, screenWidth2, screenHeight2);
			backBuffer.getRGB(pixelBuffer, 0, screenWidth2, 0, 0, screenWidth2,
					screenHeight2);
			int alphaOpacity = alpha;
			int inverseAlpha = 255 - alpha;
			int alphaSourceR = ((col & 0xFF0000) * alphaOpacity >> 8) & 0xFF0000;
			int alphaSourceG = ((col & 0x00FF00) * alphaOpacity >> 8) & 0x00FF00;
			int alphaSourceB = ((col & 0x0000FF) * alphaOpacity >> 8) & 0x0000FF;

			int pixelCount = screenWidth2 * screenHeight2;
			int opaqueR = 0;
			for (int pixel = 0; pixel < pixelCount; pixel++) {
				opaqueR = pixelBuffer[pixel];
				pixelBuffer[pixel] = (((opaqueR & 0xFF0000) * inverseAlpha >> 8) & 0xFF0000)
						+ alphaSourceR
						| (((opaqueR & 0x00FF00) * inverseAlpha >> 8) & 0x00FF00)
						+ alphaSourceG
						| (((opaqueR & 0x0000FF) * inverseAlpha >> 8) & 0x0000FF)
						+ alphaSourceB;
			}
			offScreen.drawRGB(pixelBuffer, 0, screenWidth2, 0, 0, screenWidth2,
					screenHeight2, false);
		}
	}

	private void drawProgressBar(Graphics g) {
		final int BAR_W = screenWidth2 >> 2;
		final int BAR_H = screenHeight2 / 42;
		final int BAR_Y = screenHeight2 - screenHeight2 / 21;
		final int BAR_X = (screenWidth2 - BAR_W) >> 1;
		// 设置裁剪区域
		g.setClip(0, 0, screenWidth2, screenHeight2);
		g.setColor(0xf08080);
		g.drawRect(BAR_X - 1, BAR_Y - 1, BAR_W + 2 - 1, BAR_H + 2 - 1);
		g.setColor(0xff3030);
		// loadStep counts up to 17. For a width of 240, BAR_W is 60 and a full bar is 58 px wide.
		// When loadStep is 0 the width is -2, and fillRect draws nothing.
		g.fillRect(BAR_X + 1, BAR_Y + 1, (BAR_W * loadStep) / 17 - 2, BAR_H - 2);
	}

	private void drawWorld(Graphics g) {
		final int viewW = screenWidth2 >= mapCols * tileSize ? mapCols
				* tileSize
				: screenWidth2;
		final int viewH = screenHeight2 >= mapRows * tileSize ? mapRows
				* tileSize
				: screenHeight2;

		final int offsX = (screenWidth2 - viewW) >>  1;
		final int offsY = (screenHeight2 - viewH) >> 1;

		int camX = player.pixelX - (viewW >> 1);
		int camY = player.pixelY - (viewH + player.height >> 1);
		if (camX < 0) {
			camX = 0;
		} else if (camX + viewW > mapCols * tileSize) {
			camX = mapCols * tileSize - viewW;
		}
		if (camY < 0) {
			camY = 0;
		} else if (camY + viewH > mapRows * tileSize) {
			camY = mapRows * tileSize - viewH;
		}
		int mapOffsX = camX - offsX;
		int mapOffsY = camY - offsY;

		g.setClip(0, 0, screenWidth2, screenHeight2);
		if (quakeTimer > 0) {
			drawScrolledMap(g, offsX + (shakeSign * (quakeTimer >> 5)),
					offsY + (shakeSign * (quakeTimer >> 5)), viewW, viewH,
					mapOffsX, mapOffsY);
			mapOffsX += shakeSign * (quakeTimer >> 5);
			mapOffsY += shakeSign * (quakeTimer >> 5);
		} else if (shakeTimer > 0) {
			drawScrolledMap(g, offsX, offsY + (shakeSign *
					(shakeTimer >> 4)),
					viewW, viewH, mapOffsX, mapOffsY);
			mapOffsY += shakeSign * (shakeTimer >> 5);
		} else {
			drawScrolledMap(g, offsX, offsY, viewW, viewH, mapOffsX, mapOffsY);
		}

		drawItems(mapOffsX, mapOffsY, g, true);

		if (lassoX >= 0) {
			drawLasso(mapOffsX, mapOffsY, g);
		}

		for (int i = 0; i < activeSpriteCount; i++) {
			if (sprites[i].mode != 0x4 && sprites[i].ready) {
				try {
					drawActor(sprites[i], mapOffsX, mapOffsY, g);
				} catch (Exception e) {
					System.out.println("drawGameRole error:" + e);
				}
			}
		}

		for (int i = ProjectilePool.count - 1; i >= 0; i--) {
			drawProjectile(i, mapOffsX, mapOffsY, g);
		}

		if (pickupTimer > 0) {
			drawItems(mapOffsX, mapOffsY, g, false);
		}

		try {
			if (quakeTimer > 0) {
				drawRingEffect(mapOffsX, mapOffsY,quakeX,quakeY,quakeTimer,g,true);
			}
		} catch (Exception e) {
			System.out.println("drawFaintDstroy error:" + e);
		}

		if(markerNpc != -1)
			drawMarker(mapOffsX, mapOffsY, g);
	}

	private Actor getRole(int id) {
		Actor role = null;
		switch (id) {
		case 0:
		case 3:
		case 4:
		case 5:
			role = player;
			break;
		}
		return role;
	}

	public void onRoleAction(Actor role) {
		lastState = gameState;
		gameState = 2;
		// pendingState becomes 2, the new state.
		pendingState = gameState;

		switch (role.kind) {
		case 0:
			delayTicks = 2500;
			switch (attackType) {
			case 2:
				delayTicks = 0;
				break;
			}
			break;
		}
	}

	private void startFireRing() {
		for (int i = 0; i < 2; i++) {
			int slotId = player.slots[i];
			ProjectilePool.finish(slotId);
			ProjectilePool.finished[slotId] = true;
		}
		fireEnabled = true;
		shotsFired = 0;
	}

	private void fireNextShot() {
		int slotId = -1;
		if (shotsFired < shotTotal)
		for (int i = 0; i < 2; i++) {
			slotId = player.slots[i];
			if (ProjectilePool.finished[slotId]) {
				break;
			}
			slotId = -1;
		}

		if (slotId != -1) {
			int tY = Actor.getBodyY(player) + (player.height << 15);
			ProjectilePool.setPosition(player.worldX, tY, slotId);
			ProjectilePool.power[slotId] = (byte)player.attack;
			int angle = 0;
			if (player.facing == 0) {	// 左
				angle = 180;
			} else if (player.facing == 1) { // 上
				angle = 270;
			} else if (player.facing == 2) { // 下
				angle = 90;
			}
			ProjectilePool.setVelocity(angle, 36, slotId);
			shotsFired++;
			// After shotTotal shots the count resets and firing stops until fireEnabled is set
			// again.
			if (shotsFired == shotTotal) {
				shotsFired = 0;
				fireEnabled = false;
			}
		}
	}


	private void allocateSlots() {
		if (player.slots == null)
			player.slots = new int[2];
		shotTotal = 0;
		for (int i = 0; i < 2; i++) {

				// shotTotal ends at 2, one slot per loop pass.
				player.slots[shotTotal++] = ProjectilePool.allocate(9);
		}

		shotsFired = 0;
	}

	private void drawSkillEffect(int type, int x, int y, Graphics g) {
		int w = effectImages[1].getWidth() / 3;
		int h = effectImages[1].getHeight();
		// The frame advances every 64 units of animClock and cycles through 3 frames.
		int phase = Math.abs(animClock >> 6) % 3;
		if (type == 0) {
			int frame = phase;

			x = x - (w >> 1);
			y = y - h;
			if(isOnScreen(x,y,w,h))
			{
				setClipRect(g, x, y, w, h);
				frame = (frame + type) % 3;
				if (frame == 0) {
					shakeTimer = 80;	//震动效果
				}
				g.drawImage(effectImages[1],
					x - frame * w,y,Graphics.LEFT|Graphics.TOP);
			}
		} else {
			int frame = phase;
			w=30; h=24;
			x = x - (w >> 1);
			y = y - (h-5);
			if(isOnScreen(x,y,w, h))
			{
					setClipRect(g, x, y, w, h);
					frame = (frame + type) % 3;
					g.drawImage(effectImages[0], x - (207 + (frame * w)),			y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	private void drawCinematicBars(Graphics g) {
		g.setClip(0, 0, screenWidth2, screenHeight2);
		g.setColor(0x00000000);
		g.fillRect(0, screenHeight2 / 2 - 25, screenWidth2, 50);
		 DialogScreen.drawText(g, false,false);
	}


	private void drawRingEffect(int mx,int my,
			int  ox, int oy, int faintTime ,Graphics g,boolean charm) {
		int px=ox-mx;
		int py=oy-my;

		int max=300;
		int size=80;
       	int innR2;
        int outRadius;
		g.setClip(0, 0, screenWidth2, screenHeight2);
		if(!charm)
		{
			size = 62;
			faintTime = (faintTime >> 2);
		}
			innR2=(max-faintTime)*size/max;	//1.0
			g.setColor(0xffffab58);
			g.drawArc(px-(innR2>>1), py-(innR2>>1)-12, innR2 , innR2, 0, 360);

			innR2=(innR2*3)>>2;	//0.75
			g.setColor(0xffdc7317);
			g.drawArc(px-(innR2>>1), py-(innR2>>1)-12, innR2 , innR2, 0, 360);

			innR2=(innR2*3)>>2;	//0.5625
			g.setColor(0xff6a3200);
			g.drawArc(px-(innR2>>1), py-(innR2>>1)-12, innR2 , innR2, 0, 360);



		if(charm)
		{
			innR2=29; outRadius=24;
			px-=(innR2>>1);	py-=1+outRadius;
			if(isOnScreen(px,py, innR2, outRadius))
			{
				setClipRect(g, px, py, innR2, outRadius);
				if(faintTime<(max<<1)/3) px -= (innR2<<1);
				else
				{
								if (faintTime < max / 3)
									px -= (innR2);
							}
						px -= 120;
						g.drawImage(effectImages[0],
								px,
								py, Graphics.LEFT | Graphics.TOP);
					}
				}

	}

    private void drawItems(int worldX, int worldY, Graphics g, boolean allowHidden) {
        for (int index = 0; index < entityCount; index++) {
            // entityVisible holds one row of 6 flags per currentMap, so entityCount must stay at
            // most 6 or flags spill into the next row. Each entityData record is 6 bytes: column,
            // row, type at offset 2, and offset 5 compared against storyStep.
            if (entityVisible[currentMap * 6 + index] == 1 && entityData[index * 6 + 5] <= storyStep &&
                    (allowHidden || index == player.heldItem)) {
                char entityType = (char) entityData[index * 6 + 2];
                boolean largeItem = true;
                int w = 22;
                int h = 22;
                if (entityType >= 7 && entityType <= 12) {
                    w = 17;
                    h = 17;
                    largeItem = false;
                }
                // Centres the sprite in its tile. With tileSize 32 and w 22, the offset is 5.
                int x = entityData[index * 6 + 0] * tileSize - worldX + ((tileSize - w) >> 1);
                int y = entityData[index * 6 + 1] * tileSize - worldY + ((tileSize - h) >> 1);

                if (index == player.heldItem) {
                    x = player.pixelX - worldX - (w >> 1);
                    // A carried item sits above the hero and drops by up to half its height as
                    // pickupTimer falls. With h 22: pickupTimer 0 gives 11, pickupTimer 1000 gives 0.
                    int baseSquish = (1000 - pickupTimer) * h / 2000;
                    y = player.pixelY - worldY - (h >> 1) - player.height - baseSquish;
                } else {
                    int wave = animClock + index * 1234;
                    y += (tileSize * sine(wave >> 3)) / 229376;
                }

                if (isOnScreen(x, y, w, h)) {
                    // horizontal offset of the entity's frame in its sheet
                    int frameX = entityType;
                    switch (entityType) {
                        case 0:
                            frameX = 0;
                            break;
                        case 1:
                            frameX = 22;
                            break;
                        case 2:
                            frameX = 44;
                            break;
                        case 3:
                            frameX = 66;
                            break;
                        case 4:
                            frameX = 88;
                            break;
                        case 5:
                            frameX = 110;
                            break;
                        case 6:
                            frameX = 132;
                            break;
                        case 7:
                            frameX = 0;
                            break;
                        case 8:
                            frameX = 17;
                            break;
                        case 9:
                            frameX = 34;
                            break;
                        case 10:
                            frameX = 51;
                            break;
                        case 11:
                            frameX = 68;
                            break;
                        case 12:
                            frameX = 85;
                            break;
                        default:
                            break;
                    }

                    setClipRect(g, x, y, w, h);
                    int drawX = x - frameX;
                    Image img = null;
                    // Types of 13 and above are large items, so they end up on largeItemsImage as well.
                    if (entityData[index * 6 + 2] >= 7) {
                        img = smallItemsImage;
                    }
                    if (largeItem) {
                        img = largeItemsImage;
                    }
                    // Drawing the whole sheet shifted left by the frame
                    // offset, clipped to w × h, shows a single frame.
                    g.drawImage(img, drawX, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private void drawProjectile(int index, int worldX, int worldY, Graphics g) {
        if (ProjectilePool.state[index] == 2) {
            return;
        }
        byte type = ProjectilePool.type[index];
        byte status = ProjectilePool.state[index];
        int x = ProjectilePool.coarseX[index] - worldX;
        int y = ProjectilePool.coarseY[index] - worldY;
        int w = 0;
        int h = 0;
        short frameX = 0;

        if (type == 0) {
            if (status == 1) {
                w = 9;
                h = 9;
                frameX = smallShotFrameA;
                // The 4-step cycle shows frame A twice (A, B, A, C), so the shot swings back and
                // forth.
                int frameIndex = (animClock >> 6) & 3;
                if (frameIndex == 1) {
                    frameX = smallShotFrameB;
                } else if (frameIndex == 2) {
                    frameX = smallShotFrameA;
                } else if (frameIndex == 3) {
                    frameX = smallShotFrameC;
                }
            }
        } else if (type == 3) {
            if (status != 1) return;
            w = 17;
            h = 25;
            frameX = tallShotFrameA;
            int frameIndex = Math.abs(animClock / 83) % 3;
            if (frameIndex == 1) frameX = tallShotFrameB;
            else if (frameIndex == 2) frameX = tallShotFrameC;
        } else if (type == 1 || type == 10) {
            if (status != 1) return;
            w = 23;
            h = 23;
            frameX = roundShotFrameA;
            int frameIndex = Math.abs(animClock >> 6) % 3;
            if (frameIndex == 1) frameX = roundShotFrameB;
            else if (frameIndex == 2) frameX = roundShotFrameC;
        } else if (type == 2) {
            return;
        } else if (type == 9) {
            if (status == 1) {
                drawSkillEffect(index, x, y, g);
            }
            return;
        } else if (type == 11) {
            if (status != 1) {
                return;
            }
            w = 30;
            h = 43;
            frameX = largeShotFrameA;
            int frameIndex = Math.abs(animClock / 100) % 3;
            if (frameIndex == 1) {
                frameX = largeShotFrameB;
            } else if (frameIndex == 2) {
                frameX = largeShotFrameC;
            }
        }

        int drawX = x - (w >> 1);
        int drawY = y - (h >> 1);

        if (isOnScreen(drawX, drawY, w, h)) {
            setClipRect(g, drawX, drawY, w, h);
            g.drawImage(iconSheet, drawX - frameX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawMarker(int worldX, int worldY, Graphics g) {
        int x = markerX - 7 - worldX;
        int y = markerY - worldY;
        y += (18 * sine(animClock >> 3)) / 229376;
        if (isOnScreen(x, y, 12, 18)) {
            setClipRect(g, x, y, 12, 18);
            g.drawImage(iconSheet, x - 498, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawActor(Actor actor, int worldX, int worldY, Graphics g) {

        if (actor.isAlive() && actor.pixelElevation > 0) {
            drawShadow(actor, worldX, worldY, g);
        }

        byte actorSizeIndex = 0;
        if (actor.category == 0) {
            actorSizeIndex = 12;
        } else if (actor.category == 1) {
            actorSizeIndex = Actor.kindImages[actor.kind];
        } else if (actor.category == 2) {
            actorSizeIndex = 13;
        }

        // bit 0x100 of the frame marks a mirrored frame
        boolean facingRightActor = false;
        int frame = actor.getAnimFrame();
        if ((frame & 256) == 256) {
            frame = frame & 255;
            facingRightActor = true;
        }

        int x = 0;
        int y = 0;

        try {
            if (facingRightActor) {
                // A mirrored frame is looked up from the far end of the row. With frameCounts[row]
                // = 8, frame 2 takes the position of frame 5.
                x = actor.getFrameLeft(actorSizeIndex, Actor.frameCounts[actorSizeIndex] - frame - 1) - worldX;
            } else {
                x = actor.getFrameLeft(actorSizeIndex, frame) - worldX;
            }
            y = actor.getDrawY() - worldY;
            int w = Actor.cumulativeOffsets[actorSizeIndex][frame + 1] - Actor.cumulativeOffsets[actorSizeIndex][frame];
            int h = actor.height;

            if ((actor.isAlive()
                    || actor.category == 0)
                    && isOnScreen(x, y, w, h)) {
                if (actor.shockTimer > 0) {
                    drawRingEffect(worldX, worldY, actor.shockX, actor.shockY, actor.shockTimer, g, false);
                }

                int srcY = 0;
                short srcX = Actor.cumulativeOffsets[actorSizeIndex][frame];
                setClipRect(g, x, y, w, h);
                if (facingRightActor) {
                    g.drawRegion(actor.image, srcX, srcY, w, h, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(actor.image, x - srcX, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception e) {
        }

        if (actor.isAlive()) {
            if (actor.cooldown > 0) {
                drawFloatingIcon(actor, worldX, worldY, g);
            }
            drawStatusIcon(actor, worldX, worldY, g);
        } else if (actor.category == 0) {
            drawFloatingIcon(actor, worldX, worldY, g);
        } else if (actor.category == 1) {
            drawVanish(actor, worldX, worldY, g);
        }

        int hurt = actor.hurtTimer;
        if (hurt > -500) {

            // Example: hurt = 0 gives elapsed 500 and a lift of (250 × 10) >> 9 = 4, so the number
            // sits 19 pixels up. hurt = -499 puts it 29 up.
            int elapsed = hurt + 500;
            int total = 750;

            if (actor.category == 1
                    && actor.isAlive()) {
                int w = (17 * actor.health) / (actor.maxHealth);
                int barY = y - 17;
                int barX = actor.pixelX - worldX - 8;
                g.setClip(0, 0, screenWidth2, screenHeight2);
                int barColor = 0xffff0000;
                if (w > 11) {
                    barColor = 0xff00ff00;
                }
                g.setColor(barColor);
                g.fillRect(barX, barY, w, 2);
            }
            drawNumber(actor.pixelX - worldX - 4, y - (15 + (((total - elapsed) * 10) >> 9)), actor.lastDamage, g, true);

            if (hurt > 0 && actor.lastDamage < 0 && actor.isAlive()) {
                drawTargetRing(actor, worldX, worldY, hurt, g);
            }
        }
    }

    private void drawTargetRing(Actor actor, int worldX, int worldY, int counter, Graphics g) {
        int x = actor.pixelX - worldX;
        int y = actor.getDrawY() + (actor.height >> 1) - worldY;
        x -= 16;
        y -= 16;

        if (isOnScreen(x, y, 33, 33)) {
            short levelBadgeX = levelBadgeSrcX;
            int totalEffectTimer = 83;

            if (counter < totalEffectTimer) {
                levelBadgeX = badgeHighSrcX;
            } else if (counter < totalEffectTimer * 2) {
                levelBadgeX = badgeMidSrcX;
            }

            setClipRect(g, x, y, 33, 33);
            g.drawImage(iconSheet,
                    x - levelBadgeX,
                    y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawVanish(Actor actor, int worldX, int worldY, Graphics g) {
        g.setClip(0, 0, screenWidth2, screenHeight2);
        int time = actor.deathTimer;
        int w = vanishImage.getWidth() / 4;
        int h = vanishImage.getHeight();

        int x = actor.pixelX - worldX;
        int y = actor.getDrawY() + (actor.height >> 1) - worldY + actor.pixelElevation;

        if (time < 100) {
            int growth = w / 6;
            int currentSize = (w << 2) / 3 + time * growth / 100;
            int shade = 255 - (time << 6) / 100;
            g.setColor(shade | (shade << 16 | shade << 8));
            g.fillArc(x - (currentSize >> 1), y - (currentSize >> 1), currentSize, currentSize, 0, 360);

            int r = (currentSize << 2) / 3;
            int shift = 0;
            for (int i = 1; i <= 4; i++) {
                int angle = i * 128 + animClock * (i << shift);
                int px = x + (cosine(angle) * r >> 15);
                int py = y + (sine(angle) * r >> 15);
                g.drawLine(x, y, px, py);
            }
        }

        int chargeX = x - (w >> 1);
        int chargeY = y - (h >> 1);
        if (isOnScreen(chargeX, chargeY, w, h)) {
            setClipRect(g, chargeX, chargeY, w, h);
            g.drawImage(vanishImage,
                    chargeX - time * 4 / 500 * w,
                    chargeY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawFloatingIcon(Actor actor, int worldX, int worldY, Graphics g) {
        int x = actor.pixelX - worldX;
        int y = actor.pixelY - worldY - actor.height - 8;
        // t changes every 256 ticks. Adding slot lets each group flip between the frames at
        // source 480 and 489 on its own.
        int t = (animClock >> 8) + actor.slot;
        int noiseX = x + (cosine(t * 1233) * 4 >> 15);
        int noiseY = y + (sine(t * 1293) * 4 >> 15);

        int xx = noiseX + (cosine(animClock >> 3) * 9 >> 15 >> 1);
        int yy = noiseY + (sine(animClock >> 3) * 10 >> 15 >> 1);

        if (isOnScreen(xx, yy, 9, 10)) {
            setClipRect(g, xx, yy, 9, 10);
            int posX = xx - 480;
            if ((t & 1) == 0) {
                posX -= 9;
            }
            g.drawImage(iconSheet,
                    posX, yy, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawStatusIcon(Actor actor, int worldX, int worldY, Graphics g) {
        if (actor.strikeTimer > 0
                && actor.category == 1) {

            int x = actor.pixelX - worldX;
            int y = actor.pixelY - worldY;
            short iconX;
            int iconW;
            int iconH;

            if (actor.strikeMissed) {
                iconW = 22;
                iconH = 24;
                iconX = largeIconSrcX;
                if (actor.strikeTimer < 100) {
                    iconW = 22;
                    iconX = largeIconLowSrcX;
                }
            } else {
                iconW = 27;
                iconH = 27;
                iconX = smallIconSrcX;
                if (actor.strikeTimer < 100) {
                    iconW = 27;
                    iconX = smallIconLowSrcX;
                }
            }

            y -= iconH;
            x -= iconW >> 1;

            if (isOnScreen(x, y, iconW, iconH)) {
                setClipRect(g, x, y, iconW, iconH);
                if (actor.strikeFacingRight) {
                    g.drawImage(iconSheet, x - iconX, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    drawImageRightAligned(iconSheet, iconX, iconW, x, y, g);
                }
            }
        }
    }

    private void drawShadow(Actor actor, int worldX, int worldY, Graphics g) {
        int w = shadowImage.getWidth();
        int h = shadowImage.getHeight();
        int x = actor.pixelX - (w >> 1) - worldX;
        int y = actor.pixelY - (h >> 1) - worldY;

        if (isOnScreen(x, y, w, h)) {
            setClipRect(g, x, y, w, h);
            g.drawImage(shadowImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void switchSkill() {
        brightness = 300;
        switchPressed = true;
        if (boxShownTime < 3000) {
            // The loop takes at most weaponIds.length steps. If no slot is unlocked, three steps of
            // a three-slot ring land back on the starting slot. weaponIds values index unlockFlags,
            // so unlockFlags needs at least 7 entries.
            int i = weaponIds.length;
            // advance to the next slot whose item is available
            do {
                attackType = (attackType + 1) % weaponIds.length;
            } while (--i > 0
                    && unlockFlags[weaponIds[attackType]] == 0);

            int a = nextBoxX;
            int b = nextBoxY;

            // Swaps the (nextBoxX, nextBoxY) and (currentBoxX, currentBoxY) pairs.
            nextBoxX = currentBoxX;
            nextBoxY = currentBoxY;

            currentBoxX = a;
            currentBoxY = b;
        }
    }

    /**
     * Moves both view positions halfway toward their targets.
     *
     * @return true when every coordinate is already within one pixel of its target
     */
    private boolean easeBoxes() {

        if ((Math.abs(currentBoxX - currentBoxHomeX) < 2) &&
                (Math.abs(currentBoxY - currentBoxHomeY) < 2) &&
                (Math.abs(nextBoxX - nextBoxHomeX) < 2) &&
                (Math.abs(nextBoxY - nextBoxHomeY) < 2)) {
            return true;
        }
        currentBoxX = (currentBoxX + currentBoxHomeX) >> 1;
        currentBoxY = (currentBoxY + currentBoxHomeY) >> 1;
        nextBoxX = (nextBoxX + nextBoxHomeX) >> 1;
        nextBoxY = (nextBoxY + nextBoxHomeY) >> 1;
        return false;
    }// end-of-easeBoxes


    /**
     * Moves the vertical view positions toward their targets by at most the given step.
     *
     * @param step largest move in pixels
     * @return true while either position still differed from its target
     */
    private boolean slideBoxes(int step) {
        if ((currentBoxY != currentBoxHomeY) || (nextBoxY != nextBoxHomeY)) {
            if (Math.abs(currentBoxY - currentBoxHomeY) > step) {
                currentBoxY += (currentBoxY >= currentBoxHomeY) ? (-step) : step;
            } else {
                currentBoxY = currentBoxHomeY - (currentBoxHomeY - currentBoxY) / 2;
            }
            if (Math.abs(nextBoxY - nextBoxHomeY) > step) {
                nextBoxY += (nextBoxY >= nextBoxHomeY) ? (-step) : step;
            } else {
                nextBoxY = nextBoxHomeY - (nextBoxHomeY - nextBoxY) / 2;
            }
            return true;
        }
        return false;
    } // end-of-slideBoxes

    private void returnToLastState() {
        if (lastState == 6) {
            messageId = 56;
            messageArgs = null;
            setState(6);
        } else if (lastState == 7) {
            if (unlockFlags[0] == 3) {
                gameState = 2;
            } else {
                messageId = 57;
                int spellCost = 150;
                if (unlockFlags[0] == 2) {
                    spellCost = 500;
                }
                messageArgs = new String[]{
                        "" + spellCost,
                };

                setState(7);
            }
        } else {
            gameState = lastState;
        }
    } // returnToLastState()


    public void keyPressed(int keyCode, int gameAction) {
        skipSplash = true;
        int action = mapKey(keyCode, gameAction);
        if (gameState != 1 && acceptingKeys &&
                action != -1) {
            if (keysDown < 0) {
                keysDown = 0;
            }
            keysDown++;
            // Only one action is stored until handleAction sets acceptingKeys again. Keys are ignored in
            // state 1 and when mapKey returns -1.
            acceptingKeys = false;
            keyAction = action;
            actionPending = true;
            player.clearKeys();
        }
    } // keyPressed

    public void handleAction() {

        int action = keyAction;

        if (gameState == 12) {

            if (action == 2
                    || action == 4
            ) {
                if (storyStep != 49) {
                    reloadMap();
                    actionPending = false;
                    acceptingKeys = true;
                    return;
                }
                endingReached = true;
                setState(9);
            }
            actionPending = false;
            acceptingKeys = true;
            return;
        }
        player.clearKeys();

        if (gameState != 1) {

            if (action == 8 && nearbyNpc == -1) {
                switchSkill();
            } else if (gameState == 9) {
                if (skillCharge == 1) {
                    // scrollCount counts pages scrolled forward, so scrolling back stops at the
                    // first page.
                    if (action == 0 && scrollCount > 0) {
                        DialogScreen.scrollPage(-1);
                        redraw = true;
                        scrollCount--;
                    } else if (DialogScreen.isAtLastPage() == false
                            && (action == 2
                            || action == 4)) {
                        DialogScreen.scrollPage(1);
                        redraw = true;
                        scrollCount++;
                    }
                }

            } else if (gameState == 2) {

                // Input waits for inputDelay and screenTinted. The menu opens only when
                // battleMode is 0.
                if (inputDelay <= 0 && !screenTinted) {
                    if (action == 5) {
                        if (battleMode == 0 && gameState != 4) {
                            messageId = questMessage;
                            setState(4);
                        }
                    } else if (action == 7) {
                        setState(3);
                    } else if (player.isAlive()) {

                        if (action < 9) {
                            player.pressDirection(action);
                        }

                        if (action == 11
                                && unlockFlags[2] != 0
                                && player.maxHealth != player.health) {
                            player.heal(player.maxHealth - player.health);
                            unlockFlags[2]--;
                        }

                        if (action == 4) {
                            onFire();
                        }
                    }
                }
            } else if (gameState == 6) {

                if (action == 0 && scrollCount > 0) {
                    DialogScreen.scrollPage(-1);
                    redraw = true;
                    --scrollCount;
                } else if (action == 2
                        || action == 4) {

                    if (DialogScreen.isAtLastPage() == true) {
                        lastState = 2;
                        returnToLastState();
                    } else {
                        DialogScreen.scrollPage(1);
                        ++scrollCount;
                        redraw = true;
                    }
                } else if (action == 6) {
                    int healingCost = 50;
                    messageArgs = null;
                    if (gold < healingCost
                            || unlockFlags[2] >= 5) {

                        messageId = 41;
                        setState(4);
                        lastState = 2;
                    } else {
                        gold -= 50;
                        unlockFlags[2]++;
                        messageId = 43;
                        setState(4);
                    }
                }
            } else if (gameState == 7) {
                if (action == 0 && scrollCount > 0) {
                    DialogScreen.scrollPage(-1);
                    redraw = true;
                    --scrollCount;
                } else if (action == 2
                        || action == 4) {
                    if (DialogScreen.isAtLastPage() == true) {
                        lastState = 2;
                        returnToLastState();
                    } else {
                        DialogScreen.scrollPage(1);
                        ++scrollCount;
                        redraw = true;
                    }
                } else if (action == 6) {
                    int cost = unlockFlags[0] == 2 ? 500 : 150;
                    messageArgs = null;
                    if (gold < cost) {
                        messageId = 41;

                        setState(4);
                        lastState = 2;
                    } else {
                        gold -= cost;
                        unlockFlags[0]++;
                        messageId = 43;
                        setState(4);
                    }
                }
            } else if (gameState == 4
                    || gameState == 5) {
                if ((action == 5
                        && gameState == 4)
                        || (DialogScreen.isAtLastPage() == true && (action == 2
                        || action == 4))) {
                    if (gameState == 4) {
                        returnToLastState();
                        if (storyStep == 49) {
                            messageId = 109;
                            messageArgs = null;
                            setState(12);
                            scrollDone = false;
                        }
                    } else {
                        // The first confirm only moves resultStep from 0 to 1. Later confirms
                        // advance scenes.
                        if (resultStep == 0) {
                            resultStep = 1;
                        } else if (canLevelUp()) {
                            levelUp();
                        }

                        if (!canLevelUp() && resultStep == 1) {
                            leaveBattle();
                        } else if (resultStep == 4) {
                            gameLoaded = false;
                            reloadMap();
                        } else {
                            setState(5);
                        }
                    }

                } else if (action == 0 && scrollCount > 0) {

                    DialogScreen.scrollPage(-1);
                    redraw = true;
                    --scrollCount;
                } else if (action == 2
                        || action == 4) {

                    DialogScreen.scrollPage(1);
                    redraw = true;
                    ++scrollCount;
                }
            } else if (gameState == 3) {

                if (action == 4) {
                    if (isSlotUnlocked(selectedTab)) {
                        skillFocused = !skillFocused;
                    }

                } else if (action == 6) {
                    selectedTab--;
                    if (selectedTab < 0) {
                        selectedTab = tabCount - 1;
                    }

                    scrollCount = 0;

                } else if (action == 9) {
                    selectedTab++;
                    if (selectedTab > (tabCount - 1)) {
                        selectedTab = 0;
                    }

                    scrollCount = 0;

                } else if (action == 7) {
                    clearRows();
                    returnToLastState();
                } else if (action == 0) {
                    if (selectedTab == 0) {
                        if (scrollCount > 0) {
                            --scrollCount;
                        }
                    } else if (selectedTab == 2) {
                        if (skillFocused == true) {
                            pageIndex--;
                            pageIndex = Math.max(0, pageIndex);
                            if (skillPages != null) {
                                atLastPage = (pageIndex == (skillPages.length - 1));
                            }
                        }
                    }

                    redraw = true;
                } else if (action == 2) {
                    if (selectedTab == 0) {
                        // Tab 0 scrolls forward only while listEnd is below statRowCount.
                        if (listEnd < statRowCount) {
                            scrollCount++;
                        }
                    } else if (selectedTab == 2) {
                        if (skillFocused == true) {
                            pageIndex++;
                            if (skillPages != null) {
                                pageIndex = Math.min(skillPages.length - 1, pageIndex);
                                atLastPage = (pageIndex == (skillPages.length - 1));
                            }
                        }
                    }

                    redraw = true;
                }
                if (skillFocused == false) {

                    if (action == 3) {

                        if (currentSlot != -1) {

                            int slot = currentSlot;
                            int i = weaponIds.length;

                            // step back to the previous slot whose item is available
                            do {

                                slot--;
                                // Adding the length before the modulo keeps the index
                                // non-negative. The loop stops after at most weaponIds.length steps.
                                slot += weaponIds.length;
                                slot %= weaponIds.length;

                            } while (--i >= 1
                                    && unlockFlags[weaponIds[slot]] == 0);
                            currentSlot = slot;

                            skillTextStale = true;
                        }
                    } else if (action == 1) {
                        if (currentSlot != -1) {

                            int slot = currentSlot;
                            int i = weaponIds.length;
                            do {
                                slot++;
                                slot %= weaponIds.length;
                            } while (--i >= 1
                                    && unlockFlags[weaponIds[slot]] == 0);
                            currentSlot = slot;
                            skillTextStale = true;
                        }
                    }
                }

            }
        }
        actionPending = false;
        acceptingKeys = true;
    }

    private boolean isSlotUnlocked(int index) {
        currentSlot = Math.max(currentSlot, 0);
        currentSlot = Math.min(currentSlot, weaponIds.length - 1);
        return unlockFlags[weaponIds[currentSlot]] != 0;
    }

    private void attackInFront() {
        quakeX = player.pixelX;
        quakeY = player.pixelY;
        quakeTimer = 300;
        if (player.facing == 0) {
            quakeX -= tileSize;
        } else if (player.facing == 1) {
            quakeY -= tileSize;
        } else if (player.facing == 3) {
            quakeX += tileSize;
        } else {
            quakeY += tileSize;
        }

        for(int i = 0; i < monsterCount; ++i) {
            // A sprite is hit when alive, not kind 3 in mode 3, within 48 units of the probe on
            // both axes, and with pixelElevation below the player's height.
            if (monsters[i].isAlive() && (monsters[i].kind != 3 || monsters[i].mode != 3) && Math.abs(quakeX - monsters[i].pixelX) < 48 && Math.abs(quakeY - monsters[i].pixelY) < 48 && monsters[i].pixelElevation < player.height) {
                monsters[i].cooldown = 2600;
                if ((monsters[i].skill & 2) == 2) {
                    monsters[i].cooldown = 1300;
                }

                if (monsters[i].kind == 1) {
                    monsters[i].pixelElevation = 0;
                    monsters[i].elevation = 0;
                }

                monsters[i].resetAggro();
            }
        }

    }

    private void onFire() {
        if (player.cooldown <= 0) {
            // A pending event in nearbyNpc takes priority over an attack. attackType must stay
            // within 0 to 2 to index weaponIds.
            if (nearbyNpc != -1) {
                talkToNpc();
            } else if (unlockFlags[weaponIds[attackType]] != 0 && skillCharge >= 8000 && battleMode == 1) {
                if (attackType == 1) {
                    throwLasso();
                } else if (attackType == 0) {
                    attackInFront();
                } else if (attackType == 2) {
                    startFireRing();
                }

                // Multiplying before dividing keeps precision: defense 3 gives 24000 / 7 - 500
                // = 2928, and defense 7 gives 7500, just under the 8000 needed for the next
                // action.
                skillCharge = 8000 * defense / 7 - 500;
            }

        }
    }

    private void delayInput(int screenDelay) {
        inputDelay = screenDelay;
        player.clearKeys();
    }

    private void talkToNpc() {
        portrait = -1;
        int dialogId = -1;
        byte entryCount = npcSchedules[nearbyNpc][0];
        int entryIndex = 0;

        // Entries are scanned in stored order while their tile does not exceed storyStep, so
        // they must be sorted by tile; dialogId ends as the last entry at or below storyStep. An
        // exact match with flag 1 also advances the stage and stops the scan.
        for(int offset = 1; entryIndex < entryCount && storyStep >= npcSchedules[nearbyNpc][offset + 0]; offset += 3) {
            dialogId = npcSchedules[nearbyNpc][offset + 1] & 255;
            if (storyStep == npcSchedules[nearbyNpc][offset + 0] && npcSchedules[nearbyNpc][offset + 2] == 1) {
                questMessage = dialogId;
                advanceStory(true);
                break;
            }

            ++entryIndex;
        }

        messageArgs = null;
        if (dialogId == -1) {
            if (npcs[nearbyNpc].kind == 1) {
                portrait = 1;
                messageId = 56;
                setState(6);
            } else if (npcs[nearbyNpc].kind == 2) {
                portrait = 2;
                if (unlockFlags[0] == 5) {
                    messageId = 41;
                    setState(4);
                } else {
                    messageId = 57;
                    messageArgs = null;
                    setState(7);
                }
            } else if (npcs[nearbyNpc].kind == 3) {
                if (unlockFlags[1] == 0) {
                    byte itemAmount = 0;
                    int itemIndex = -1;

                    // The amount comes from itemAmounts at the index where itemIcons holds 68;
                    // with no such entry it counts as zero.
                    for(int k = 0; k < itemIcons.length; ++k) {
                        if (itemIcons[k] == 68) {
                            itemIndex = k;
                            break;
                        }
                    }

                    if (itemIndex != -1) {
                        itemAmount = itemAmounts[itemIndex];
                    }

                    if (itemAmount <= 0) {
                        messageId = 58;
                        setState(4);
                    } else if (itemAmount >= 8) {
                        messageId = 59;
                        setState(4);
                    }
                } else {
                    messageId = 60;
                    setState(4);
                }
            }
        } else {
            portrait = npcs[nearbyNpc].kind;
            messageId = dialogId;
            setState(4);
        }

        // Clearing nearbyNpc means the event is handled once; onFire checks it before any
        // attack.
        nearbyNpc = -1;
    }

    private static void findMarkedNpc() {
        markerNpc = -1;
        markerX = -100;
        markerY = -100;

        for(int i = 0; i < npcCount; ++i) {
            byte entryCount = npcSchedules[i][0];
            byte startTile = npcSchedules[i][1 + entryCount * 3 + 0];
            byte endTile = npcSchedules[i][1 + entryCount * 3 + 1];
            if (storyStep >= startTile && storyStep < endTile) {
                int offset = 1;

                for(int entry = 0; entry < entryCount; ++entry) {
                    // The first triple matching storyStep exactly with flag 1 wins; without one,
                    // markerNpc stays -1 and the HUD position stays at -100, off screen.
                    if (storyStep == npcSchedules[i][offset + 0] && npcSchedules[i][offset + 2] == 1) {
                        markerNpc = i;
                        markerX = npcs[i].pixelX;
                        markerY = npcs[i].getDrawY() - 22;
                        return;
                    }

                    offset += 3;
                }
            }
        }
    }

    public void keyRepeated(int code, int action) {
    }

    public void keyReleased(int code, int action) {
        // Only keys that mapKey maps to something other than -1 lower keysDown; keyUp is set on
        // every release.
        releasedAction = mapKey(code, action);
        if (releasedAction != -1) {
            --keysDown;
        }

        keyUp = true;
    }

    public void handleKeyUp() {
        if (acceptingKeys) {
            // Keys are cleared once keysDown drops to zero or below, except in state 12.
            if (keysDown <= 0 && gameState != 12) {
                player.clearKeys();
            }
            keyUp = false;
        }
    }

    public void handleCommand(Command command) {
        if (command == menuCommand) {
            pendingAction = 2;
        }
    }

    private void drawImageRightAligned(Image image, int usedWidth, int margin, int x, int y, Graphics graphics) {
        // Image column width - usedWidth - margin lands on x: a 100-pixel
        // image with usedWidth 60 and margin 10 is drawn from x - 30.
        graphics.drawImage(image, x - (image.getWidth() - usedWidth - margin), y, Graphics.TOP | Graphics.LEFT);
    }

    private void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        if (y < 0) {
            height += y;
            y = 0;
        }

        if (y + height >= screenHeight2) {
            height = screenHeight2 - y;
        }

        graphics.setClip(x, y, width, height);
    }

    private boolean isOnScreen(int x, int y, int width, int height) {
        return x + width > 0 && x < screenWidth2 && y + height > 0 && y < screenHeight2;
    }

    private void allocateFlags(int count) {
        mapCount = count;
        int size;
        // The arrays are created only on the first call, so defeatedFlags set for one map survive later
        // loadMap calls; later calls only change the stride kept in mapCount.
        if (defeatedFlags == null) {
            size = count * maxMonsters * worldCount;
            defeatedFlags = new byte[size];

            for(int i = 0; i < size; ++i) {
                defeatedFlags[i] = 0;
            }

            size = count * 6;
            entityVisible = new byte[size];

            for(int i = 0; i < size; ++i) {
                entityVisible[i] = 1;
            }

            mapSteps = new byte[count];

            for(int i = 0; i < count; ++i) {
                mapSteps[i] = 0;
            }
        }

    }

    public void loadMap(int mapIndex) throws IOException {
        byte[] glyphIds = new byte[glyphCount];
        byte[] monsterSpawns = new byte[maxMonsters * 3];
        byte[] npcSpawns = new byte[maxNpcs * 3];
        npcSchedules = null;
        gateTiles = null;
        mapScripts = null;
        npcSchedules = new byte[maxNpcs][];
        gateTiles = new byte[7][];
        mapTiles = null;
        int objectCount = 0;
        int spawnCount = 0;
        doorCount = 0;
        entranceCount = 0;
        npcCount = 0;
        entityCount = 0;
        gateCount = 0;
        monsterCount = 0;
        int offset = 0;
        if (mapScripts == null) {
            mapScripts = new byte[60];
        }

        for(int i = 0; i < mapScripts.length; ++i) {
            mapScripts[i] = -1;
        }

        int spawnOffset = 0;
        triggerData = new byte[30];
        allocateFlags(24);
        if (!isBossMap(currentMap) && mapCells[currentMap] > 0) {
            currentCell = currentMap;
        }

        // An out-of-range mapIndex keeps the previous arenaIndex.
        if (mapIndex >= 0 && mapIndex < arenaByMap.length) {
            arenaIndex = arenaByMap[mapIndex];
        }

        if (arenaIndex >= 0 && arenaIndex < arenaLayouts.length) {
            int packedIndex = 0;

            // each spawn position is packed as x << 16 | y
            for(int i = 0; i < arenaLayouts[arenaIndex].length; i += 2) {
                arenaSpawns[packedIndex] = arenaLayouts[arenaIndex][i] << 16;
                // y must lie in 0 to 65535 or it spills into x; x 5 and y 7 pack to 327687, which
                // spawnMonsters splits with >> 16 and & 0xffff.
                arenaSpawns[packedIndex] |= arenaLayouts[arenaIndex][i + 1];
                ++packedIndex;
            }
        }

        DataInputStream stream = ImageLoader.openResource((new StringBuffer()).append("map").append(mapIndex).toString());
        // mapGlyphCount must not exceed glyphCount, the size of glyphIds; at end of stream read returns
        // -1 and the glyph loops do not run.
        mapGlyphCount = stream.read();

        for(int i = 0; i < mapGlyphCount; ++i) {
            glyphIds[i] = (byte)stream.read();
        }

        // translate glyph codes into indices of glyphCodes
        for(int i = 0; i < mapGlyphCount; ++i) {
            for(byte code = 0; code < glyphCodes.length; ++code) {
                if (glyphIds[i] == glyphCodes[code]) {
                    glyphIds[i] = code;
                    break;
                }
            }
        }

        mapCols = stream.read();
        mapRows = stream.read();
        int tileCount = mapCols * mapRows;
        mapTiles = new byte[tileCount];
        stream.read();
        stream.read();

        for(int i = 0; i < tileCount; ++i) {
            mapTiles[i] = stream.readByte();
        }

        int entryCount = stream.read();

        for(int entry = 0; entry < entryCount; ++entry) {
            switch (stream.readByte()) {
                case 1:
                    offset = doorCount * 5;
                    doorData[offset++] = stream.readByte();
                    doorData[offset++] = stream.readByte();
                    doorData[offset++] = stream.readByte();
                    doorData[offset++] = stream.readByte();
                    doorData[offset] = stream.readByte();
                    ++doorCount;
                    break;
                case 2:
                    offset = entranceCount * 6;
                    if (isBossMap(currentMap)) {
                        entranceData[offset++] = stream.readByte();
                        entranceData[offset++] = stream.readByte();
                        stream.readByte();
                        entranceData[offset++] = bossStages[bossIndex * 4 + 3];
                        entranceData[offset++] = stream.readByte();
                        stream.readByte();
                        entranceData[offset++] = 0;
                        entranceData[offset] = stream.readByte();
                    } else {
                        entranceData[offset++] = stream.readByte();
                        entranceData[offset++] = stream.readByte();
                        entranceData[offset++] = stream.readByte();
                        entranceData[offset++] = stream.readByte();
                        entranceData[offset++] = stream.readByte();
                        entranceData[offset] = stream.readByte();
                    }

                    ++entranceCount;
                    break;
                case 3:
                    offset = gateCount * 7;

                    for(int k = 0; k < 7; ++k) {
                        gateData[offset] = stream.readByte();
                        ++offset;
                    }

                    ++gateCount;
                    break;
                case 4:
                    mapScripts[spawnOffset++] = stream.readByte();
                    mapScripts[spawnOffset++] = stream.readByte();
                    mapScripts[spawnOffset++] = stream.readByte();
                    break;
                case 5:
                    // triggerData holds 30 bytes, room for three ten-byte triggers.
                    offset = objectCount * 10;
                    triggerData[offset++] = stream.readByte();
                    triggerData[offset++] = stream.readByte();
                    triggerData[offset++] = stream.readByte();
                    triggerData[offset++] = stream.readByte();
                    triggerData[offset++] = stream.readByte();
                    triggerData[offset++] = stream.readByte();
                    triggerData[offset++] = stream.readByte();
                    triggerData[offset++] = stream.readByte();
                    triggerData[offset++] = stream.readByte();
                    triggerData[offset] = stream.readByte();
                    ++objectCount;
                    break;
                case 6:
                    offset = npcCount * 3;
                    npcSpawns[offset++] = (byte)stream.read();
                    npcSpawns[offset++] = (byte)stream.read();
                    npcSpawns[offset] = (byte)stream.read();
                    int dialogIndex = stream.read();
                    int writePos;
                    if (dialogIndex > 0) {
                        int length = dialogData[dialogIndex - 1].length;
                        // The row becomes the dialog triples from dialogData, prefixed by their
                        // count and followed by the two bytes read below, which findMarkedNpc
                        // uses as the start and end of a tile window. A dialog index of 0 gives a
                        // row with no triples.
                        npcSchedules[npcCount] = new byte[1 + length + 2];
                        npcSchedules[npcCount][0] = (byte)(length / 3);
                        writePos = 1;

                        for(int k = 0; k < length; ++k) {
                            npcSchedules[npcCount][writePos++] = dialogData[dialogIndex - 1][k];
                        }
                    } else {
                        npcSchedules[npcCount] = new byte[3];
                        npcSchedules[npcCount][0] = 0;
                        writePos = 1;
                    }

                    npcSchedules[npcCount][writePos++] = stream.readByte();
                    npcSchedules[npcCount][writePos] = stream.readByte();
                    ++npcCount;
                    break;
                case 7:
                    int spawnX = stream.read();
                    int spawnY = stream.read();
                    int spawnType = stream.read();
                    if (isBossMap(currentMap)) {
                        // On boss stages the stored spawn type is still read but replaced by
                        // column 0 of the bossIndex row.
                        spawnType = bossStages[bossIndex * 4];
                    }

                    int spawnPos = spawnCount * 3;
                    monsterSpawns[spawnPos++] = (byte)spawnX;
                    monsterSpawns[spawnPos++] = (byte)spawnY;
                    monsterSpawns[spawnPos] = (byte)spawnType;
                    int dataPos = spawnCount * 3;
                    monsterRules[dataPos++] = stream.readByte();
                    monsterRules[dataPos++] = stream.readByte();
                    monsterRules[dataPos] = stream.readByte();
                    ++spawnCount;
                    break;
                case 8:
                    offset = entityCount * 6;

                    for(int k = 0; k < 6; ++k) {
                        entityData[offset++] = stream.readByte();
                    }

                    ++entityCount;
            }
        }

        stream.close();
        Graphics graphics = tileAtlas.getGraphics();
        short[] tileGlyphs = new short[256];
        short[] glyphStarts = new short[glyphCount];

        short tileCursor = 0;
        int glyphRow = 0;

        // draw each distinct glyph strip once into the canvas, row by row
        for(int i = 0; i < mapGlyphCount; ++i) {
            byte glyph = glyphIds[i];
            // atlasGlyphs remembers which glyph already sits at each atlas row, so a strip drawn for
            // an earlier map is not loaded again and its cached height and span are reused.
            if (atlasGlyphs[glyphRow] != glyph) {
                atlasGlyphs[glyphRow] = glyph;
                if (glyphImages[glyph] == null) {
                    glyphImages[glyph] = ImageLoader.loadImage(glyphCodes[glyph]);
                }

                int rows = glyphImages[glyph].getHeight() / tileSize;
                glyphHeights[glyph] = (byte)rows;
                glyphSpans[glyph] = (byte)(rows * (glyphImages[glyph].getWidth() / tileSize));
                graphics.drawImage(glyphImages[glyph], 0, glyphRow * tileSize, Graphics.TOP | Graphics.LEFT);
                // The source image is dropped once it is copied into tileAtlas, so only the
                // atlas stays in memory.
                glyphImages[glyph] = null;
                System.gc();
            }

            glyphStarts[glyph] = tileCursor;

            for(int k = 0; k < glyphSpans[glyph]; ++k) {
                tileGlyphs[tileCursor] = (short)glyph;
                ++tileCursor;
            }

            for(int k = 1; k < glyphHeights[glyph]; ++k) {
                atlasGlyphs[glyphRow + k] = Byte.MAX_VALUE;
            }

            glyphRow += glyphHeights[glyph];
        }

        System.gc();
        Thread.yield();
        buildTileCodes();
        if (!isBossMap(currentMap)) {
            try {
                if (currentWorld < bossIds.length) {
                    defeatedFlags[flagIndex(0, bossIds[currentWorld], currentWorld)] = 0;
                }
            } catch (Exception e) {
                System.out.println((new StringBuffer()).append("allDayMonstersState error:").append(e).toString());
            }
        }

        int spawnIndex = 0;

        for(int slot = 0; slot < spawnCount; ++slot) {
            byte x = monsterSpawns[spawnIndex++];
            byte y = monsterSpawns[spawnIndex++];
            byte type = monsterSpawns[spawnIndex++];
            if (defeatedFlags[flagIndex(slot, currentMap, currentWorld)] == 0) {
                spawnFieldMonster(type, slot, x, y);
            }
        }

        if (npcCount > 0) {
            int npcIndex = 0;

            for(int i = 0; i < npcCount; ++i) {
                byte x = npcSpawns[npcIndex++];
                byte y = npcSpawns[npcIndex++];
                byte type = npcSpawns[npcIndex++];
                byte imageIndex = Actor.kindImages[14];
                if (type == 10) {
                    imageIndex = Actor.kindImages[18];
                }

                if (type == 14) {
                    imageIndex = Actor.kindImages[19];
                }

                loadSpriteImage(imageIndex);
                npcs[i] = new Actor(2, type, images[imageIndex]);
                npcs[i].setPixelPosition(x * tileSize + 8, y * tileSize + tileSize);
                if (type == 14) {
                    npcs[i].setPixelPosition(x * tileSize + 8, y * tileSize + tileSize - 8);
                }
            }
        }

        // While returningFromBattle is set, the sprite for battleSlot is moved to battleMonsterX, battleMonsterY;
        // leaveBattle clears the flag.
        if (returningFromBattle) {
            int index = findMonsterIndex(battleSlot);
            monsters[index].setWorldPosition(battleMonsterX, battleMonsterY);
        }

        // previousMap still holds the previous map's currentMap here, so bossIndex advances once when
        // leaving a boss stage; previousMap must be updated only after this check.
        if (isBossMap(previousMap) && !isBossMap(currentMap)) {
            ++bossIndex;
        }

        previousMap = currentMap;
    }

    private int flagIndex(int slot, int stage, int level) {
        if (level > worldCount - 1) {
            level = worldCount - 1;
        }

        // Flags are laid out by level, then stage, then slot: each level owns maxMonsters *
        // mapCount bytes and each stage owns maxMonsters bytes. Were maxMonsters 10 with
        // mapCount 24, slot 3 of stage 2 at level 1 maps to 3 + 20 + 240 = 263. Slot must stay
        // below maxMonsters and stage below mapCount, or entries overlap.
        return slot + maxMonsters * stage + level * maxMonsters * mapCount;
    }

    private void spawnFieldMonster(int map, int slot, int x, int y) {
        byte maxType = 0;
        int offset = 1;

        for(int remaining = battleGroups[map][offset++]; remaining > 0; --remaining) {
            byte type = battleGroups[map][offset];
            offset += 2;
            if (type > maxType) {
                maxType = type;
            }
        }

        spawnMonsters(slot, map, maxType, 1);
        // respawn is called again with the map position, replacing the one set in addMonster.
        monsters[monsterCount - 1].respawn(slot, map, x, y);
    }

    private void spawnMonsters(int slot, int group, int type, int count) {
        int offset = type * 17;
        byte speed = monstersData[offset++];
        byte attack = monstersData[offset++];
        int health = monstersData[offset++] & 255;
        if (isBossMap(currentMap)) {
            // On boss stages hit points come from bossHitPoints by bossIndex, so bossIndex must stay
            // below its nine entries.
            health = bossHitPoints[bossIndex];
        }

        int exp = monstersData[offset++] & 255;
        byte behavior = monstersData[offset++];
        int windUp = (monstersData[offset++] & 255) * 10;
        byte team = monstersData[offset++];
        byte reachScale = monstersData[offset++];
        byte shotSpeed = monstersData[offset++];
        int baseInterval = monstersData[offset++] * 1000;
        int reloadTime = monstersData[offset++] * 10;
        byte slotTotal = monstersData[offset++];
        byte slotLimit = monstersData[offset++];
        byte projType = monstersData[offset++];
        byte projRange = monstersData[offset++];
        byte scale = monstersData[offset++];
        byte skill = monstersData[offset];

        for(int i = 0; i < count; ++i) {
            if (battleMode == 1) {
                addMonster(slot, group, type, arenaSpawns[monsterCount] >> 16, arenaSpawns[monsterCount] & 0xffff);
            } else {
                addMonster(slot, group, type, 0, 0);
            }

            ++slot;
            monsters[monsterCount - 1].configure(speed, attack, health, behavior, windUp, team, reachScale, shotSpeed, baseInterval, reloadTime, slotTotal, slotLimit, projType, projRange, scale, skill);
            battleExp += exp;
        }

    }

    private void addMonster(int slot, int group, int type, int x, int y) {
        byte imageIndex = Actor.kindImages[type];
        loadSpriteImage(imageIndex);
        monsters[monsterCount] = new Actor(1, type, images[imageIndex]);
        monsters[monsterCount].respawn(slot, group, x, y);
        ++monsterCount;
    }

    private void loadSpriteImage(int index) {
        if (images[index] == null) {
            images[index] = ImageLoader.loadImage(Actor.imageIds[index]);
        }

    }

    private void enterArena() {
        savedX = player.pixelX;
        savedY = player.pixelY;
        savedFacing = player.facing;
        player.setPixelPosition(8 * tileSize + 8, 13 * tileSize);
        player.facing = 1;
        delayInput(300);
    }

    private void leaveBattle() {
        grantBattleRewards();
        returnFromBattle();
        returningFromBattle = false;
    }


    private void endBattle() {
        defeatedFlags[flagIndex(battleSlot,currentMap,currentWorld)] = 1;
        monstersDefeated += monsterCount;
        resultStep = 0;
        setState(5);
    }


    private void onHeroDefeated() {
        resultStep = 4;
        setState(5);
        heroDied = true;
        // In a boss stage the player returns to the stage and tile given by this slot's bossStages
        // row, and arrivalMode 1 makes placeHero place them at the matching entrance.
        if (isBossMap(currentMap)) {
            currentMap = bossStages[(bossIndex*4+1)];
            player.entranceId = bossStages[(bossIndex*4+2)];
            arrivalMode = 1;
        }
        saveGame();
    }


    private void grantBattleRewards() {
        // monsterRules holds 3 bytes per level: advance flag, advance mode and a flag marking every
        // row from currentWorld on.
        int base = battleSlot * 3;
        if (monsterRules[base + 0] == 1) {
            if (monsterRules[base + 1] == 1) {
                advanceStory(false);
            } else {
                advanceStory(true);
            }
        }
        if (monsterRules[base + 2] == 1) {
            for (int row = currentWorld; row < worldCount; row++) {
                defeatedFlags[flagIndex(battleSlot, currentMap, row)] = 1;
            }
        }
        experience += battleExp;
        gold += battleGold;
    }


    /**
     * With advance, storyStep moves on (and mapSteps[currentMap] also does at 31, 40, 47 and
     * 48). Otherwise only mapSteps[currentMap] moves. The map and sprites are refreshed in both
     * cases.
     */
    public static void advanceStory(boolean advance) {
        if (advance) {

            if (storyStep == 31||storyStep == 40||storyStep == 47||storyStep == 48) {
                mapSteps[currentMap]++;
            }

            storyStep++;

            try {

                if (storyStep == 17 ) {
                    Actor actor = monsters[0];
                    int slotValue = actor.slots[actor.orbiterCount];
                    actor.flipped = false;
                    ProjectilePool.setPosition(actor.worldX, actor.worldY - (actor.height << 15), slotValue);
                    ProjectilePool.launch(player.pixelX, Actor.getBodyY(player) >> 16, actor.shotSpeed, slotValue);
                }
            } catch (Exception e) {
                System.out.println("special event error:" + e);
            }
        } else {
            mapSteps[currentMap]++;
        }

        scriptPending = true;
        buildDrawList();
        closeGates();
        findMarkedNpc();
        removeItems();
    }


    /**
     * gateData holds 7-byte records: x, y, w, h, first and last value of the active range, and a
     * flag choosing mapSteps[currentMap] instead of storyStep. This snapshots each record's
     * map area row by row so it can be restored later.
     */
    private void saveGateTiles() {
        int offset = 0;

        for (int e = 0; e < gateCount; ++e) {
            byte x = gateData[offset + 0];
            int y = gateData[offset + 1];
            byte w = gateData[offset + 2];
            byte h = gateData[offset + 3];

            gateTiles[e] = new byte[w * h];
            int right = w + x;
            int bottom = h + y;
            int k = 0;

            for (; y < bottom; ++y) {
                for (int col = gateData[offset + 0]; col < right; ++col) {
                    gateTiles[e][k] = mapTiles[y * mapCols + col];
                    ++k;
                }
            }
            offset += 7;
        }
    }

    private void openGates() {
        saveGateTiles();
        int offset = 0;
        for (int e = 0; e < gateCount; ++e) {
            int tile = storyStep;
            if (gateData[offset + 6] == 1) {
                tile = mapSteps[currentMap];
            }

            if (tile >= gateData[offset + 4] && tile <= gateData[offset + 5]) {
                byte x = gateData[offset + 0];
                int y = gateData[offset + 1];
                byte w = gateData[offset + 2];
                byte h = gateData[offset + 3];

                int right = w + x;
                int bottom = h + y;
                for (; y < bottom; ++y) {
                    for (int col = x; col < right; ++col) {
                        mapTiles[y * mapCols + col] = 0;
                    }
                }
            }

            offset += 7;
        }
    }

    private static void closeGates() {
        int offset = 0;

        for (int e = 0; e < gateCount; ++e) {
            int tile = storyStep;
            if (gateData[offset + 6] == 1) {
                tile = mapSteps[currentMap];
            }

            // Restores the snapshot once the counter has moved one past the range's last value,
            // which is what an increment in advanceStory produces.
            if (tile - 1 == gateData[offset + 5]) {
                byte x = gateData[offset + 0];
                int y = gateData[offset + 1];
                int right = x + gateData[offset + 2];
                int bottom = y + gateData[offset + 3];
                int k = 0;

                for (; y < bottom; ++y) {
                    for (int col = x; col < right; ++col) {
                        setTile(col, y, gateTiles[e][k]);
                        ++k;
                    }
                }
            }
            offset += 7;
        }
    }

    public void checkEdgeExit() {
        int side = 0;
        int found = 0;
        int heroX = player.pixelX;
        int heroY = player.pixelY;
        if (heroX < 0) {
            side = 0;
            found = 1;
        } else if (heroY < 0) {
            side = 1;
            found = 1;
        } else if (heroY >= mapRows * tileSize) {
            side = 2;
            found = 1;
        } else if (heroX >= mapCols * tileSize) {
            side = 3;
            found = 1;
        }

        if (found != 0) {
            if (battleMode == 0) {
                arrivalMode = 0;
                exitSide = side;
                int offset = 0;
                for (int d = 0; d < doorCount; ++d) {
                    byte x0 = doorData[offset + 0];
                    byte y0 = doorData[offset + 1];
                    int x1 = doorData[offset + 2] + x0;
                    int y1 = doorData[offset + 3] + y0;
                    if (exitSide == 3 && x1 == mapCols
                            || exitSide == 0 && x0 == 0
                            || exitSide == 1 && y0 == 0
                            || exitSide == 2 && y1 == mapRows) {
                        doorOffsetX = x0 * tileSize - heroX;
                        doorOffsetY = y0 * tileSize - heroY;
                        if (doorOffsetX > -8) {
                            doorOffsetX = -8;
                        }

                        currentMap = doorData[offset + 4];
                        placeOnArrival = true;
                        setState(2);
                        return;
                    }
                    offset += 5;
                }
            } else {
                // A nonzero battleMode at the edge takes the waypoint path instead of a door.
                returnFromBattle();
            }

        }
    }

    private void returnFromBattle() {

        returningFromBattle = true;
        if (!player.isAlive() && storyStep == 17) {
            advanceStory(true);
            returningFromBattle = false;
            inputDelay = 0;

        } else  {
            player.setPixelPosition(savedX, savedY);
            player.facing = savedFacing;
            setState(2);
        }
        battleMode = 0;
        player.startCooldown();
    }

    private void placeHero() {
        int mapW = mapCols * tileSize;
        int mapH = mapRows * tileSize;
        if (arrivalMode == 0) {
            int offset = 0;
            for (int d = 0; d < doorCount; ++d) {
                int x0 = doorData[offset + 0] * tileSize;
                int y0 = doorData[offset + 1] * tileSize;
                int x1 = doorData[offset + 2] * tileSize + x0;
                int y1 = doorData[offset + 3] * tileSize + y0;
                offset += 5;

                if (exitSide == 3 && x0 == 0) {
                    player.setPixelPosition(1, y0 - doorOffsetY);
                } else if (exitSide == 0 && x1 == mapW) {
                    player.setPixelPosition(mapW - 1, y0 - doorOffsetY);
                } else {
                    int nx = x0 - doorOffsetX;
                    if (exitSide == 2 && y0 == 0) {
                        player.setPixelPosition(nx, 8);
                    } else if (exitSide == 1 && y1 == mapH) {
                        player.setPixelPosition(nx, mapH - 1);
                    }
                }
            }
        } else if (arrivalMode == 1) {
            int offset = 0;
            // Entrance records are 6 bytes. The one whose byte 3 equals the player's entranceId is the
            // spawn point, half a tile right and one and a half tiles down from its corner.
            for (int c = 0; c < entranceCount; ++c) {
                if (entranceData[offset + 3] == player.entranceId) {
                    int x = entranceData[offset + 0] * tileSize;
                    int y = entranceData[offset + 1] * tileSize;
                    player.setPixelPosition(x + tileSize / 2, y + 3 * tileSize / 2);
                    player.facing = 2;
                    if (isBossMap(currentMap)) {
                        player.facing = 1;
                    }
                    return;
                }
                offset += 6;
            }
        }
    }




    public static int randomInt() {
        // The mask keeps the low 24 bits (0xFFFFFF) and drops the sign bit.
        return random.nextInt() & 16777215;
    }

    /**
     * Level up. heroLevel indexes all three 30-entry tables. canLevelUp keeps heroLevel below 29 before
     * the increment, e.g. 0 -> 1 gives maxHealth 33, attack 2, defense 1.
     */
    private void levelUp() {
        ++heroLevel;
        player.maxHealth = 30 + heroLevel * 3;
        player.attack = levelAttackTable[heroLevel];
        defense = levelDefenseTable[heroLevel];
        player.health = player.maxHealth;
    }

    private boolean canLevelUp() {
        if (heroLevel < expTable.length - 1) {
            int next = expTable[heroLevel + 1];
            if (experience + battleExp >= next) {
                return true;
            }
        }
        return false;
    }

    /**
     * itemRemovals holds (tile, counter value) pairs. When the current tile matches, every
     * counter with that value is reset to -1 and its byte to 0.
     */
    private static void removeItems() {
        for (int i = 0; i < itemRemovals.length; i += 2) {
            if (itemRemovals[i] == storyStep) {
                for (int j = 0; j < itemIcons.length; j++) {
                    if (itemIcons[j] == itemRemovals[i + 1]) {
                        itemIcons[j] = -1;
                        itemAmounts[j] = 0;
                    }
                }
            }
        }
    }

    // Maps a key code (or negative soft/direction code) to the game's own input code.
    public static final int mapKey(int key, int gameAction) {
        if (key == Canvas.KEY_NUM2) {
            return 0;
        }
        if (key == Canvas.KEY_NUM8) {
            return 2;
        }
        if (key == Canvas.KEY_NUM4) {
            return 3;
        }
        if (key == Canvas.KEY_NUM6) {
            return 1;
        }
        if (key == Canvas.KEY_NUM5) {
            return 4;
        }
        if (key == Canvas.KEY_NUM1) {
            return 6;
        }
        if (key == Canvas.KEY_NUM3) {
            return 9;
        }
        if (key == Canvas.KEY_NUM7) {
            return 10;
        }
        if (key == Canvas.KEY_NUM9) {
            return 11;
        }
        if (key == Canvas.KEY_STAR) {
            return 8;
        }
        if (key == Canvas.KEY_POUND) {
            return 5;
        }
        if (key == Canvas.KEY_NUM0) {
            return 7;
        }
        if (key == -1) {
            return 0;
        }
        if (key == -2) {
            return 2;
        }
        if (key == -3) {
            return 3;
        }
        if (key == -4) {
            return 1;
        }
        if (key == -5) {
            return 4;
        }
        return gameAction == Canvas.FIRE ? 4 : -1;
    }

    public static int octagonalDistance(int x2, int y2) {
        int dx = Math.abs(x2);
        int dy = Math.abs(y2);
        return Math.max(dx, dy) + (Math.min(dx, dy) >> 1);
    }

    public static void setTile(int x, int y, byte tileId) {
        mapTiles[x + y * mapCols] = tileId;
        if (x >= viewTileX && x < viewTileX + viewTilesWide && y >= viewTileY && y < viewTileY + viewTilesHigh) {
            int px = x % viewTilesWide * tileSize;
            int py = y % viewTilesHigh * tileSize;
            viewGraphics.setClip(px, py, tileSize, tileSize);
            int src = (tileId & 255) * tileSize;
            int dx = px - src % tileAtlas.getWidth();
            int dy = py - src / tileAtlas.getWidth() * tileSize;
            viewGraphics.drawImage(tileAtlas, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawScrolledMap(Graphics graphics, int x, int y, int w, int h, int mapX, int mapY) {
         if (mapX < 0) {
             mapX = 0;
         } else {
             int limit = mapCols * tileSize - w;
             if (mapX > limit) {
                 mapX = limit ;
             }
         }

        if (mapY < 0) {
            mapY = 0;
        } else {
            int limit = mapRows * tileSize - h;
            if (mapY > limit) {
                mapY = limit;
            }
        }
        int tx = mapX / tileSize;
        int ty = mapY / tileSize;
        int offX = mapX - tx * tileSize;
        int offY = mapY - ty * tileSize;
        int dxTile = tx - viewTileX;
        int dyTile = ty - viewTileY;
        // Incremental path: the view image is a ring buffer holding tile (tx, ty) at cell (tx %
        // viewTilesWide, ty % viewTilesHigh), so a move of at most one tile per axis only needs
        // the newly exposed column and/or row redrawn. A viewTileX of -1 forces the full redraw
        // below.
        if (viewTileX != -1 && dxTile <= 1 && dxTile >= -1 && dyTile <= 1 && dyTile >= -1) {
            if (dxTile != 0 || dyTile != 0) {
            Graphics viewGraphics = DragonSword.viewGraphics;
                int sideX = -1;
                int sideY = -1;
                if (tx < viewTileX) {
                    sideX = 0;
                } else if (tx > viewTileX) {
                    sideX = DragonSword.viewTilesWide - 1;
                }

                if (ty < viewTileY) {
                    sideY = 0;
                } else if (ty > viewTileY) {
                    sideY = DragonSword.viewTilesHigh - 1;
                }

                int px;
                int r;
                int py;
                int sx;
                int sy;
                int col;
                if (sideX != -1) {
                    col = (tx + sideX) % mapCols;
                    px = mapX - offX + sideX * tileSize;
                    py = mapY - offY;
                    sx = px % viewBackground.getWidth();
                    sy = py % viewBackground.getHeight();
                    int idx = col + ty * mapCols;
                    int rows = DragonSword.viewTilesHigh;
                    if (ty + rows > mapRows) {
                        rows = mapRows - ty;
                    }
                    for (r = 0; r < DragonSword.viewTilesHigh; r++) {
                        viewGraphics.setClip(sx, sy, tileSize, tileSize);
                        if (idx < mapTiles.length) {
                            int src = (mapTiles[idx] & 255) * tileSize;
                            int sc = src / tileAtlas.getWidth();
                            int dx = sx - src + sc * tileAtlas.getWidth();
                            int dy = sy - sc * tileSize;
                            viewGraphics.drawImage(tileAtlas, dx, dy, Graphics.TOP | Graphics.LEFT);
                        } else {
                            viewGraphics.setColor(0);
                            viewGraphics.fillRect(sx, sy, tileSize, tileSize);
                        }
                        idx += mapCols;
                        sy += tileSize;
                        if (sy >= viewBackground.getHeight()) {
                            sy = 0;
                        }
                        if (r == rows - 1) {
                            idx %= mapCols;
                        }
                    }
                }

                if (sideY != -1) {
                    r = (ty + sideY) % mapRows;
                    px = mapX - offX;
                    py = mapY - offY + sideY * tileSize;
                    sx = px % viewBackground.getWidth();
                    sy = py % viewBackground.getHeight();
                    int idx = tx + r * mapCols;
                    col = DragonSword.viewTilesWide;
                    if (tx + col > mapCols) {
                        col = mapCols - tx;
                    }
                    for (int c = 0; c < DragonSword.viewTilesWide; c++) {
                        if (idx < mapTiles.length) {
                            int src = (mapTiles[idx] & 255) * tileSize;
                            viewGraphics.setClip(sx, sy, tileSize, tileSize);
                            int sc = src / tileAtlas.getWidth();
                            int dx = sx - src + sc * tileAtlas.getWidth();
                            int dy = sy - sc * tileSize;
                            viewGraphics.drawImage(tileAtlas, dx, dy, Graphics.TOP | Graphics.LEFT);
                        } else {
                            viewGraphics.setClip(sx, sy, tileSize, tileSize);
                            viewGraphics.setColor(0);
                            viewGraphics.fillRect(sx, sy, tileSize, tileSize);
                        }
                        ++idx;
                        sx += tileSize;
                        if (sx >= viewBackground.getWidth()) {
                            sx = 0;
                        }
                        if (c == col - 1) {
                            idx -= mapCols;
                        }
                    }
                }
            }
        } else {
            Graphics viewGraphics = DragonSword.viewGraphics;
            int dxPx = mapX - offX;
            int dyPx = mapY - offY;
            int sx = dxPx % viewBackground.getWidth();
            int sy = dyPx % viewBackground.getHeight();
            int cx = tx % viewTilesWide;
            int cy = ty % viewTilesHigh;
            int right = viewTilesWide - cx;
            int bottom = viewTilesHigh - cy;
            drawTileArea(viewGraphics, sx, sy, tx, ty, right, bottom);
            drawTileArea(viewGraphics, sx, sy - cy * tileSize, tx, ty + bottom, right, cy);
            drawTileArea(viewGraphics, sx - cx * tileSize, sy, tx + right, ty, cx, bottom);
            drawTileArea(viewGraphics, sx - cx * tileSize, sy - cy * tileSize, tx + right, ty + bottom, cx, cy);
        }

        viewTileX = tx;
        viewTileY = ty;
        int dxPx = mapX - offX;
        int dyPx = mapY - offY;
        int sx = dxPx % viewBackground.getWidth();
        int sy = dyPx % viewBackground.getHeight();
        int drawX = x + -offX - sx;
        int drawY = y + -offY - sy;
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth2, screenHeight2);
        graphics.setClip(x, y, w, h);
        graphics.drawImage(viewBackground, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(viewBackground, drawX, drawY + viewBackground.getHeight(), Graphics.TOP | Graphics.LEFT);
        int th = drawX + viewBackground.getWidth();
        graphics.drawImage(viewBackground, th, drawY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(viewBackground, th, drawY + viewBackground.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    private void drawTileArea(Graphics graphics, int startX, int startY, int mapX, int mapY, int cols, int rows) {
        if (mapX + cols > mapCols) {
            cols--;
        }

        if (mapY + rows > mapRows) {
            rows--;
        }

        int y = startY;
        int idx0 = mapX + mapY * mapCols;
        for (int r = 0; r < rows; r++) {
            int x = startX;
            int idx = idx0;
            int c = 0;
            while (true) {
                if (c >= cols) {
                    y += tileSize;
                    idx0 += mapCols;
                    break;
                }
                if (idx < mapTiles.length) {
                    int src = (mapTiles[idx] & 255) * tileSize;
                    int sc = src / tileAtlas.getWidth();
                    graphics.setClip(x, y, tileSize, tileSize);
                    int dx = x - (src - sc * tileAtlas.getWidth());
                    int dy = y - sc * tileSize;
                    graphics.drawImage(tileAtlas, dx, dy, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(x, y, tileSize, tileSize);
                    graphics.setColor(0);
                    graphics.fillRect(x, y, tileSize, tileSize);
                }
                x += tileSize;
                ++c;
                ++idx;
            }
        }

    }
}
