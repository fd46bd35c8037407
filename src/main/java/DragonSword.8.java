import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DragonSword extends GameMIDlet implements GameState {
    private static int[] cachedValues = null;
    private Image[] images = null;
    private Image backgroundImage2 = null;
    private Image altImage = null;
    private Image overlayImage = null;
    private Command backCommand2 = null;
    private int pendingAction = 0;
    private static Random random = new Random();
    private static int gameState = 0;
    private static int frameCounter = 0;
    private int counter = 0;
    private int turnCounter = 0;
    public static int delayCounter = 0;
    private int actionTimer = 0;
    private int messageId = 0;
    private String[] labels = null;
    private int selectedItem = 0;
    public static int itemCount3 = 0;
    public static final int tileSize2;
    private byte[] levelData = null;
    private byte[] flags = null;
    public static int cooldown2 = 0;
    private int moveDelay = 0;
    public static int animIndex = 0;
    public int difficulty = 0;
    private final int healthX;
    private int delay = 0;
    private int stepCount = 0;
    private boolean paused = false;
    private int currentSlot = 0;
    private int lastKey = 0;
    private int savedX = 0;
    private int savedY = 0;
    private int savedMode = 0;
    private boolean dying = false;
    private int levelIndex = 0;
    public static int spriteCount = 0;
    public static int lastAction = 0;
    private int playerX = 0;
    private int playerY2 = 0;
    private int accumulator = 0;
    private int blockSize = 0;
    private int[] packedSprites = null;
    private int mapId = 0;
    private static final byte[] mapIdTable = new byte[]{0, 0, 2, 0, 2, 7, 3, 8, 0, 9, 0, 1, 7, 8, 8, 5, 10, 4, 6, 3, 7, 8, 8, 7};
    /**
     * Rows of four bytes indexed by levelSlot: byte 0 replaces a monster spawn type on boss
     * stages, and byte 3 fills a chest field.
     */
    private static final byte[] levelTable2 = new byte[]{21, 5, 0, 0, 22, 14, 0, 0, 27, 13, 0, 0, 23, 9, 0, 0, 24, 6, 0, 0, 25, 15, 0, 0, 26, 11, 0, 0, 27, 13, 0, 0, 27, 13, 0, 0};
    private final int[] damageTable = {80, 50, 65536, 180, 250, 300, 400, 50, 50};
    private static int levelSlot = 0;
    private int attackType = 0;
    /**
     * Indices into unlockFlags for attack types 0 to 2.
     */
    private byte[] slotIndices = {4, 5, 6};
    private int destroyX = 0;
    private int destroyY = 0;
    private int probeRange = 0;
    public static int[] unlockFlags = null;
    /**
     * levelTable is read in rows of four bytes.
     */
    private static final int levelTableRows = DragonSword.levelTable.length / 4;
    private static int difficultyIndex = 0;
    public static final int[] bossIds = new int[] {20, 21, 16, 17, 18, 19, 22, 22};
    private int selectedTarget = 0;
    private boolean active = false;
    private boolean dirty2 = false;
    private int clickCount = 0;
    public static Actor player = null;
    public static Actor[] monsters = null;
    private int lastKey3 = 0;
    public static int effectFrame = -1;
    public static byte[][] eventTable = null;
    private byte[][] dialogData = null;
    private static int hudX = 0;
    private static int hudY = 0;
    private static int nearestIndex = 0;
    private int lastKey2 = 0;
    public static Actor[] sprites2 = null;
    private byte[] monstersData = null;
    private static byte charCount = 16;
    public static int tileSize;
    private Image[] glyphImages = null;
    private byte[] glyphHeights = null;
    private byte[] glyphSpans = null;
    private int rowCount = 0;
    private byte[] rowGlyphs = null;
    private static Image canvasImage;
    public static byte[] mapTiles;
    public static int mapCols;
    public static int mapHeight;
    private static final byte[] glyphCodes;
    private static int screenWidth2;
    private static int screenHeight2;
    private byte[] mapSpawns = null;
    public static byte[] objectData;
    private static byte[] eventData;
    private static byte[][] eventArrays;
    private static int eventCount;
    public static byte[] entityData;
    public static int entityCount;
    public static byte[] entityVisible;
    private byte[] doorData = null;
    private int doorCount = 0;
    public static byte[] chestData;
    public static int chestCount;
    public static int currentTile;
    public static byte[] eventTable2;
    private static short[] counters;
    private static byte[] counterBytes;
    private int cursorCell = 0;
    private static final byte[] levelRequirement;
    private static final int mapCellCount;

    private boolean isSlotUnlocked(int index) {
        // The clamped value is written back, so currentSlot stays within 0 to 2 after this call.
        currentSlot = Math.max(currentSlot, 0);
        currentSlot = Math.min(currentSlot, slotIndices.length - 1);
        return unlockFlags[slotIndices[currentSlot]] != 0;
    }

    private void attackInFront() {
        destroyX = player.tileX;
        destroyY = player.tileY;
        probeRange = 300;
        // Facing 0 moves the probe one tile toward smaller x, 1 toward smaller y, 3 toward larger
        // x, and every other value toward larger y.
        if (player.facing == 0) {
            destroyX -= tileSize;
        } else if (player.facing == 1) {
            destroyY -= tileSize;
        } else if (player.facing == 3) {
            destroyX += tileSize;
        } else {
            destroyY += tileSize;
        }

        for(int i = 0; i < spriteCount; ++i) {
            // A sprite is hit when alive, not kind 3 in mode 3, within 48 units of the probe on
            // both axes, and with elevationTile below the player's height.
            if (sprites2[i].isAlive() && (sprites2[i].kind != 3 || sprites2[i].mode != 3) && Math.abs(destroyX - sprites2[i].tileX) < 48 && Math.abs(destroyY - sprites2[i].tileY) < 48 && sprites2[i].elevationTile < player.height) {
                sprites2[i].cooldown = 2600;
                // Sprites with skill bit 2 set get half the cooldown.
                if ((sprites2[i].skill & 2) == 2) {
                    sprites2[i].cooldown = 1300;
                }

                // Kind 1 sprites are also brought down to elevation zero.
                if (sprites2[i].kind == 1) {
                    sprites2[i].elevationTile = 0;
                    sprites2[i].elevation = 0;
                }

                sprites2[i].resetAggro();
            }
        }

    }

    private void updateAction() {
        if (player.cooldown <= 0) {
            // A pending event in lastKey3 takes priority over an attack. attackType must stay
            // within 0 to 2 to index slotIndices.
            if (lastKey3 != -1) {
                handleMonsterEvent();
            } else if (unlockFlags[slotIndices[attackType]] != 0 && actionTimer >= 8000 && cooldown2 == 1) {
                if (attackType == 1) {
                    launchPlayer();
                } else if (attackType == 0) {
                    attackInFront();
                } else if (attackType == 2) {
                    initSlots();
                }

                // Multiplying before dividing keeps precision: difficulty 3 gives 24000 / 7 - 500
                // = 2928, and difficulty 7 gives 7500, just under the 8000 needed for the next
                // action.
                actionTimer = 8000 * difficulty / 7 - 500;
            }

        }
    }

    private void changeScreen(int screenDelay) {
        delayCounter = screenDelay;
        player.clearKeys();
    }

    private void handleMonsterEvent() {
        effectFrame = -1;
        int dialogId = -1;
        byte entryCount = eventTable[lastKey3][0];
        int entryIndex = 0;

        // Entries are scanned in stored order while their tile does not exceed currentTile, so
        // they must be sorted by tile; dialogId ends as the last entry at or below currentTile. An
        // exact match with flag 1 also advances the stage and stops the scan.
        for(int offset = 1; entryIndex < entryCount && currentTile >= eventTable[lastKey3][offset + 0]; offset += 3) {
            dialogId = eventTable[lastKey3][offset + 1] & 255;
            if (currentTile == eventTable[lastKey3][offset + 0] && eventTable[lastKey3][offset + 2] == 1) {
                lastKey2 = dialogId;
                advanceStage(true);
                break;
            }

            ++entryIndex;
        }

        labels = null;
        if (dialogId == -1) {
            if (monsters[lastKey3].kind == 1) {
                effectFrame = 1;
                messageId = 56;
                setState(6);
            } else if (monsters[lastKey3].kind == 2) {
                effectFrame = 2;
                if (unlockFlags[0] == 5) {
                    messageId = 41;
                    setState(4);
                } else {
                    messageId = 57;
                    labels = null;
                    setState(7);
                }
            } else if (monsters[lastKey3].kind == 3) {
                if (unlockFlags[1] == 0) {
                    byte itemAmount = 0;
                    int itemIndex = -1;

                    // The amount comes from counterBytes at the index where counters holds 68;
                    // with no such entry it counts as zero.
                    for(int k = 0; k < counters.length; ++k) {
                        if (counters[k] == 68) {
                            itemIndex = k;
                            break;
                        }
                    }

                    if (itemIndex != -1) {
                        itemAmount = counterBytes[itemIndex];
                    }

                    // Amounts from 1 to 7 set no message and leave the state as it is.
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
            effectFrame = monsters[lastKey3].kind;
            messageId = dialogId;
            setState(4);
        }

        // Clearing lastKey3 means the event is handled once; updateAction checks it before any
        // attack.
        lastKey3 = -1;
    }

    private static void findNearestMonster() {
        nearestIndex = -1;
        hudX = -100;
        hudY = -100;

        for(int i = 0; i < itemCount3; ++i) {
            byte entryCount = eventTable[i][0];
            // The row ends with two bytes after its triples: the first tile of the window and the
            // tile just past it.
            byte startTile = eventTable[i][1 + entryCount * 3 + 0];
            byte endTile = eventTable[i][1 + entryCount * 3 + 1];
            if (currentTile >= startTile && currentTile < endTile) {
                int offset = 1;

                for(int entry = 0; entry < entryCount; ++entry) {
                    // The first triple matching currentTile exactly with flag 1 wins; without one,
                    // nearestIndex stays -1 and the HUD position stays at -100, off screen.
                    if (currentTile == eventTable[i][offset + 0] && eventTable[i][offset + 2] == 1) {
                        nearestIndex = i;
                        hudX = monsters[i].tileX;
                        hudY = monsters[i].getDrawY() - 22;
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
        // Only keys that mapKey maps to something other than -1 lower clickCount; dirty2 is set on
        // every release.
        selectedTarget = mapKey(code, action);
        if (selectedTarget != -1) {
            --clickCount;
        }

        dirty2 = true;
    }

    public void advanceTurn() {
        if (active) {
            // Keys are cleared once clickCount drops to zero or below, except in state 12.
            if (clickCount <= 0 && gameState != 12) {
                player.clearKeys();
            }
            dirty2 = false;
        }
    }

    public void handleCommand(Command command) {
        if (command == backCommand2) {
            pendingAction = 2;
        }
    }

    private void drawImageRightAligned(Image image, int usedWidth, int margin, int x, int y, Graphics graphics) {
        // Anchor 20 is TOP | LEFT. Image column width - usedWidth - margin lands on x: a 100-pixel
        // image with usedWidth 60 and margin 10 is drawn from x - 30.
        graphics.drawImage(image, x - (image.getWidth() - usedWidth - margin), y, 20);
    }

    private void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        // Only the vertical extent is clamped; y -10 with height 50 becomes y 0 with height 40.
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
        // A rectangle that only touches an edge counts as off screen.
        return x + width > 0 && x < screenWidth2 && y + height > 0 && y < screenHeight2;
    }

    private void allocateTiles(int slotCount) {
        selectedItem = slotCount;
        int size;
        // The arrays are created only on the first call, so flags set for one map survive later
        // loadMap calls; later calls only change the stride kept in selectedItem.
        if (flags == null) {
            size = slotCount * tileSize2 * levelTableRows;
            flags = new byte[size];

            for(int i = 0; i < size; ++i) {
                flags[i] = 0;
            }

            size = slotCount * 6;
            entityVisible = new byte[size];

            for(int i = 0; i < size; ++i) {
                entityVisible[i] = 1;
            }

            eventTable2 = new byte[slotCount];

            for(int i = 0; i < slotCount; ++i) {
                eventTable2[i] = 0;
            }
        }

    }

    public void loadMap(int mapIndex) throws IOException {
        byte[] glyphIds = new byte[charCount];
        byte[] monsterSpawns = new byte[tileSize2 * 3];
        byte[] npcSpawns = new byte[mapCellCount * 3];
        eventTable = null;
        eventArrays = null;
        mapSpawns = null;
        eventTable = new byte[mapCellCount][];
        eventArrays = new byte[7][];
        mapTiles = null;
        int objectCount = 0;
        int monsterCount = 0;
        doorCount = 0;
        chestCount = 0;
        itemCount3 = 0;
        entityCount = 0;
        eventCount = 0;
        spriteCount = 0;
        int offset = 0;
        if (mapSpawns == null) {
            // 60 bytes hold up to 20 three-byte spawn records; -1 marks an unused byte.
            mapSpawns = new byte[60];
        }

        for(int i = 0; i < mapSpawns.length; ++i) {
            mapSpawns[i] = -1;
        }

        int spawnOffset = 0;
        objectData = new byte[30];
        allocateTiles(24);
        if (!isBossStage(animIndex) && levelRequirement[animIndex] > 0) {
            cursorCell = animIndex;
        }

        // An out-of-range mapIndex keeps the previous mapId.
        if (mapIndex >= 0 && mapIndex < mapIdTable.length) {
            mapId = mapIdTable[mapIndex];
        }

        if (mapId >= 0 && mapId < levelSpawns.length) {
            int packedIndex = 0;

            // each spawn position is packed as x << 16 | y
            for(int i = 0; i < levelSpawns[mapId].length; i += 2) {
                packedSprites[packedIndex] = levelSpawns[mapId][i] << 16;
                // y must lie in 0 to 65535 or it spills into x; x 5 and y 7 pack to 327687, which
                // spawnSprites splits with >> 16 and & 0xffff.
                packedSprites[packedIndex] |= levelSpawns[mapId][i + 1];
                ++packedIndex;
            }
        }

        DataInputStream stream = ImageLoader.openResource((new StringBuffer()).append("map").append(mapIndex).toString());
        // rowCount must not exceed charCount, the size of glyphIds; at end of stream read returns
        // -1 and the glyph loops do not run.
        rowCount = stream.read();

        for(int i = 0; i < rowCount; ++i) {
            glyphIds[i] = (byte)stream.read();
        }

        // translate glyph codes into indices of glyphCodes
        for(int i = 0; i < rowCount; ++i) {
            // Codes missing from glyphCodes are left unchanged.
            for(byte code = 0; code < glyphCodes.length; ++code) {
                if (glyphIds[i] == glyphCodes[code]) {
                    glyphIds[i] = code;
                    break;
                }
            }
        }

        mapCols = stream.read();
        mapHeight = stream.read();
        int tileCount = mapCols * mapHeight;
        mapTiles = new byte[tileCount];
        stream.read();
        stream.read();

        for(int i = 0; i < tileCount; ++i) {
            mapTiles[i] = stream.readByte();
        }

        int entryCount = stream.read();

        for(int entry = 0; entry < entryCount; ++entry) {
            // Each record starts with a type byte, and the payload length is fixed by that type. A
            // type with no case consumes no payload, so the bytes after it would be read as
            // further records.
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
                    offset = chestCount * 6;
                    if (isBossStage(animIndex)) {
                        // This branch still consumes six bytes like the other one, keeping the
                        // stream aligned; the third and fifth bytes read are discarded and
                        // replaced by the levelTable2 value and zero.
                        chestData[offset++] = stream.readByte();
                        chestData[offset++] = stream.readByte();
                        stream.readByte();
                        chestData[offset++] = levelTable2[levelSlot * 4 + 3];
                        chestData[offset++] = stream.readByte();
                        stream.readByte();
                        chestData[offset++] = 0;
                        chestData[offset] = stream.readByte();
                    } else {
                        chestData[offset++] = stream.readByte();
                        chestData[offset++] = stream.readByte();
                        chestData[offset++] = stream.readByte();
                        chestData[offset++] = stream.readByte();
                        chestData[offset++] = stream.readByte();
                        chestData[offset] = stream.readByte();
                    }

                    ++chestCount;
                    break;
                case 3:
                    offset = eventCount * 7;

                    for(int k = 0; k < 7; ++k) {
                        eventData[offset] = stream.readByte();
                        ++offset;
                    }

                    ++eventCount;
                    break;
                case 4:
                    mapSpawns[spawnOffset++] = stream.readByte();
                    mapSpawns[spawnOffset++] = stream.readByte();
                    mapSpawns[spawnOffset++] = stream.readByte();
                    break;
                case 5:
                    // objectData holds 30 bytes, room for three ten-byte objects.
                    offset = objectCount * 10;
                    objectData[offset++] = stream.readByte();
                    objectData[offset++] = stream.readByte();
                    objectData[offset++] = stream.readByte();
                    objectData[offset++] = stream.readByte();
                    objectData[offset++] = stream.readByte();
                    objectData[offset++] = stream.readByte();
                    objectData[offset++] = stream.readByte();
                    objectData[offset++] = stream.readByte();
                    objectData[offset++] = stream.readByte();
                    objectData[offset] = stream.readByte();
                    ++objectCount;
                    break;
                case 6:
                    offset = itemCount3 * 3;
                    npcSpawns[offset++] = (byte)stream.read();
                    npcSpawns[offset++] = (byte)stream.read();
                    npcSpawns[offset] = (byte)stream.read();
                    int dialogIndex = stream.read();
                    int writePos;
                    if (dialogIndex > 0) {
                        int length = dialogData[dialogIndex - 1].length;
                        // The row becomes the dialog triples from dialogData, prefixed by their
                        // count and followed by the two bytes read below, which findNearestMonster
                        // uses as the start and end of a tile window. A dialog index of 0 gives a
                        // row with no triples.
                        eventTable[itemCount3] = new byte[1 + length + 2];
                        eventTable[itemCount3][0] = (byte)(length / 3);
                        writePos = 1;

                        for(int k = 0; k < length; ++k) {
                            eventTable[itemCount3][writePos++] = dialogData[dialogIndex - 1][k];
                        }
                    } else {
                        eventTable[itemCount3] = new byte[3];
                        eventTable[itemCount3][0] = 0;
                        writePos = 1;
                    }

                    eventTable[itemCount3][writePos++] = stream.readByte();
                    eventTable[itemCount3][writePos] = stream.readByte();
                    ++itemCount3;
                    break;
                case 7:
                    int spawnX = stream.read();
                    int spawnY = stream.read();
                    int spawnType = stream.read();
                    if (isBossStage(animIndex)) {
                        // On boss stages the stored spawn type is still read but replaced by
                        // column 0 of the levelSlot row.
                        spawnType = levelTable2[levelSlot * 4];
                    }

                    int spawnPos = monsterCount * 3;
                    monsterSpawns[spawnPos++] = (byte)spawnX;
                    monsterSpawns[spawnPos++] = (byte)spawnY;
                    monsterSpawns[spawnPos] = (byte)spawnType;
                    int dataPos = monsterCount * 3;
                    levelData[dataPos++] = stream.readByte();
                    levelData[dataPos++] = stream.readByte();
                    levelData[dataPos] = stream.readByte();
                    ++monsterCount;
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
        Graphics graphics = canvasImage.getGraphics();
        short[] tileGlyphs = new short[256];
        short[] glyphStarts = new short[charCount];

        short tileCursor = 0;
        int glyphRow = 0;

        // draw each distinct glyph strip once into the canvas, row by row
        for(int i = 0; i < rowCount; ++i) {
            byte glyph = glyphIds[i];
            // rowGlyphs remembers which glyph already sits at each atlas row, so a strip drawn for
            // an earlier map is not loaded again and its cached height and span are reused.
            if (rowGlyphs[glyphRow] != glyph) {
                rowGlyphs[glyphRow] = glyph;
                if (glyphImages[glyph] == null) {
                    glyphImages[glyph] = ImageLoader.loadGlyph(glyphCodes[glyph]);
                }

                // A strip is cut into tileSize squares; a 32 by 64 strip with tileSize 16 gives 4
                // rows and a span of 8 tiles. All spans together must fit the 256 entries of
                // tileGlyphs.
                int rows = glyphImages[glyph].getHeight() / tileSize;
                glyphHeights[glyph] = (byte)rows;
                glyphSpans[glyph] = (byte)(rows * (glyphImages[glyph].getWidth() / tileSize));
                graphics.drawImage(glyphImages[glyph], 0, glyphRow * tileSize, 20);
                // The source image is dropped once it is copied into canvasImage, so only the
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
                // Rows covered by a taller strip are marked with Byte.MAX_VALUE, which matches no
                // glyph index, so a later map that puts a different strip there redraws it.
                rowGlyphs[glyphRow + k] = Byte.MAX_VALUE;
            }

            glyphRow += glyphHeights[glyph];
        }

        System.gc();
        Thread.yield();
        resetLevelState();
        if (!isBossStage(animIndex)) {
            // Errors from this reset are printed and swallowed so the map still loads.
            try {
                if (difficultyIndex < bossIds.length) {
                    flags[tileIndex(0, bossIds[difficultyIndex], difficultyIndex)] = 0;
                }
            } catch (Exception e) {
                System.out.println((new StringBuffer()).append("allDayMonstersState error:").append(e).toString());
            }
        }

        int spawnIndex = 0;

        for(int slot = 0; slot < monsterCount; ++slot) {
            byte x = monsterSpawns[spawnIndex++];
            byte y = monsterSpawns[spawnIndex++];
            byte type = monsterSpawns[spawnIndex++];
            // Only monster slots whose flag is still zero are spawned.
            if (flags[tileIndex(slot, animIndex, difficultyIndex)] == 0) {
                spawnMonsterSprite(type, slot, x, y);
            }
        }

        if (itemCount3 > 0) {
            int npcIndex = 0;

            for(int i = 0; i < itemCount3; ++i) {
                byte x = npcSpawns[npcIndex++];
                byte y = npcSpawns[npcIndex++];
                byte type = npcSpawns[npcIndex++];
                // Types 10 and 14 use their own images; type 14 is also placed 8 pixels higher.
                byte imageIndex = Actor.sizeIndexMap[14];
                if (type == 10) {
                    imageIndex = Actor.sizeIndexMap[18];
                }

                if (type == 14) {
                    imageIndex = Actor.sizeIndexMap[19];
                }

                loadSpriteImage(imageIndex);
                monsters[i] = new Actor(2, type, images[imageIndex]);
                // Figures stand on the bottom of their tile, 8 pixels in; with tileSize 16, tile
                // 2, 3 gives 40, 64.
                monsters[i].setTilePosition(x * tileSize + 8, y * tileSize + tileSize);
                if (type == 14) {
                    monsters[i].setTilePosition(x * tileSize + 8, y * tileSize + tileSize - 8);
                }
            }
        }

        // While dying is set, the sprite for levelIndex is moved to playerX, playerY2;
        // finishLevel2 clears the flag.
        if (dying) {
            int index = findMonsterIndex(levelIndex);
            sprites2[index].setWorldPosition(playerX, playerY2);
        }

        // moveDelay still holds the previous map's animIndex here, so levelSlot advances once when
        // leaving a boss stage; moveDelay must be updated only after this check.
        if (isBossStage(moveDelay) && !isBossStage(animIndex)) {
            ++levelSlot;
        }

        moveDelay = animIndex;
    }

    private int tileIndex(int slot, int stage, int level) {
        // Levels past the last table row share that row's flags; negative levels are not clamped.
        if (level > levelTableRows - 1) {
            level = levelTableRows - 1;
        }

        // Flags are laid out by level, then stage, then slot: each level owns tileSize2 *
        // selectedItem bytes and each stage owns tileSize2 bytes. Were tileSize2 10 with
        // selectedItem 24, slot 3 of stage 2 at level 1 maps to 3 + 20 + 240 = 263. Slot must stay
        // below tileSize2 and stage below selectedItem, or entries overlap.
        return slot + tileSize2 * stage + level * tileSize2 * selectedItem;
    }

    private void spawnMonsterSprite(int map, int slot, int x, int y) {
        byte maxType = 0;
        int offset = 1;

        // Byte 0 of the row is skipped; byte 1 holds the pair count, and the first byte of each
        // pair is a type, of which the highest is spawned.
        for(int remaining = eventRows[map][offset++]; remaining > 0; --remaining) {
            byte type = eventRows[map][offset];
            offset += 2;
            if (type > maxType) {
                maxType = type;
            }
        }

        spawnSprites(slot, map, maxType, 1);
        // respawn is called again with the map position, replacing the one set in addSprite.
        sprites2[spriteCount - 1].respawn(slot, map, x, y);
    }

    private void spawnSprites(int slot, int group, int type, int count) {
        // Each monster type has a 17-byte record, so type 3 starts at byte 51. Hit points and
        // experience are read unsigned; the scaled fields are signed bytes, so raw values above
        // 127 turn negative.
        int offset = type * 17;
        byte attack = monstersData[offset++];
        byte defense = monstersData[offset++];
        int hitPoints = monstersData[offset++] & 255;
        if (isBossStage(animIndex)) {
            // On boss stages hit points come from damageTable by levelSlot, so levelSlot must stay
            // below its nine entries.
            hitPoints = damageTable[levelSlot];
        }

        int experience = monstersData[offset++] & 255;
        byte speed = monstersData[offset++];
        int sightRange = (monstersData[offset++] & 255) * 10;
        byte behavior = monstersData[offset++];
        byte aggression = monstersData[offset++];
        byte element = monstersData[offset++];
        int respawnTime = monstersData[offset++] * 1000;
        int attackDelay = monstersData[offset++] * 10;
        byte dropItem = monstersData[offset++];
        byte dropRate = monstersData[offset++];
        byte special = monstersData[offset++];
        byte resistance = monstersData[offset++];
        byte weakness = monstersData[offset++];
        byte bonus = monstersData[offset];

        for(int i = 0; i < count; ++i) {
            if (cooldown2 == 1) {
                // The position is taken from the packed entry at the sprite's index before it is
                // added.
                addSprite(slot, group, type, packedSprites[spriteCount] >> 16, packedSprites[spriteCount] & 0xffff);
            } else {
                addSprite(slot, group, type, 0, 0);
            }

            ++slot;
            sprites2[spriteCount - 1].configure(attack, defense, hitPoints, speed, sightRange, behavior, aggression, element, respawnTime, attackDelay, dropItem, dropRate, special, resistance, weakness, bonus);
            accumulator += experience;
        }

    }

    private void addSprite(int slot, int group, int type, int x, int y) {
        byte imageIndex = Actor.sizeIndexMap[type];
        loadSpriteImage(imageIndex);
        sprites2[spriteCount] = new Actor(1, type, images[imageIndex]);
        sprites2[spriteCount].respawn(slot, group, x, y);
        ++spriteCount;
    }

    private void loadSpriteImage(int index) {
        if (images[index] == null) {
            images[index] = ImageLoader.loadImage(Actor.frameTable[index]);
        }

    }

    private void enterTransition() {
        // Position and facing are saved before the player is moved so they can be restored
        // afterwards.
        savedX = player.tileX;
        savedY = player.tileY;
        savedMode = player.facing;
        player.setTilePosition(8 * tileSize + 8, 13 * tileSize);
        player.facing = 1;
        changeScreen(300);
    }

    private void finishLevel2() {
        applyTileRules();
        advanceWaypoint();
        dying = false;
    }

}
