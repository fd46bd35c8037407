import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DragonSword extends GameMIDlet implements GameState {
    private Image[] images = null;
    private Image backgroundImage2 = null;
    private Image altImage = null;
    private Image cursorImage = null;
    private int pendingAction = 0;
    private static Actor[] sprites = null;
    private static Random random = new Random();
    private static int frameCounter = 0;
    public static int delayCounter = 0;
    private String[] labels = null;
    private int exitSide = 0;
    private int menuIndex = 0;
    private byte[] levelData = null;
    private byte[] flags = null;
    public static int cooldown2 = 0;
    public static int animIndex = 0;
    private static int spawnTimer = 0;
    private static int hitTimer = 0;
    public int gold = 0;
    private int killCount = 0;
    public int difficulty = 0;
    public int dirY = 0;
    private int collectedTotal = 0;
    private static final int[] expTable = new int[]{0, 17, 46, 87, 140, 205, 282, 371,
                                             472, 585, 710, 847,
                                             996, 1157, 1330,
                                             1515, 1712, 1921,
                                             2142, 2375, 2620,
                                             2877, 3146, 3427,
                                             3720, 4025, 4342,
                                             4671, 5012, 5365};

    private static final int[] levelAttackTable =
                new int[]{1,2,2,3,3,4,4,4,5,5,5,6,6,6,6,7,7,7,7,8,8,8,8,8,9,9,9,9,9,10};
    private static final int[] levelDefenseTable = new int[]{1,1,2,2,2,2,3,3,3,3,3,
                                                     4,4,4,4,4,5,5,5,5,5,5,
                                                    6,6,6,6,6,6,7,7};
    private boolean musicOn = false;
     public static boolean paused = false;
    private final int levelCount;
    private int healthX = 0;
    private int healthY = 0;
    private boolean heroAlive = false;
    private int animTick = 0;
    private int savedX = 0;
    private int savedY = 0;
    private int savedMode = 0;
    private boolean dying = false;
    private int levelIndex = 0;
    public static int spriteCount = 0;
    private int accumulator = 0;
    private int blockSize = 0;
    /**
     * Rows of 4 bytes per slot. finishLevel reads bytes 1 (stage) and 2 (player tileType).
     */
    private static final byte[] stageTable = new byte[]{21,5,0,0, 22,14,0,0,
                                    27,13,0,0, 23,9,0,0, 24,6,0,0,
                                    25,15,0,0, 26,11,0,0,
                                        27,13,0,0, 27,13,0,0};

    private static int levelSlot = 0;
    private boolean fireEnabled = false;
    public static int cameraMode =
        0;
    private static final int levelTableRows = levelTable.length/4;
    private static int difficultyIndex = 0;
    public static Actor player = null;
    private int playerOffsetX = 0;
    private int playerOffsetY = 0;
    private boolean exitDone = false;
    private boolean cutsceneActive = false;
    private static int hudY = 0;
    public static Actor[] sprites2 = null;
    public static int tileSize;
    private static Image viewBackground;
    private static Graphics viewGraphics;
    private static int viewTilesWide;
    private static int viewTilesHigh;
    private static Image canvasImage;
    public static byte[] mapTiles;
    public static int mapCols;
    public static int mapHeight;
    private static int screenWidth2;
    private static int screenHeight2;
    private static boolean dirty;
    private int cooldown = 0;
    private static byte[] eventData;
    private static byte[][] eventArrays;
    private static int eventCount;
    private byte[] doorData = null;
    private int doorCount = 0;
    public static byte[] chestData;
    public static int chestCount;
    private static final int[] clearEventKeys;
    public static int currentTile;
    public static byte[] eventTable2;
    private static short[] counters;
    private static byte[] counterBytes;


    private void collectItem() {
        flags[tileIndex(levelIndex,animIndex,difficultyIndex)] = 1;
        collectedTotal += spriteCount;
        animTick = 0;
        setState(5);
    }


    private void finishLevel() {
        animTick = 4;
        setState(5);
        exitDone = true;
        // In a boss stage the player returns to the stage and tile given by this slot's stageTable
        // row, and menuIndex 1 makes updateRoute place them at the matching chest.
        if (isBossStage(animIndex)) {
            animIndex = stageTable[(levelSlot*4+1)];
            player.tileType = stageTable[(levelSlot*4+2)];
            menuIndex = 1;
        }
        saveGame();
    }


    private void applyTileRules() {
        // levelData holds 3 bytes per level: advance flag, advance mode and a flag marking every
        // row from difficultyIndex on.
        int base = levelIndex * 3;
        if (levelData[base + 0] == 1) {
            if (levelData[base + 1] == 1) {
                advanceStage(false);
            } else {
                advanceStage(true);
            }
        }
        if (levelData[base + 2] == 1) {
            for (int row = difficultyIndex; row < levelTableRows; row++) {
                flags[tileIndex(levelIndex, animIndex, row)] = 1;
            }
        }
        killCount += accumulator;
        gold += blockSize;
    }


    /**
     * With advance, currentTile moves on (and eventTable2[animIndex] also does at 31, 40, 47 and
     * 48). Otherwise only eventTable2[animIndex] moves. The map and sprites are refreshed in both
     * cases.
     */
    public static void advanceStage(boolean advance) {
        if (advance) {

            if (currentTile == 31||currentTile == 40||currentTile == 47||currentTile == 48) {
                eventTable2[animIndex]++;
            }

            currentTile++;

            // An exception from the special event is caught so the refresh steps after this block
            // still run.
            try {

                if (currentTile == 17 ) {
                    Actor actor = sprites2[0];
                    int slotValue = actor.slots[actor.slotCapacity];
                    actor.flipped = false;
                    ProjectilePool.setTarget(actor.worldX, actor.worldY - (actor.height << 15), slotValue);
                    ProjectilePool.launch(player.tileX, Actor.getFootY(player) >> 16, actor.range, slotValue);
                }
            } catch (Exception e) {
                System.out.println("special event error:" + e);
            }
        } else {
            eventTable2[animIndex]++;
        }

        dirty = true;
        loadActiveSprites();
        drawEventTiles();
        findNearestMonster();
        clearEvents();
    }


    /**
     * eventData holds 7-byte records: x, y, w, h, first and last value of the active range, and a
     * flag choosing eventTable2[animIndex] instead of currentTile. This snapshots each record's
     * map area row by row so it can be restored later.
     */
    private void loadEventTiles() {
        int offset = 0;

        for (int e = 0; e < eventCount; ++e) {
            byte x = eventData[offset + 0];
            int y = eventData[offset + 1];
            byte w = eventData[offset + 2];
            byte h = eventData[offset + 3];

            eventArrays[e] = new byte[w * h];
            int right = w + x;
            int bottom = h + y;
            int k = 0;

            for (; y < bottom; ++y) {
                for (int col = eventData[offset + 0]; col < right; ++col) {
                    eventArrays[e][k] = mapTiles[y * mapCols + col];
                    ++k;
                }
            }
            offset += 7;
        }
    }

    private void clearEventTiles() {
        // The snapshot must be taken before the loop below zeroes the same map cells.
        loadEventTiles();
        int offset = 0;
        for (int e = 0; e < eventCount; ++e) {
            int tile = currentTile;
            if (eventData[offset + 6] == 1) {
                tile = eventTable2[animIndex];
            }

            // The range is inclusive at both ends.
            if (tile >= eventData[offset + 4] && tile <= eventData[offset + 5]) {
                byte x = eventData[offset + 0];
                int y = eventData[offset + 1];
                byte w = eventData[offset + 2];
                byte h = eventData[offset + 3];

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

    private static void drawEventTiles() {
        int offset = 0;

        for (int e = 0; e < eventCount; ++e) {
            int tile = currentTile;
            if (eventData[offset + 6] == 1) {
                tile = eventTable2[animIndex];
            }

            // Restores the snapshot once the counter has moved one past the range's last value,
            // which is what an increment in advanceStage produces.
            if (tile - 1 == eventData[offset + 5]) {
                byte x = eventData[offset + 0];
                int y = eventData[offset + 1];
                int right = x + eventData[offset + 2];
                int bottom = y + eventData[offset + 3];
                int k = 0;

                for (; y < bottom; ++y) {
                    for (int col = x; col < right; ++col) {
                        setTile(col, y, eventArrays[e][k]);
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
        int s = player.tileX;
        int p = player.tileY;
        // The first matching test wins, so at a corner left beats top, top beats bottom and bottom
        // beats right. Sides are coded 0 left, 1 top, 2 bottom, 3 right.
        if (s < 0) {
            side = 0;
            found = 1;
        } else if (p < 0) {
            side = 1;
            found = 1;
        } else if (p >= mapHeight * tileSize) {
            side = 2;
            found = 1;
        } else if (s >= mapCols * tileSize) {
            side = 3;
            found = 1;
        }

        if (found != 0) {
            if (cooldown2 == 0) {
                menuIndex = 0;
                exitSide = side;
                int offset = 0;
                // Door records are 5 bytes: x, y, w, h and target stage, in tiles. Only the first
                // door touching the exit edge is used. If none matches, nothing happens.
                for (int d = 0; d < doorCount; ++d) {
                    byte x0 = doorData[offset + 0];
                    byte y0 = doorData[offset + 1];
                    int x1 = doorData[offset + 2] + x0;
                    int y1 = doorData[offset + 3] + y0;
                    if (exitSide == 3 && x1 == mapCols
                            || exitSide == 0 && x0 == 0
                            || exitSide == 1 && y0 == 0
                            || exitSide == 2 && y1 == mapHeight) {
                        playerOffsetX = x0 * tileSize - s;
                        playerOffsetY = y0 * tileSize - p;
                        // The horizontal offset is capped at -8.
                        if (playerOffsetX > -8) {
                            playerOffsetX = -8;
                        }

                        animIndex = doorData[offset + 4];
                        cutsceneActive = true;
                        setState(2);
                        return;
                    }
                    offset += 5;
                }
            } else {
                // A nonzero cooldown2 at the edge takes the waypoint path instead of a door.
                advanceWaypoint();
            }

        }
    }

    private void advanceWaypoint() {

        dying = true;
        // Only a dead player on tile 17 advances the stage. Otherwise the player goes back to the
        // saved position and facing.
        if (!player.isAlive() && currentTile == 17) {
            advanceStage(true);
            dying = false;
            delayCounter = 0;

        } else  {
            player.setTilePosition(savedX, savedY);
            player.facing = savedMode;
            setState(2);
        }
        cooldown2 = 0;
        player.startCooldown();
    }

    private void updateRoute() {
        int mapW = mapCols * tileSize;
        int mapH = mapHeight * tileSize;
        if (menuIndex == 0) {
            int offset = 0;
            for (int d = 0; d < doorCount; ++d) {
                int x0 = doorData[offset + 0] * tileSize;
                int y0 = doorData[offset + 1] * tileSize;
                int x1 = doorData[offset + 2] * tileSize + x0;
                int y1 = doorData[offset + 3] * tileSize + y0;
                offset += 5;

                // The player enters on the opposite edge of the new map: leaving right lands on a
                // door at x 0 (pixel 1), leaving left lands on one ending at the right edge (mapW
                // - 1).
                if (exitSide == 3 && x0 == 0) {
                    player.setTilePosition(1, y0 - playerOffsetY);
                } else if (exitSide == 0 && x1 == mapW) {
                    player.setTilePosition(mapW - 1, y0 - playerOffsetY);
                } else {
                    int nx = x0 - playerOffsetX;
                    if (exitSide == 2 && y0 == 0) {
                        player.setTilePosition(nx, 8);
                    } else if (exitSide == 1 && y1 == mapH) {
                        player.setTilePosition(nx, mapH - 1);
                    }
                }
            }
        } else if (menuIndex == 1) {
            int offset = 0;
            // Chest records are 6 bytes. The one whose byte 3 equals the player's tileType is the
            // spawn point, half a tile right and one and a half tiles down from its corner.
            for (int c = 0; c < chestCount; ++c) {
                if (chestData[offset + 3] == player.tileType) {
                    int x = chestData[offset + 0] * tileSize;
                    int y = chestData[offset + 1] * tileSize;
                    player.setTilePosition(x + tileSize / 2, y + 3 * tileSize / 2);
                    player.facing = 2;
                    if (isBossStage(animIndex)) {
                        player.facing = 1;
                    }
                    return;
                }
                offset += 6;
            }
        }
    }




    public static int randomColor() {
        // The mask keeps the low 24 bits (0xFFFFFF) as an RGB value and drops the sign bit.
        return random.nextInt() & 16777215;
    }

    /**
     * Level up. dirY indexes all three 30-entry tables. canAdvanceStage keeps dirY below 29 before
     * the increment, e.g. 0 -> 1 gives maxHealth 33, attack 2, defense 1.
     */
    private void nextStage() {
        ++dirY;
        player.maxHealth = 30 + dirY * 3;
        player.attack = levelAttackTable[dirY];
        difficulty = levelDefenseTable[dirY];
        player.health = player.maxHealth;
    }

    private boolean canAdvanceStage() {
        if (dirY < expTable.length - 1) {
            int next = expTable[dirY + 1];
            // The threshold for the next level is cumulative, e.g. 17 to reach level 1 and 46 to
            // reach level 2.
            if (killCount + accumulator >= next) {
                return true;
            }
        }
        return false;
    }

    /**
     * clearEventKeys holds (tile, counter value) pairs. When the current tile matches, every
     * counter with that value is reset to -1 and its byte to 0.
     */
    private static void clearEvents() {
        for (int i = 0; i < clearEventKeys.length; i += 2) {
            if (clearEventKeys[i] == currentTile) {
                for (int j = 0; j < counters.length; j++) {
                    if (counters[j] == clearEventKeys[i + 1]) {
                        counters[j] = -1;
                        counterBytes[j] = (byte) 0;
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
        // The negative codes -1 to -5 map to the same values as keys 2, 8, 4, 6 and 5.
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

    /**
     * Approximate distance: max plus half of min. For (3, 4) it gives 4 + 1 = 5, and for (10, 10)
     * it gives 15 against a true 14.1.
     */
    public static int octagonalDistance(int x2, int y2) {
        int dx = Math.abs(x2);
        int dy = Math.abs(y2);
        return Math.max(dx, dy) + (Math.min(dx, dy) >> 1);
    }

    /**
     * Writes the map and, if the cell is inside the current view window, repaints just that cell
     * of the ring-buffer image so the next frame shows it without a full redraw.
     */
    public static void setTile(int x, int y, byte tileId) {
        mapTiles[x + y * mapCols] = tileId;
        if (x >= spawnTimer && x < spawnTimer + viewTilesWide && y >= hitTimer && y < hitTimer + viewTilesHigh) {
            int px = x % viewTilesWide * tileSize;
            int py = y % viewTilesHigh * tileSize;
            viewGraphics.setClip(px, py, tileSize, tileSize);
            int src = (tileId & 255) * tileSize;
            int dx = px - src % canvasImage.getWidth();
            int dy = py - src / canvasImage.getWidth() * tileSize;
            viewGraphics.drawImage(canvasImage, dx, dy, Graphics.TOP | Graphics.LEFT);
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
            int limit = mapHeight * tileSize - h;
            if (mapY > limit) {
                mapY = limit;
            }
        }
        int tx = mapX / tileSize;
        int ty = mapY / tileSize;
        int offX = mapX - tx * tileSize;
        int offY = mapY - ty * tileSize;
        int dxTile = tx - spawnTimer;
        int dyTile = ty - hitTimer;
        // Incremental path: the view image is a ring buffer holding tile (tx, ty) at cell (tx %
        // viewTilesWide, ty % viewTilesHigh), so a move of at most one tile per axis only needs
        // the newly exposed column and/or row redrawn. A spawnTimer of -1 forces the full redraw
        // below.
        if (spawnTimer != -1 && dxTile <= 1 && dxTile >= -1 && dyTile <= 1 && dyTile >= -1) {
            if (dxTile != 0 || dyTile != 0) {
            Graphics viewGraphics = DragonSword.viewGraphics;
                int sideX = -1;
                int sideY = -1;
                if (tx < spawnTimer) {
                    sideX = 0;
                } else if (tx > spawnTimer) {
                    sideX = DragonSword.viewTilesWide - 1;
                }

                if (ty < hitTimer) {
                    sideY = 0;
                } else if (ty > hitTimer) {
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
                    if (ty + rows > mapHeight) {
                        rows = mapHeight - ty;
                    }
                    for (r = 0; r < DragonSword.viewTilesHigh; r++) {
                        viewGraphics.setClip(sx, sy, tileSize, tileSize);
                        if (idx < mapTiles.length) {
                            // Tile ids are stored as signed bytes; & 255 keeps ids 128..255
                            // positive. The atlas holds tiles left to right in rows tileSize high,
                            // e.g. tileSize 16, atlas width 128, id 10: src 160, atlas row 1, x
                            // 32, so the atlas is drawn at (sx - 32, sy - 16) and clipped to one
                            // cell.
                            int src = (mapTiles[idx] & 255) * tileSize;
                            int sc = src / canvasImage.getWidth();
                            int dx = sx - src + sc * canvasImage.getWidth();
                            int dy = sy - sc * tileSize;
                            viewGraphics.drawImage(canvasImage, dx, dy, Graphics.TOP | Graphics.LEFT);
                        } else {
                            viewGraphics.setColor(0);
                            viewGraphics.fillRect(sx, sy, tileSize, tileSize);
                        }
                        idx += mapCols;
                        sy += tileSize;
                        if (sy >= viewBackground.getHeight()) {
                            sy = 0;
                        }
                        // Past the last map row the index wraps to the top, so the remaining
                        // buffer cells read from the map's first rows instead of running off the
                        // array.
                        if (r == rows - 1) {
                            idx %= mapCols;
                        }
                    }
                }

                if (sideY != -1) {
                    r = (ty + sideY) % mapHeight;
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
                            int sc = src / canvasImage.getWidth();
                            int dx = sx - src + sc * canvasImage.getWidth();
                            int dy = sy - sc * tileSize;
                            viewGraphics.drawImage(canvasImage, dx, dy, Graphics.TOP | Graphics.LEFT);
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
                        // Past the last map column the index steps back one row, so the remaining
                        // cells read from the start of the same row.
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
            // Full redraw: the first call fills from tile (tx, ty)'s buffer cell to the buffer's
            // right and bottom edges. The other three fill the wrapped strips at the buffer's top
            // and left with the tiles that follow.
            int cx = tx % viewTilesWide;
            int cy = ty % viewTilesHigh;
            int right = viewTilesWide - cx;
            int bottom = viewTilesHigh - cy;
            drawTileArea(viewGraphics, sx, sy, tx, ty, right, bottom);
            drawTileArea(viewGraphics, sx, sy - cy * tileSize, tx, ty + bottom, right, cy);
            drawTileArea(viewGraphics, sx - cx * tileSize, sy, tx + right, ty, cx, bottom);
            drawTileArea(viewGraphics, sx - cx * tileSize, sy - cy * tileSize, tx + right, ty + bottom, cx, cy);
        }

        // Remembered so the next call can tell how far the view moved.
        spawnTimer = tx;
        hitTimer = ty;
        int dxPx = mapX - offX;
        int dyPx = mapY - offY;
        int sx = dxPx % viewBackground.getWidth();
        int sy = dyPx % viewBackground.getHeight();
        // The visible window can straddle the buffer's wrap seam. Drawing the buffer in a 2x2 grid
        // from this origin covers every such split.
        int drawX = x + -offX - sx;
        int drawY = y + -offY - sy;
        // The whole screen is cleared before clipping to the view rectangle, so the area outside
        // it is left black.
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

        if (mapY + rows > mapHeight) {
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
                // Indices past the tile array are drawn as black cells.
                if (idx < mapTiles.length) {
                    int src = (mapTiles[idx] & 255) * tileSize;
                    int sc = src / canvasImage.getWidth();
                    graphics.setClip(x, y, tileSize, tileSize);
                    int dx = x - (src - sc * canvasImage.getWidth());
                    int dy = y - sc * tileSize;
                    graphics.drawImage(canvasImage, dx, dy, Graphics.TOP | Graphics.LEFT);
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
