import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Ponto de entrada do jogo (MIDlet).
 */
public class DragonSword extends GameMIDlet implements GameState {
    private Image[] images = null;
    private Image backgroundImage2 = null;
    private Image barImage = null;
    private Image altImage = null;
    private Image bannerImage = null;
    private Image backImage = null;
    private Image cursorImage = null;
    private Command backCommand2 = null;
    private int pendingAction = 0;
    private static Actor[] sprites = null;
    private static int stageType = 0;
    private int counter = 0;
    private boolean paused2 = false;
    private boolean gameOver = false;
    private int accumulatedTime = 0;
    public static int delayCounter = 0;
    public static int experience = 0;
    private int actionTimer = 0;
    private int brightness = 0;
    private int fadeLevel = 0;
    private int messageId = 0;
    private String[] labels = null;
    private int selectedItem = 0;
    private int exitSide = 0;
    private int menuIndex = 0;
    public static final int tileSize2;
    private byte[] levelData = null;
    private byte[] flags = null;
    public static int switchDirection = 0;
    private int moveDelay = 0;
    public static int animIndex = 0;
    private int animFrame = 0;
    public int gold = 0;
    private int killCount = 0;
    public int difficulty = 0;
    public int dirY = 0;
    private int collectedTotal = 0;
    public static MidiMusicPlayer display = null;
    private boolean musicOn = false;
    private boolean gameRunning = false;
    private boolean endTriggered = false;
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int panelX = 0;
    private int menuTop = 0;
    private boolean layoutDirty = false;
    private final int mapWidthTiles;
    private final int mapHeightTiles;
    private final int originY;
    private int prevHeroX = 0;
    private int prevHeroY = 0;
    private int prevTargetX = 0;
    private int prevTargetY = 0;
    private int heroX = 0;
    private int heroY = 0;
    private int healthX = 0;
    private int healthY = 0;
    private int savedHeroY = 0;
    private int savedHealthY = 0;
    private boolean paused = false;
    private boolean heroAlive = false;
    private boolean switchReady = false;
    private boolean hasSelection = false;
    private int introTimer = 0;
    private int bannerTimer = 0;
    private int scroll = 0;
    private boolean atListEnd = false;
    private int itemCount = 0;
    private int columns = 0;
    private int columnSpacing = 0;
    private int listTop = 0;
    private int listLeft = 0;
    private int rowsPerPage = 0;
    private int maxItems = 0;
    private int tick = 0;
    private String[][] statRows = (String[][]) null;
    private String[][] pages = (String[][]) null;
    private int currentSlot = 0;
    private boolean magicPending = false;
    private boolean focused = false;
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
    private int boldLineHeight = 0;
    private int savedX = 0;
    private int savedY = 0;
    private int savedMode = 0;
    private boolean dying = false;
    private int levelIndex = 0;
    private int playerX = 0;
    private int playerY2 = 0;
    private int accumulator = 0;
    private int blockSize = 0;
    private int[] packedSprites = null;
    private int mapId = 0;
    private static int levelSlot = 0;
    private int attackType = 0;
    private boolean fireEnabled = false;
    private int spawned = 0;
    private long lastFireTime = 0L;
    private int shakeOffset = 0;
    private int destroyX = 0;
    private int destroyY = 0;
    private int probeRange = 0;
    private int bobDirection = 0;
    public static int cameraMode = 0;
    public static int playerY = 0;
    private boolean projectileActive = false;
    public static int targetIndex = -1;
    public static int[] unlockFlags = null;
    private int fadeAlpha = 0;
    private int direction = 0;
    private static int difficultyIndex = 0;
    private int dialogState = 0;
    private boolean hasLasso = false;
    private boolean skipSplash = false;
    private Image splashLogo = null;
    private Image titleImage = null;
    private int deadlineTime = 0;
    private int splashPhase = 0;
    private boolean clicked = false;
    private int pointerAction = 0;
    private int selectedTarget = 0;
    private boolean active = false;
    private boolean dirty2 = false;
    private int clickCount = 0;
    private int playerOffsetX = 0;
    private int playerOffsetY = 0;
    private boolean exitDone = false;
    private boolean finalBattle = false;
    private boolean cutsceneActive = false;
    public static Actor[] monsters = null;
    private int lastKey3 = 0;
    public static int effectFrame = -1;
    private byte[][] dialogData = (byte[][]) null;
    private int lastKey2 = 0;
    public static Actor[] sprites2 = null;
    private byte[] monstersData = null;
    private static byte charCount = 16;
    private static byte mapRows;
    private Image[] glyphImages = null;
    private byte[] glyphHeights = null;
    private byte[] glyphSpans = null;
    private int rowCount = 0;
    private byte[] rowGlyphs = null;
    private static int viewTilesWide;
    public static byte[] bitBuffer;
    private Image backBuffer = null;
    private int[] pixelBuffer = null;
    private boolean viewDirty = false;
    private static int screenWidth2;
    private static int screenHeight2;
    private byte[] mapSpawns = null;
    private int cooldown = 0;
    private static byte[] spriteData;
    public static byte[] entityData;
    private byte[] doorData = null;
    private int doorCount = 0;
    public static byte[] tileTable;
    private static short[] counters;
    private static byte[] counterBytes;
    private byte[] cellFlags = null;
    private byte[] cellColumns = null;
    private byte[] cellRows = null;
    private int cursorCell = 0;
    private static final byte[] sourceBytes;
    private static final int mapCellCount;
    private static final int activeCapacity;
    private int scrollMin = 0;
    
    public DragonSword() {
        this.images = null;
        this.backgroundImage2 = null;
        this.barImage = null;
        this.altImage = null;
        this.bannerImage = null;
        this.backImage = null;
        this.cursorImage = null;
        this.backCommand2 = null;
        this.pendingAction = 0;
        this.counter = 0;
        this.paused2 = false;
        this.gameOver = false;
        this.accumulatedTime = 0;
        this.actionTimer = 0;
        this.brightness = 0;
        this.fadeLevel = 0;
        this.messageId = 0;
        this.labels = null;
        this.selectedItem = 0;
        this.exitSide = 0;
        this.menuIndex = 0;
        this.levelData = null;
        this.flags = null;
        this.moveDelay = 0;
        this.animFrame = 0;
        this.gold = 0;
        this.killCount = 0;
        this.difficulty = 0;
        this.dirY = 0;
        this.collectedTotal = 0;
        this.musicOn = false;
        this.gameRunning = false;
        this.endTriggered = false;
        this.panelWidth = 0;
        this.panelHeight = 0;
        this.panelX = 0;
        this.menuTop = 0;
        this.layoutDirty = false;
        this.prevHeroX = 0;
        this.prevHeroY = 0;
        this.prevTargetX = 0;
        this.prevTargetY = 0;
        this.heroX = 0;
        this.heroY = 0;
        this.healthX = 0;
        this.healthY = 0;
        this.savedHeroY = 0;
        this.savedHealthY = 0;
        this.paused = false;
        this.heroAlive = true;
        this.switchReady = true;
        this.hasSelection = false;
        this.introTimer = 0;
        this.bannerTimer = 0;
        this.scroll = 0;
        this.atListEnd = false;
        this.itemCount = 0;
        this.columns = 4;
        this.columnSpacing = 28;
        this.listTop = 0;
        this.listLeft = 0;
        this.rowsPerPage = 0;
        this.maxItems = 0;
        this.tick = 0;
        this.statRows = (String[][])null;
        this.pages = (String[][])null;
        this.currentSlot = -1;
        this.magicPending = false;
        this.focused = false;
        this.pageIndex = 0;
        this.dialogPos = 0;
        this.lineCount = 0;
        this.atLastPage = false;
        this.menuLabels = null;
        this.menuValues = null;
        this.menuSuffixes = null;
        this.labelTexts = null;
        this.valueTexts = null;
        this.suffixTexts = null;
        this.selectedIndex2 = 0;
        this.font = null;
        this.boldFont = null;
        this.savedX = 0;
        this.savedY = 0;
        this.savedMode = 0;
        this.dying = false;
        this.levelIndex = 0;
        this.playerX = 0;
        this.playerY2 = 0;
        this.accumulator = 0;
        this.blockSize = 0;
        this.packedSprites = null;
        this.mapId = 0;
        this.attackType = 0;
        this.fireEnabled = false;
        this.spawned = 0;
        this.lastFireTime = 0L;
        this.shakeOffset = 0;
        this.destroyX = 0;
        this.destroyY = 0;
        this.probeRange = 0;
        this.bobDirection = 1;
        this.projectileActive = false;
        this.fadeAlpha = 0;
        this.direction = 0;
        this.dialogState = 0;
        this.hasLasso = false;
        this.skipSplash = false;
        this.splashLogo = null;
        this.titleImage = null;
        this.deadlineTime = 0;
        this.splashPhase = 0;
        this.clicked = false;
        this.pointerAction = 0;
        this.selectedTarget = 0;
        this.active = false;
        this.dirty2 = false;
        this.clickCount = 0;
        this.playerOffsetX = 0;
        this.playerOffsetY = 0;
        this.exitDone = false;
        this.finalBattle = false;
        this.cutsceneActive = false;
        this.lastKey3 = 0;
        this.dialogData = (byte[][])null;
        this.lastKey2 = 0;
        this.monstersData = null;
        this.glyphImages = null;
        this.glyphHeights = null;
        this.glyphSpans = null;
        this.rowCount = 0;
        this.rowGlyphs = null;
        this.backBuffer = null;
        this.pixelBuffer = null;
        this.viewDirty = false;
        this.mapSpawns = null;
        this.cooldown = 0;
        this.doorData = null;
        this.doorCount = 0;
        this.cellFlags = null;
        this.cellColumns = null;
        this.cellRows = null;
        this.cursorCell = 4;
        this.scrollMin = 30;
        this.splashPhase = -1;
        this.deadlineTime = -1;
        this.skipSplash = false;
        this.splashLogo = null;
        this.titleImage = null;
        this.images = null;
        this.barImage = null;
        this.altImage = null;
        this.flags = null;
        this.levelData = null;
        this.pendingAction = 0;
        this.mapSpawns = null;
        // Both offsets are -1000 << 16 until loadGame reads them from a save with menuIndex 0.
        this.playerOffsetX = -65536000;
        this.playerOffsetY = -65536000;
        this.backCommand2 = new Command("", 2, 1);
        this.cursorImage = ImageLoader.loadImage(19);
        // bitBuffer has a fixed size of 256 entries, which bounds what unpackGlyphBits can write.
        DragonSword.bitBuffer = new byte[256];
        this.doorData = new byte[20];
        DragonSword.tileTable = new byte[30];
        DragonSword.spriteData = new byte[49];
        DragonSword.monsters = new Actor[DragonSword.mapCellCount];
        DragonSword.entityData = new byte[36];
        DragonSword.sprites = new Actor[DragonSword.activeCapacity];
        DragonSword.sprites2 = new Actor[DragonSword.tileSize2];
        this.levelData = new byte[DragonSword.tileSize2 * 3];
        this.images = new Image[Actor.frameTable.length];
        this.glyphHeights = new byte[DragonSword.charCount];
        this.glyphSpans = new byte[DragonSword.charCount];
        this.glyphImages = new Image[DragonSword.charCount];
        this.rowGlyphs = new byte[DragonSword.mapRows];
        // Every row glyph id starts at 127 until set.
        for (int index = 0; index < this.rowGlyphs.length; ++index) {
            this.rowGlyphs[index] = 127;
        }
        buildSineTable();
        DragonSword.unlockFlags = new int[8];
        DragonSword.counters = new short[4];
        DragonSword.counterBytes = new byte[4];
        this.font = Font.getFont(0, 0, 0);
        this.boldFont = Font.getFont(0, 1, 0);
        final int height = this.font.getHeight();
        this.boldLineHeight = this.boldFont.getHeight();
        this.lineHeight = height;
        // The line height is the taller of the plain and bold fonts, so a line fits either one.
        if (this.boldLineHeight > height) {
            this.lineHeight = this.boldLineHeight;
        }
        this.paused2 = false;
        // Setting 8 is set to 1, then put back to 0 below when no saved game exists.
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
        DragonSword.display = super.soundOptions;
        for (int index = 49; index <= 53; ++index) {
            super.soundOptions.onPlayerEnd(index);
        }
        this.packedSprites = new int[6];
        DragonSword.screenWidth2 = GameMIDlet.screenWidth;
        DragonSword.screenHeight2 = GameMIDlet.screenHeight;
        if (this.backBuffer == null) {
            this.backBuffer = Image.createImage(DragonSword.screenWidth2, DragonSword.screenHeight2);
        }
        this.pixelBuffer = new int[DragonSword.screenWidth2 * DragonSword.screenHeight2];
        final int length = DragonSword.sourceBytes.length;
        this.cellColumns = new byte[length];
        this.cellRows = new byte[length];
        this.cellFlags = new byte[length];
        // cada valor não negativo guarda linha (dezenas) e coluna (unidades)
        for (int index = 0; index < length; ++index) {
            // Negative entries keep row and column 0. For example, 47 gives row 4 and column 7.
            if (DragonSword.sourceBytes[index] >= 0) {
                final int value = DragonSword.sourceBytes[index] & 0xFF;
                this.cellRows[index] = (byte)(value / 10);
                this.cellColumns[index] = (byte)(value - this.cellRows[index] * 10);
            }
        }
        this.monstersData = ImageLoader.loadBytes("monsters");
        this.dialogData = ImageLoader.loadTable("dialog.g");
        // Screen size shifted right by 5 gives width/32 and height/32. For example, 240x320 gives
        // 7 and 10, so originY is 320-10 = 310 and heroY is 286.
        this.mapWidthTiles = DragonSword.screenWidth2 >> 5;
        this.mapHeightTiles = DragonSword.screenHeight2 >> 5;
        this.originY = DragonSword.screenHeight2 - (DragonSword.screenHeight2 >> 5);
        this.heroX = this.mapWidthTiles;
        this.heroY = this.originY - 24;
        this.healthX = this.mapWidthTiles + 8;
        // The health position sits 24 px above the bottom and 8 px right of the hero x.
        this.healthY = DragonSword.screenHeight2 - 24;
        // The previous hero and target positions start equal to the current ones, so the first
        // swap has valid values.
        this.prevHeroX = this.heroX;
        this.prevHeroY = this.heroY;
        this.prevTargetX = this.healthX;
        this.prevTargetY = this.healthY;
    }
    
    public void layoutPanel() {
        this.bannerTimer = 0;
        // By default the panel is 90% of the screen width and three font lines plus 36 px tall.
        this.panelWidth = 9 * DragonSword.screenWidth2 / 10;
        this.panelHeight = 3 * this.font.getHeight() + 12 + 12 + 12;
        // hasLasso is consumed here, so the two-line height applies to this layout only.
        if (this.hasLasso) {
            this.panelHeight = 2 * this.font.getHeight() + 12 + 12 + 12;
            this.hasLasso = false;
        }
        else if (DragonSword.stageType == 3) {
            // In stage type 3 the height is 76/128 of the screen height. For example, 320 gives
            // 190.
            this.panelHeight = 76 * DragonSword.screenHeight2 >> 7;
        }
        else if ((DragonSword.stageType == 4 || DragonSword.stageType == 6 || DragonSword.stageType == 7) && DragonSword.effectFrame != -1 && DragonSword.effectFrame < 6) {
            // In stage types 4, 6 or 7 with an effect frame of 0..5, the height is 48/128 of the
            // screen height. For example, 320 gives 120.
            this.panelHeight = 48 * DragonSword.screenHeight2 >> 7;
        }
        // Centres the panel horizontally, because the subtraction binds before the shift. For
        // example, width 240 with panel 216 gives x 12.
        this.panelX = DragonSword.screenWidth2 - this.panelWidth >> 1;
        // The panel bottom sits one eighth of the screen height above the bottom edge.
        this.menuTop = DragonSword.screenHeight2 - this.panelHeight - (DragonSword.screenHeight2 >> 3);
        this.layoutDirty = true;
    }
    
    private void resetState() {
        this.cutsceneActive = false;
        DragonSword.switchDirection = 0;
        this.dying = false;
        this.dialogState = 0;
        this.setState(2);
    }
    
    private void resetGame() {
        DragonSword.animIndex = 5;
        this.moveDelay = 5;
        this.cursorCell = 4;
        DragonSword.currentTile = 0;
        DragonSword.difficultyIndex = 0;
        DragonSword.levelSlot = 0;
        DragonSword.player.setTilePosition(DragonSword.startTileX, DragonSword.startTileY);
        this.savedX = DragonSword.startTileX;
        this.savedY = DragonSword.startTileY;
        this.collectedTotal = 0;
        DragonSword.cameraMode = -1;
        DragonSword.playerY = -1;
        DragonSword.targetIndex = -1;
        this.gold = 0;
        this.killCount = 0;
        this.dirY = -1;
        this.nextStage();
        this.attackType = 0;
        DragonSword.player.facing = 2;
        DragonSword.player.clearPathCells();
        // These three arrays stay null until rebuilt, and saveGame needs them non-null.
        this.flags = null;
        DragonSword.eventTable2 = null;
        DragonSword.entityVisible = null;
        DragonSword.delayCounter = 0;
        for (int length = this.cellFlags.length, index = 0; index < length; ++index) {
            this.cellFlags[index] = 0;
        }
        for (int index = 0; index < 8; ++index) {
            DragonSword.unlockFlags[index] = 0;
        }
        // Only the first slot starts unlocked. The loop above clears all eight.
        DragonSword.unlockFlags[0] = 1;
        for (int index = 0; index < 4; ++index) {
            // Counters restart at -1 and their byte companions at 0.
            DragonSword.counters[index] = -1;
            DragonSword.counterBytes[index] = 0;
        }
        this.fadeAlpha = 0;
        this.direction = 0;
        DragonSword.player.cooldown = 0;
        DragonSword.experience = 0;
        this.musicOn = false;
    }
    
    /**
     * Sorts the first activeSpriteCount sprites by ascending tileY. Each pass leaves the largest
     * tileY of slots 0..i at slot i. Every slot in that range must be non-null, and sprites with
     * equal tileY may change order.
     */
    private void sortSprites() {
        for (int i = DragonSword.activeSpriteCount - 1; i >= 0; --i) {
            for (int j = 0; j < i; ++j) {
                if (DragonSword.sprites[j].tileY > DragonSword.sprites[i].tileY) {
                    final Actor swap = DragonSword.sprites[j];
                    DragonSword.sprites[j] = DragonSword.sprites[i];
                    DragonSword.sprites[i] = swap;
                }
            }
        }
    }
    
    // expande os bits de cada glifo para um byte por bit em bitBuffer
    private void unpackGlyphBits() {
        // bitBuffer holds 256 entries, so the spans of all rows must add up to at most 256.
        int bitIndex = 0;
        int glyphOffset = 0;
        for (int row = 0; row < this.rowCount; ++row) {
            final byte glyphId = this.rowGlyphs[glyphOffset];
            // Emits glyphSpans[id] bits from the lowest bit up. For example, bits 0b101 with span
            // 3 give 1, 0, 1. The glyph read position then advances by glyphHeights[id].
            final int bits = glyphBits[glyphId];
            for (int bit = 0; bit < this.glyphSpans[glyphId]; ++bit) {
                DragonSword.bitBuffer[bitIndex] = (byte)((bits & 1 << bit) >> bit);
                ++bitIndex;
            }
            glyphOffset += this.glyphHeights[glyphId];
        }
    }
    
    private void renderTiles() {
        // The view background is allocated only once. The image cache is cleared first to free
        // memory for it.
        if (DragonSword.viewBackground == null) {
            ImageLoader.clearCache();
            // One extra tile covers a scrolled partial tile, plus another when the screen is not a
            // whole number of tiles. For example, a width of 240 with 32 px tiles gives 7+1+1 = 9
            // tiles.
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
        // Tiles are read from mapTiles row by row, mapCols entries per row.
        for (int row = 0; row < DragonSword.mapHeight; ++row) {
            for (int col = 0; col < mapCols; ++col) {
                this.setTile(col, row, mapTiles[index++]);
            }
        }
    }
    
    // tabela de seno em ponto fixo: 512 passos por volta, amplitude 32768
    private void buildSineTable() {
        // Builds a 512-step sine table with amplitude 32768 by stepping a rotation: 402/32768 is
        // about 2π/512. The velocity is updated from the old value before the value is updated
        // from the new velocity, which keeps the amplitude from drifting over the loop. For
        // example, step 1 gives velocity 32768 and value 32768*402>>15 = 402, and index 128 (a
        // quarter turn) lands near 32768.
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
        // The mask wraps any int, including negatives, into 0..511. For example, 512 reads entry 0
        // and -1 reads entry 511.
        return DragonSword.sineTable[angle & 0x1FF];
    }
    
    public static int cosine(final int angle) {
        // Reads the sine table a quarter turn (128 of 512 steps) earlier.
        return sine(angle - 128);
    }
    
    protected void releaseResources() {
        this.freeResources();
    }
    
    protected void pauseGame() {
        this.pendingAction = 2;
    }
    
    /**
     * Stores are closed before opening and again after, so nothing stays open. A save exists only
     * if record 1 can be opened.
     */
    private boolean hasSavedGame() {
        SettingsStore.closeStores();
        if (SettingsStore.openReader("DragonSword", 1) == null) {
            return false;
        }
        SettingsStore.closeStores();
        return true;
    }
    
    /**
     * Fields must be read in exactly the order and width that saveGame writes them. read() returns
     * 0..255, while readByte() returns -128..127.
     */
    private void loadGame() {
        if (this.hasSavedGame()) {
            SettingsStore.closeStores();
            try {
                final DataInputStream stream = SettingsStore.openReader("DragonSword", 1);
                DragonSword.animIndex = stream.read();
                this.moveDelay = DragonSword.animIndex;
                this.cursorCell = stream.read();
                DragonSword.difficultyIndex = stream.read();
                DragonSword.currentTile = stream.read();
                this.collectedTotal = stream.readInt();
                this.attackType = stream.readByte();
                this.gold = stream.readInt();
                this.killCount = stream.readInt();
                this.dirY = stream.read();
                this.difficulty = stream.read();
                DragonSword.player.attack = stream.read();
                DragonSword.player.health = stream.read();
                DragonSword.player.maxHealth = stream.read();
                DragonSword.player.pathIndex = stream.readByte();
                for (int index = 0; index < 3; ++index) {
                    DragonSword.player.pathCells[index] = stream.readByte();
                }
                int pos = 0;
                for (int length = this.cellFlags.length, index2 = 0; index2 < length; ++index2) {
                    this.cellFlags[index2] = stream.readByte();
                }
                for (int index = 0; index < 8; ++index) {
                    DragonSword.unlockFlags[index] = stream.read();
                }
                for (int index = 0; index < 4; ++index) {
                    DragonSword.counters[index] = stream.readShort();
                    DragonSword.counterBytes[index] = stream.readByte();
                }
                DragonSword.levelSlot = stream.readByte();
                this.lastKey2 = stream.read();
                this.messageId = stream.read();
                final int flagCount = stream.readInt();
                this.flags = new byte[flagCount];
                for (int index = 0; index < flagCount; ++index) {
                    this.flags[index] = stream.readByte();
                }
                final int entityCount = stream.readInt();
                DragonSword.entityVisible = new byte[entityCount];
                for (int index = 0; index < entityCount; ++index) {
                    DragonSword.entityVisible[index] = stream.readByte();
                }
                // The event count is stored in a single byte, so it comes back as 0..255.
                final int eventCount = stream.read();
                DragonSword.eventTable2 = new byte[eventCount];
                for (int index = 0; index < eventCount; ++index) {
                    DragonSword.eventTable2[index] = stream.readByte();
                }
                // The trailing fields are read only when animIndex is not 5, and exit side and
                // offsets only when menuIndex is 0. saveGame always writes them, but they sit at
                // the end of the record.
                if (DragonSword.animIndex == 5) {
                    this.cutsceneActive = false;
                    DragonSword.player.setTilePosition(DragonSword.startTileX, DragonSword.startTileY);
                    DragonSword.player.facing = 2;
                }
                else {
                    this.cutsceneActive = true;
                    this.menuIndex = stream.read();
                    DragonSword.player.tileType = stream.read();
                    if (this.menuIndex == 0) {
                        this.exitSide = stream.read();
                        this.playerOffsetX = stream.readInt();
                        this.playerOffsetY = stream.readInt();
                        DragonSword.player.facing = this.exitSide;
                    }
                }
                SettingsStore.closeStores();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * writeByte keeps only the low 8 bits of each value. The flags, entityVisible and eventTable2
     * arrays must be non-null here, since their lengths are written.
     */
    private void saveGame() {
        SettingsStore.closeStores();
        final DataOutputStream stream = SettingsStore.openWriter("DragonSword", 1);
        try {
            stream.writeByte(DragonSword.animIndex);
            stream.writeByte(this.cursorCell);
            stream.writeByte(DragonSword.difficultyIndex);
            stream.writeByte(DragonSword.currentTile);
            stream.writeInt(this.collectedTotal);
            stream.writeByte(this.attackType);
            stream.writeInt(this.gold);
            stream.writeInt(this.killCount);
            stream.writeByte(this.dirY);
            stream.writeByte(this.difficulty);
            stream.writeByte(DragonSword.player.attack);
            if (this.exitDone) {
                // After an exit, health is stored as half of max health. For example, a max health
                // of 25 saves 12.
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
            for (int length = this.cellFlags.length, index2 = 0; index2 < length; ++index2) {
                stream.writeByte(this.cellFlags[index2]);
            }
            for (int index = 0; index < 8; ++index) {
                stream.writeByte(DragonSword.unlockFlags[index]);
            }
            for (int index = 0; index < 4; ++index) {
                stream.writeShort(DragonSword.counters[index]);
                stream.writeByte(DragonSword.counterBytes[index]);
            }
            stream.writeByte(DragonSword.levelSlot);
            stream.writeByte(this.lastKey2);
            stream.writeByte(this.messageId);
            final int flagCount = this.flags.length;
            stream.writeInt(flagCount);
            for (int index = 0; index < flagCount; ++index) {
                stream.writeByte(this.flags[index]);
            }
            final int entityCount = DragonSword.entityVisible.length;
            stream.writeInt(entityCount);
            for (int index = 0; index < entityCount; ++index) {
                stream.writeByte(DragonSword.entityVisible[index]);
            }
            final int eventCount = DragonSword.eventTable2.length;
            // The event count is written in one byte to match the single read() in loadGame.
            stream.writeByte(eventCount);
            for (int index = 0; index < eventCount; ++index) {
                stream.writeByte(DragonSword.eventTable2[index]);
            }
            stream.writeByte(this.menuIndex);
            stream.writeByte(DragonSword.player.tileType);
            stream.writeByte(this.exitSide);
            stream.writeInt(this.playerOffsetX);
            stream.writeInt(this.playerOffsetY);
        }
        catch (Exception ex) {}
        SettingsStore.closeStores();
    }
    
    /**
     * Removes the whole "DragonSword" record store, not just one record.
     */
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
        // While in state 1, each call only loads resources and returns without advancing any
        // timer.
        if (DragonSword.gameState == 1) {
            try {
                this.loadResources();
            }
            catch (Exception ex) {
                System.out.println("loadResource error:" + ex);
            }
            System.gc();
            Thread.yield();
            return;
        }
        // Capping elapsed at 150 ms limits how far timers and fades can jump after a long stall
        // between calls.
        if (elapsed > 150) {
            elapsed = 150;
        }
        this.accumulatedTime += elapsed;
        // At counter 18 the accumulated time is dropped once. At 19 the timing is reset and the
        // counter goes back to 0.
        if (this.counter == 18) {
            this.accumulatedTime = 0;
            ++this.counter;
        }
        else if (this.counter == 19) {
            this.counter = 0;
            this.resetTiming();
            this.accumulatedTime = 0;
        }
        // Game logic runs only once at least 25 ms have accumulated. Below that, the call only
        // yields, and the time carries over to the next call.
        if (this.accumulatedTime >= 25) {
            this.brightness -= this.accumulatedTime;
            if (this.clicked) {
                try {
                    this.handleAction();
                }
                catch (Exception ex2) {
                    System.out.println("acceptKeyAction:" + ex2);
                }
            }
            // This is a one-shot flag. It picks screen 52 or 49 from the switch direction and then
            // clears itself.
            if (this.gameRunning) {
                if (DragonSword.switchDirection == 1) {
                    this.setScreen(52);
                }
                else {
                    this.setScreen(49);
                }
                this.gameRunning = false;
            }
            if (DragonSword.gameState == 12) {
                if (!this.gameOver && DialogScreen.tickScroll(this.accumulatedTime)) {
                    this.gameOver = true;
                }
                this.layoutDirty = true;
                this.finalBattle = false;
            }
            else if (DragonSword.gameState == 10) {
                DialogScreen.slideX(this.accumulatedTime);
                // coinsLeft counts down in milliseconds. The role action fires on every step while
                // it stays below zero.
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
                DragonSword.cameraOffset += this.accumulatedTime;
            }
            else if (DragonSword.gameState == 9) {
                if (this.actionTimer == 0) {
                    // fadeAlpha grows by elapsed ms. At 2040 it is reset with direction, and
                    // actionTimer becomes 1, so this branch stops until actionTimer is cleared.
                    this.fadeAlpha += this.accumulatedTime;
                    this.finalBattle = true;
                    if (this.fadeAlpha >= 2040) {
                        this.layoutDirty = true;
                        this.finalBattle = false;
                        this.fadeAlpha = 0;
                        this.direction = 0;
                        this.actionTimer = 1;
                    }
                }
            }
            else if (DragonSword.gameState == 8) {
                if (DragonSword.switchDirection == 0) {
                    // The fade runs up or down depending on the switch direction.
                    this.fadeLevel += this.accumulatedTime;
                }
                else {
                    this.fadeLevel -= this.accumulatedTime;
                }
                this.finalBattle = true;
            }
            if (this.dirty2) {
                this.advanceTurn();
                if (this.paused && DragonSword.gameState != 12) {
                    this.paused = false;
                    this.heroAlive = false;
                    // This restores the hero and health Y saved at the 3000 ms mark, undoing the
                    // 50 px shift. A zero saved hero Y means nothing was saved.
                    if (this.switchReady && this.introTimer > 3000) {
                        this.switchReady = false;
                        if (this.savedHeroY != 0 && this.healthY != 0) {
                            this.heroY = this.savedHeroY;
                            this.healthY = this.savedHealthY;
                            this.hasSelection = true;
                        }
                    }
                }
            }
            if (DragonSword.gameState == 2) {
                try {
                    if (DragonSword.switchDirection == 0) {
                        if (this.switchReady && this.introTimer < 3000 && !this.paused) {
                            this.introTimer += this.accumulatedTime;
                            // When the intro timer first passes 3000 ms, the current Y positions
                            // are saved and both are pushed 50 px down. The move toward them
                            // starts through hasSelection.
                            if (this.introTimer > 3000) {
                                this.savedHeroY = this.heroY;
                                this.savedHealthY = this.healthY;
                                this.heroY += 50;
                                this.healthY += 50;
                                this.hasSelection = true;
                            }
                        }
                        if (this.hasSelection) {
                            this.hasSelection = this.moveViewToward(2);
                            if (!this.switchReady && !this.hasSelection) {
                                this.heroAlive = false;
                                // avança para o próximo slot desbloqueado
                                int length = this.slotIndices.length;
                                do {
                                    this.attackType = (this.attackType + 1) % this.slotIndices.length;
                                } while (--length > 0 && DragonSword.unlockFlags[this.slotIndices[this.attackType]] == 0);
                                // Swaps the previous hero and target positions so the next switch
                                // moves the other way.
                                final int tmpX = this.prevHeroX;
                                final int tmpY = this.prevHeroY;
                                this.prevHeroX = this.prevTargetX;
                                this.prevHeroY = this.prevTargetY;
                                this.prevTargetX = tmpX;
                                this.prevTargetY = tmpY;
                            }
                        }
                    }
                    // Once no move is pending, the view eases back. When that finishes, the switch
                    // is re-armed and the 3000 ms intro timer restarts.
                    if (!this.hasSelection && !this.heroAlive) {
                        this.heroAlive = this.easeView();
                        if (this.heroAlive) {
                            this.switchReady = true;
                            this.introTimer = 0;
                        }
                    }
                    if (this.paused && this.introTimer < 3000) {
                        this.moveViewToward(2);
                    }
                }
                catch (Exception ex4) {
                    System.out.println("switchBox error:" + ex4);
                }
            }
            // tick keeps the total milliseconds processed by game logic.
            this.tick += this.accumulatedTime;
            this.accumulatedTime = 0;
        }
        else {
            System.gc();
            Thread.yield();
        }
    }
}
