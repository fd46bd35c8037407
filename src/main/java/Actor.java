/*
 * Models one game actor: the player (category 0), a monster (category 1) or a category 2 object.
 * It holds sprite-sheet metadata, a 16.16 fixed-point position mirrored into pixels, virtual
 * direction keys, combat timers and monster AI. tick is the per-frame entry: the player moves
 * through updatePhysics and then checks items and story triggers, while a monster counts down its
 * timers, moves, and runs its kind-specific updateBehavior. Monster navigation is a chain:
 * findDestination picks a target, updateMovement turns it into one-tile waypoints and key presses,
 * and clampToNext asks for the next step once a waypoint is crossed. Map, player and monster lists
 * are static DragonSword fields, and projectiles are ProjectilePool indices held in slots.
 */
import javax.microedition.lcdui.Image;

/**
 * World coordinates, elevation, half sizes and reach are 16.16 fixed point (pixel << 16), while
 * pixelX, pixelY and pixelElevation hold the whole-pixel parts refreshed after each move. Timers
 * use the same units as the dt passed to tick.
 */
public class Actor {

  public Image image = null;
  /**
   * Width in pixels of one animation cell: the constructor divides the sheet width by a cell count
   * chosen from type and kind.
   */
  public int cellWidth = 0;
  public int height = 0;
  /**
   * Selects the sprite layout and the per-kind branches in computeFrame, updateBehavior and
   * performAttack.
   */
  public int kind = 0;
  /**
   * Copied from the constructor's type: 0 is the player, 1 a monster and 2 another object; tick
   * and computeFrame branch on it.
   */
  public int category = 0;
  /**
   * Feet position in fixed point; the body centre used for hits and reach sits half the height
   * above it, as getBodyY computes.
   */
  public int worldX = 0;
  public int worldY = 0;
  public int elevation = 0;
  /**
   * Snapshot taken at the start of updatePhysics; isMoving, clampToNext and moveWithCollision all
   * measure movement against it.
   */
  public int prevX = 0;
  public int prevY = 0;
  private int prevElevation = 0;
  public int pixelX = 0;
  public int pixelY = 0;
  public int pixelElevation = 0;
  public boolean ready = false;
  /**
   * 0 is left, 1 up, 2 down and 3 right, as pressDirection sets it; pushApart, snapToAttacker and
   * the player's animation rows read it.
   */
  public int facing = 0;
  private int savedSpeed = 0;
  /**
   * Multiplied by 272 in updatePhysics to give fixed-point units per tick; configure and
   * resetAggro set it, and a team-1 charge multiplies it by 23/10.
   */
  private int speed = 0;
  public int health = 0;
  public int maxHealth = 0;
  /**
   * Negative after takeDamage and positive after heal, so its sign tells a hit from a heal.
   */
  public int lastDamage = 0;
  public int attack = 0;
  public int reserve = 0;
  public int mana = 0;
  public int exp = 0;
  public int gold = 0;
  /**
   * Ticks of knockback left; consumeStun spends it, and computeFrame shows hurt frames while it is
   * non-zero and hitFlag is set.
   */
  public int stunTimer = 0;
  /**
   * Fixed-point knockback per tick of stun, set by pushApart and applyStun.
   */
  public int knockX = 0;
  public int knockY = 0;
  public int invulnerableTimer = 0;
  /**
   * Grows with time spent moving to drive walk frames; for an idle monster it runs negative as an
   * idle counter.
   */
  private int animTick = 0;
  public int deathTimer = 0;
  public int battleGroup = 0;
  /**
   * Half the collision box in fixed point, set by scaleSize.
   */
  public int halfWidth = 0;
  public int halfHeight = 0;
  /**
   * Number of tiles the full collision width spans; destination, landing and detour searches look
   * for that many free tiles.
   */
  private int tilesWide = 0;
  /**
   * Nine entries, of which indices 0 to 3 are read as up, right, down and left.
   */
  private boolean[] keyStates = null;
  public byte[] pathCells = null;
  public byte pathIndex = 0;
  private int bufferSize = 3;
  /**
   * Set by updatePhysics when a key moved the actor; the player's contact checks run only on ticks
   * where it is true.
   */
  public boolean moved = false;
  public boolean hitFlag = false;
  public boolean usedEntrance = false;
  public boolean blocked = false;
  /**
   * Index into entityData of the last entity the player stood on, set by findItem.
   */
  public int heldItem = 0;
  /**
   * Event number of the last trigger fired by checkTriggers; the constructor sets -1 so no event
   * is pending.
   */
  public int eventId = 0;
  public int entranceMap = 0;
  public int entranceId = 0;
  public int battleSlot = 0;
  public int slot = 0;

  /**
   * 2 while wandering, 3 during an attack and 4 once removed after death.
   */
  public int mode = 0;
  /**
   * 0 makes replanPath follow the player in battle and 3 enables fleeing; any non-zero value makes
   * each replan draw a new destination.
   */
  public int behavior = 0;
  public int skill = 0;
  /**
   * Attack style: 0 strikes in melee through strike, 1 charges or jumps, 2 fires projectiles from
   * slots.
   */
  public int team = 0;
  private boolean aggressive = false;
  public int shotSpeed = 0;
  public int slotCount = 0;
  public int[] slots = null; // indices into ProjectilePool
  public int shotsFired = 0;
  /**
   * Number of leading slots holding kind-10 projectiles; in battle tick keeps them at the body
   * centre.
   */
  public int orbiterCount = 0;
  /**
   * True while a team-2 attack releases its orbiters instead of firing regular shots.
   */
  private boolean collecting = false;

  /**
   * Pixel point of the last kind-1 landing; updateBehavior holds a nearby player while shockTimer
   * is positive.
   */
  public int shockX = 0;
  public int shockY = 0;
  public int shockTimer = 0;
  /**
   * Elapsed time of a kind-1 jump; jumpLength is its total and jumpDx, jumpDy its pixel
   * displacement.
   */
  private int jumpTimer = 0;
  private int jumpLength = 0;
  private int jumpStartX = 0;
  private int jumpStartY = 0;
  private int landingX = 0;
  private int landingY = 0;
  private int jumpDx = 0;
  private int jumpDy = 0;
  /**
   * True once the current attack has landed its strike or used its shots; updatePhysics then only
   * waits for the attack to end.
   */
  private boolean struck = false;
  /**
   * Blocks repeated contact handling: checkContacts skips monsters with it set, a team-1 charge
   * sets it after damaging the player, and pushOutOfNpcs sets it on NPCs.
   */
  public boolean hit = false;
  public boolean strikeMissed = false;
  public boolean strikeFacingRight = false;
  public boolean flipped = false;
  /**
   * Attack time before the strike or shot; several animations compare attackTimer with fractions
   * of it.
   */
  private int windUp = 0;
  private int attackTimer = 0;
  private int baseInterval = 0;
  /**
   * baseInterval plus a random offset; checkContacts allows an attack only once waitTicks reaches
   * it.
   */
  private int attackInterval = 0;
  /**
   * Time since the last attack ended; tick adds dt and resetAggro zeroes it.
   */
  private int waitTicks = 0;
  private int reloadTime = 0;
  private int reloadTimer = 0;
  /**
   * While positive the monster is held; when it expires tick replans or picks a new destination.
   */
  private int pauseTimer = 0;
  /**
   * Counts down during a behavior-3 retreat; isFleeing and the kind 10 and 11 flee frames read
   * windows of it.
   */
  public int fleeTimer = 0;
  private boolean fleeDestTaken = false;
  /**
   * Half the side of the square used by inReach, in fixed point.
   */
  public int reachDist = 0;
  /**
   * Inclusive tile bounds of the wander box, set by updateBounds.
   */
  private int minTileX = 0;
  private int maxTileX = 0;
  private int minTileY = 0;
  private int maxTileY = 0;
  /**
   * Final fixed-point destination; nextX, nextY is the current waypoint toward it.
   */
  public int targetX = 0;
  public int targetY = 0;
  public int nextX = 0;
  public int nextY = 0;
  /**
   * True while stepping around a wall through setTargetAndMove; updateMovement then takes its
   * detour branch.
   */
  private boolean detouring = false;
  /**
   * Set by findDestination and cleared each tick, so checkCollision replans at most once per tick.
   */
  private boolean pathDirty = false;
  /**
   * For the player, a lockout set on death or by a kind-1 shock that blocks key movement; a
   * monster replans when its own runs out.
   */
  public int cooldown = 0;
  /**
   * Set to 250 on each hit or heal and counted down in updatePhysics.
   */
  public int hurtTimer = 0;
  public int strikeTimer = 0;

  /**
   * Maps kind to a cellCounts index. Kinds 0 and 2 share index 0. Example: kind 3 gives
   * cellCounts[2] = 3 cells, so cellWidth is the image width / 3.
   */
  public static final byte[] kindImages = { 0, 1, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
  public static final byte[] imageIds = { 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 21, 23 };
  public static final byte[] frameCounts = { 14, 8, 6, 12, 9, 12, 12, 6, 8, 7, 7, 16, 25, 5 };
  public static final byte[] cellCounts = { 7, 4, 3, 6, 6, 6, 6, 3, 4, 7, 7, 8, 19, 5 };
  /**
   * Each row starts at 0 and has one entry more than the matching frameAnchors row, so entries i
   * and i+1 bound cell i.
   */
  public static final short[][] cumulativeOffsets = {
      { 0, 16, 32, 48, 65, 86, 106, 122, 138, 158, 179, 196, 212, 228, 244 },
      { 0, 16, 37, 58, 78, 98, 119, 140, 156 },
      { 0, 25, 59, 84, 109, 143, 168 },
      { 0, 20, 43, 62, 85, 106, 125, 144, 165, 188, 207, 230, 250 },
      { 0, 24, 49, 73, 97, 121, 145, 169, 194, 218 },
      { 0, 29, 62, 89, 115, 140, 163, 186, 211, 237, 264, 297, 326 },
      { 0, 24, 48, 73, 99, 125, 151, 177, 203, 229, 254, 278, 302 },
      { 0, 39, 78, 117 },
      { 0, 25, 49, 80, 112, 144, 175, 199, 224 },
      { 0, 42, 88, 130, 176, 218, 261, 300 },
      { 0, 35, 70, 109, 154, 189, 224, 259 },
      { 0, 39, 78, 117, 167, 217, 266, 306, 346, 386, 426, 475, 525, 575, 614, 653, 692 },
      { 0, 16, 33, 50, 74, 116, 138, 157, 176, 195, 222, 253, 283, 304, 325, 346, 366, 400, 425, 447, 469, 511, 535,
          552,
          569, 585 },
      { 0, 16, 30, 44, 59, 75 } };
  /**
   * getFrameLeft subtracts an entry from pixelX to get a cell's left draw edge, so each entry is
   * the distance from the actor's x to that cell's left side.
   */
  public static final byte[][] frameAnchors = {
      { 8, 8, 8, 11, 15, 8, 9, 7, 12, 6, 6, 8, 8, 8 },
      { 8, 9, 11, 9, 11, 10, 12, 7 },
      { 12, 15, 12, 13, 19, 13 },
      { 9, 11, 9, 9, 9, 7, 12, 12, 14, 10, 12, 11 },
      { 10, 11, 10, 12, 12, 12, 14, 14, 14 },
      { 19, 21, 18, 7, 14, 12, 11, 11, 19, 9, 12, 10 },
      { 10, 10, 10, 12, 12, 12, 14, 14, 14, 15, 14, 14 },
      { 20, 20, 20 },
      { 7, 7, 14, 14, 18, 17, 17, 18 },
      { 21, 23, 21, 23, 21, 22, 20 },
      { 17, 17, 19, 22, 17, 17, 17 },
      { 16, 17, 16, 23, 24, 23, 17, 17, 23, 23, 26, 26, 27, 23, 22, 23 },
      { 7, 7, 7, 7, 24, 12, 8, 8, 8, 8, 20, 21, 11, 11, 11, 11, 16, 7, 12, 10, 18, 17, 10, 10, 9 },
      { 8, 7, 7, 8, 8 }
  };

  public boolean isAlive() {
    return health > 0;
  }

  /**
   * Keeps pixel and fixed-point coordinates in step: pixel 40 becomes 40 << 16 = 2621440. prevX is
   * left alone; updatePhysics refreshes it at the start of the next tick.
   */
  public void setPixelPosition(int x, int y) {
    this.pixelX = x;
    this.pixelY = y;
    worldY = this.pixelY << 16;
    worldX = this.pixelX << 16;
  }

  /**
   * Drops the arrays and the image; clearKeys, pressDirection and the slot code need keyStates and
   * slots, so the actor must not be ticked afterwards.
   */
  public void release() {
    keyStates = null;
    slots = null;
    image = null;
    pathCells = null;
    System.gc();
    Thread.yield();
  }

  /**
   * Only type 0 allocates pathCells, so this applies to that type; -1 marks an empty cell and
   * pathIndex restarts at 0.
   */
  public void clearPathCells() {
    pathIndex = 0;
    for (int i = 0; i < pathCells.length; i++) {
      pathCells[i] = -1;
    }
  }

  /**
   * image must be non-null because its size is read at once. Type 1 actors get an eight-entry
   * slots array, which configure fills. Example: type 2 with kind 4 splits a 100-pixel-wide sheet
   * into 5 cells of 20 pixels, and scaleSize(50) then gives a half width of 5 pixels.
   */
  public Actor(int type, int spriteKind, Image image) {
    category = type;
    speed = 19;
    health = 1;
    hurtTimer = -500;
    pixelElevation = 0;
    deathTimer = 0;
    shockTimer = 0;

    byte diviser = 25;
    this.image = image;
    height = image.getHeight();

    // Type 2 kinds below 10 use 5 cells and higher kinds keep 25. Every other non-zero type reads
    // its cell count from cellCounts.
    if (type == 0) {
      kind = spriteKind;
    } else {
      kind = spriteKind;
      if (type == 2) {
        if (kind < 10)
          diviser = 5;
      } else {
        diviser = cellCounts[kindImages[kind]];
      }
    }
    elevation = pixelElevation << 16;

    cellWidth = image.getWidth() / diviser;
    keyStates = new boolean[9];
    clearKeys();
    eventId = -1;
    usedEntrance = false;
    blocked = false;
    // Default collision box at half the cell size; configure replaces it with its own scale.
    scaleSize(50);
    animTick = 0;
    cooldown = 0;
    facing = 2;

    // configure stores the orbiters plus, for team 2, slotTotal regular projectiles here, so that
    // total must stay at or below eight.
    if (type == 1) {
      slots = new int[8];
    } else if (type == 0) {
      pathCells = new byte[bufferSize];
    }

    slotCount = 0;
    ready = true;
  }

  /**
   * scale is a percentage: at 100, halfWidth is half a cell. widthPixels is the full width, and
   * tilesWide is the number of tiles that width spans, rounded up and at least 1. Example with
   * tile size 16: cellWidth 40 at scale 50 gives halfWidth 10, width 20, tilesWide 2.
   */
  private void scaleSize(int scale) {
    halfWidth = cellWidth * scale / 200;
    halfHeight = height * scale / 200;
    // The halves are divided in whole pixels before the shift into fixed point, so fractions are
    // dropped: cellWidth 21 at scale 50 gives 5 pixels, not 5.25.
    halfWidth <<= 16;
    halfHeight <<= 16;
    int widthPixels = halfWidth >> 15;
    tilesWide = widthPixels / DragonSword.tileSize;
    if (tilesWide == 0)
      tilesWide = 1;
    if (widthPixels % DragonSword.tileSize != 0)
      tilesWide++;
  }

  public void respawn(int slot, int battleGroup, int column, int row) {
    mode = 2;
    attackTimer = 0;
    strikeTimer = 0;
    struck = false;
    fleeTimer = 0;
    this.slot = slot;
    this.battleGroup = battleGroup;
    // Places the feet 8 pixels into the tile at column, row; updateBounds then builds the wander
    // box around it and replans.
    setPixelPosition(column * DragonSword.tileSize + 8, row * DragonSword.tileSize + 8);
    updateBounds();
  }

  private int getCenterX() {
    // 1048576 is 1 << 20, so this adds cellWidth * 16 / 20 pixels in fixed point: cellWidth 20
    // moves the point 16 pixels right. Only kind 2 uses this pair, to hold its first projectile.
    return worldX + (cellWidth * 1048576 / 20);
  }

  private int getCenterY() {
    return worldY - height * 56173;
  }

  private int getProjectileX() {
    // Muzzle for kind 7, on the side it faces: with cellWidth 26 it is 16 pixels right when
    // flipped and 10 pixels left otherwise, at four fifths of height above the feet.
    return flipped ? worldX + (cellWidth << 16) * 16 / 26 : worldX - (cellWidth << 16) * 10 / 26;
  }

  private int getProjectileY() {
    return worldY - ((height << 16) * 4) / 5;
  }

  /**
   * Sets a monster's combat stats and projectile slots, then runs one zero-time updateBehavior. It
   * resets slotCount and orbiterCount, and since kinds 2 and 8 read slots[0] there, they need at
   * least one slot from slotLimit or from team 2's slotTotal.
   */
  public void configure(int speed, int attack, int health, int behavior, int windUp,
      int team, int reachScale, int shotSpeed, int baseInterval, int reloadTime, int slotTotal,
      int slotLimit, int projType, int projRange, int scale, int skill) {
    // The passed speed applies, and becomes savedSpeed, only when battleMode is 1. resetAggro later
    // restores savedSpeed.
    this.speed = 3;
    invulnerableTimer = 0;
    // On a boss map outside battleMode 1 the monster stands still, because speed 0 gives zero
    // velocity in updatePhysics.
    if (DragonSword.isBossMap(DragonSword.currentMap))
      this.speed = 0;
    if (DragonSword.battleMode == 1) {
      this.speed = speed;
      savedSpeed = speed;
    }
    this.skill = skill;
    this.attack = attack;
    this.health = health;
    maxHealth = this.health;
    this.windUp = windUp;
    this.behavior = behavior;
    this.team = team;
    this.baseInterval = baseInterval;
    // Randomises attackInterval by -1024..+1023 around baseInterval, because & 2047 yields 0..2047.
    attackInterval = baseInterval + (DragonSword.randomInt() & 2047) - 1024;
    this.reloadTime = reloadTime;
    slotCount = 0;
    aggressive = false;
    orbiterCount = slotLimit;

    // Slots [0, orbiterCount) hold kind-10 projectiles, spread evenly along their path: a
    // slotLimit of 4 gives travelled values 0, 4096, 8192 and 12288. The remaining slots hold
    // projType.
    if (slotLimit > 0) {
      int step = 16384 / slotLimit;
      for (int i = 0; i < slotLimit; i++) {
        slots[slotCount] = ProjectilePool.allocate(10);
        int projIdx = slots[slotCount];
        ProjectilePool.range[projIdx] = projRange;
        ProjectilePool.travelled[projIdx] = step * i;
        slotCount++;
      }
    }

    // Only team 2 gets regular projectiles and power values; the second loop also covers the
    // orbiters, so every slot carries this.attack.
    if (team == 2) {
      for (int i = 0; i < slotTotal; i++) {
        slots[slotCount++] = ProjectilePool.allocate(projType);
      }
      for (int i = 0; i < slotCount; i++) {
        ProjectilePool.power[slots[i]] = (byte) this.attack;
      }
    }

    // Starting waitTicks at baseInterval opens the gate waitTicks >= attackInterval at once when
    // the random offset is zero or negative, and within 1023 ticks otherwise.
    if (this.behavior == 0)
      waitTicks = baseInterval;
    // reachScale counts quarter tiles: with tileSize 16, reachScale 6 gives 6 * (16 << 14) =
    // 1572864, which is 24 pixels.
    reachDist = reachScale * (DragonSword.tileSize << 14);
    this.shotSpeed = shotSpeed;
    scaleSize(scale);
    pauseTimer = 1000;
    clearKeys();
    // Runs the kind-specific step once with no elapsed time, so state such as kind 2's held
    // projectile is in place before the first tick.
    updateBehavior(0);
  }

  /**
   * The default bounds are 3 tiles around the current tile. With battleMode 1 they cover the whole
   * map except its border, starting at row 3. Setting the target to the current position makes a
   * behavior-0 replan pick a new destination.
   */
  public void updateBounds() {
    int centerTileX = toTileX(worldX);
    int centerTileY = toTileY(worldY);
    minTileX = centerTileX - 3;
    maxTileX = centerTileX + 3;
    minTileY = centerTileY - 3;
    maxTileY = centerTileY + 3;
    targetX = worldX;
    targetY = worldY;
    if (DragonSword.battleMode == 1) {
      minTileX = 1;
      minTileY = 3;
      maxTileX = DragonSword.mapCols - 2;
      maxTileY = DragonSword.mapRows - 2;
    }
    replanPath();
  }

  /**
   * Like setPixelPosition but in fixed point and without touching the pixel fields; pinning the
   * target here makes a behavior-0 replan choose a fresh destination.
   */
  public void setWorldPosition(int x, int y) {
    worldX = x;
    worldY = y;
    targetX = worldX;
    targetY = worldY;
  }

  /**
   * Picks a random tile in the wander box, shifts it so the body fits a run of free tiles,
   * converts it to a fixed-point point and starts walking there through resolveMovement. A box too
   * narrow makes rangeX or halfRangeX zero and the modulo throws ArithmeticException, which each
   * caller in this class catches and prints.
   */
  public void findDestination() throws Exception {
    int rangeX = maxTileX - minTileX;
    int rangeY = maxTileY - minTileY;
    int pickX, pickY;
    // The box is cut into quadrants around its centre and the destination goes to a quadrant other
    // than the player's. When actor and player differ in X half, the actor's X half is kept and
    // its Y half flipped; when they differ only in Y, the reverse; when they share a quadrant, one
    // or both halves flip at random. Example: actor in quadrant (0, 0) and player in (1, 0) give
    // signX 0 and signY 1.
    if (behavior != 0 && DragonSword.battleMode != 0) {
      int signX = 0;
      int signY = 0;
      int halfRangeX = rangeX >> 1;
      int halfRangeY = rangeY >> 1;
      int playerQuadX = 0;
      int playerQuadY = 0;
      int centreX = (minTileX + halfRangeX) * (DragonSword.tileSize << 16);
      int centreY = (minTileY + halfRangeY) * (DragonSword.tileSize << 16);
      Actor p = DragonSword.player;
      if (p.worldX > centreX)
        playerQuadX = 1;
      if (p.worldY > centreY)
        playerQuadY = 1;
      int actorQuadX = 0;
      int actorQuadY = 0;
      if (worldX > centreX)
        actorQuadX = 1;
      if (worldY > centreY)
        actorQuadY = 1;
      int quadXOffset = -actorQuadX + 1;
      int quadYOffset = -actorQuadY + 1;
      if (actorQuadX != playerQuadX) {
        signX = actorQuadX;
        signY = quadYOffset;
      } else if (actorQuadY != playerQuadY) {
        signY = actorQuadY;
        signX = quadXOffset;
      } else {
        boolean flag = false;
        if ((DragonSword.randomInt() & 1) == 0) {
          signX = quadXOffset;
          flag = true;
        }
        if ((DragonSword.randomInt() & 1) == 0) {
          signY = quadYOffset;
          flag = true;
        }
        if (!flag) {
          if ((DragonSword.randomInt() & 1) == 0)
            signX = quadXOffset;
          else
            signY = quadYOffset;
        }
      }
      // halfRange times sign selects the half and delta the tile inside it, so each axis stays
      // within its chosen half.
      int deltaX = DragonSword.randomInt() % halfRangeX;
      int deltaY = DragonSword.randomInt() % halfRangeY;
      int offsetX = deltaX + halfRangeX * signX;
      int offsetY = deltaY + halfRangeY * signY;
      pickX = offsetX + minTileX;
      pickY = offsetY + minTileY;
    } else {
      pickX = (DragonSword.randomInt() % rangeX) + minTileX;
      pickY = (DragonSword.randomInt() % rangeY) + minTileY;
    }
    byte[] mapTiles = DragonSword.mapTiles;
    int mapW = DragonSword.mapCols;
    int pivotType = 0;
    // A pick outside the map skips the fitting and keeps pivotType 0, which centres the
    // destination in its tile.
    if (pickY >= 0 && pickX >= 0 && pickX < mapW && pickY < DragonSword.mapRows) {
      int tileIndex = pickY * mapW + pickX;
      boolean found = false;
      int runCount = 0;
      int idx = tileIndex;
      // Walks left over passable tiles and stops at the first solid one. A run of tilesWide free
      // tiles ending at the pick moves pickX to the run's left end, so the whole body fits.
      for (int x = pickX; x >= 0 && !found; x--) {
        if (getTileCode(mapTiles[idx]) == 0) {
          runCount++;
          if (runCount == tilesWide) {
            pickX = x;
            found = true;
            pivotType = 2;
          }
        } else {
          x = -1;
        }
        idx--;
      }
      // Nothing fitted leftwards, so the scan restarts at the pick going right; a run reaching
      // tilesWide moves pickX to its right end.
      if (!found) {
        runCount = 0;
        idx = tileIndex;
        for (int x = pickX; x < mapW && !found; x++) {
          if (getTileCode(mapTiles[idx]) == 0) {
            runCount++;
            if (runCount == tilesWide) {
              pickX = x;
              found = true;
              pivotType = 1;
            }
          } else {
            x = 10000;
          }
          idx++;
        }
      }
      // Fallback used only here: it scans the whole row and restarts the count after a solid tile
      // instead of giving up. The first run of tilesWide tiles found in either direction is used.
      if (!found && DragonSword.battleMode == 1 && behavior == 3) {
        idx = tileIndex;
        runCount = 0;
        for (int x = pickX; x >= 0 && !found; x--) {
          if (getTileCode(mapTiles[idx]) == 0) {
            runCount++;
            if (runCount == tilesWide) {
              pickX = x;
              found = true;
              pivotType = 2;
            }
          } else {
            runCount = 0;
          }
          idx--;
        }
        if (!found) {
          runCount = 0;
          idx = tileIndex;
          for (int x = pickX; x < mapW && !found; x++) {
            if (getTileCode(mapTiles[idx]) == 0) {
              runCount++;
              if (runCount == tilesWide) {
                pickX = x;
                found = true;
                pivotType = 1;
              }
            } else {
              runCount = 0;
            }
            idx++;
          }
        }
      }
    }
    // destY centres the row, while destX depends on which end of the run pickX marks. With
    // tileSize 16, pickX 5 and halfWidth 10 pixels: pivot 0 gives 88 pixels, pivot 2 gives 80 + 10
    // = 90 so the left edge meets the run's left edge, and pivot 1 gives 80 - 10 + 16 = 86 so the
    // right edge meets the run's right edge.
    int destY = pickY * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 15);
    int destX = pickX * (DragonSword.tileSize << 16);
    if (pivotType == 0)
      destX += DragonSword.tileSize << 15;
    else if (pivotType == 2)
      destX += halfWidth;
    else
      destX -= halfWidth - (DragonSword.tileSize << 16);
    // resolveMovement leads into checkCollision, which itself calls findDestination; with
    // pathDirty set it returns false, so that chain cannot loop within the tick.
    pathDirty = true;
    // A fleeing behavior-3 monster jumps straight to its destination, once per flee because
    // fleeDestTaken then keeps isFleeing false.
    if (behavior == 3 && isFleeing()) {
      worldX = destX;
      worldY = destY;
      fleeDestTaken = true;
    }
    resolveMovement(destX, destY);
  }

  /**
   * battleSlot -1 drops the player's current opponent, and collideWith adopts a new one only after
   * the 2000 invulnerable ticks run out.
   */
  public void startCooldown() {
    battleSlot = -1;
    invulnerableTimer = 2000;
  }

  /**
   * invulnerableTimer >= 0 is the post-hit window in which takeDamage does nothing: 1500 ticks for the
   * player, 750 for monsters, 2000 after startCooldown.
   */
  public boolean isInvulnerable() {
    return invulnerableTimer >= 0;
  }

  public void clearKeys() {
    for (int i = 0; i < 9; i++)
      keyStates[i] = false;
  }

  /**
   * Facing is chosen from all held keys with priority left, up, right, down, not from dir alone:
   * with up and left held it faces left. flipped changes only on horizontal keys, so a vertical
   * move keeps the last mirroring.
   */
  public void pressDirection(int dir) {
    keyStates[dir] = true;
    if (keyStates[3]) {
      flipped = false;
      facing = 0;
    } else if (keyStates[0]) {
      facing = 1;
    } else if (keyStates[1]) {
      flipped = true;
      facing = 3;
    } else if (keyStates[2]) {
      facing = 2;
    }
  }

  public int getAnimFrame() {
    return computeFrame();
  }

  /**
   * Returns a cell index for the current state, with bit 256 asking for the mirrored cell. The
   * player has six cells per facing (bases 0, 6 and 12) and reuses base 0 mirrored for facing 3;
   * walking adds 1 or 2 and stun adds 4 or 5.
   */
  public int computeFrame() {
    int anim = 0;
    if (category == 0) {
      if (DragonSword.pickupTimer > 0) {
        anim = 15;
      } else if (DragonSword.victoryTimer > 0) {
        anim = 12;
        // The net effect: frame 12 while facing is not 2 and victoryTimer is at least 1500;
        // otherwise facing becomes 2 and frame 15 is shown.
        if (facing != 2 && DragonSword.victoryTimer >= 1500)
          anim = 12;
        else {
          facing = 2;
          anim = 15;
        }
      } else if (!isAlive()) {
        anim = 18;
        if (cooldown > 1333)
          anim = 18;
      } else if (stunTimer != 0 && hitFlag) {
        // Stunned frames show offset 4, then 5 in the last 150 ticks of the stun.
        int dir = 4;
        if (stunTimer < 150)
          dir = 5;
        if (facing == 3) {
          anim = 256 + dir;
        } else {
          anim = facing * 6 + dir;
        }
      } else {
        if (facing == 3) {
          anim = 256;
        } else {
          anim = facing * 6;
        }
        if (isMoving()) {
          // The phase advances every 65536 / 569, about 115, ticks and cycles offsets 1, 0, 2, 0:
          // animTick 300 gives 300 * 569 >> 16 = 2, so the frame adds 2. The versions shifted by
          // 17 step half as fast.
          int phase = animTick * 569 >> 16 & 3;
          if (phase == 0)
            anim++;
          else if (phase == 2)
            anim += 2;
        }
      }
    } else if (category == 1) {
      if (kind == 0 || kind == 2) {
        anim = 0;
        if (isMoving()) {
          int phase = animTick * 569 >> 16 & 3;
          if (phase == 0)
            anim = 1;
          else if (phase == 2)
            anim = 2;
        }
        // Kind 0 shows frame 3 past two thirds of windUp and frame 4 past windUp: with windUp 600,
        // attackTimer 401 to 600 shows frame 3. Kind 2 switches at half of windUp instead, to
        // frames 5 and 6.
        if (kind == 0) {
          if (attackTimer > windUp)
            anim = 4;
          else if (attackTimer > windUp * 2 / 3)
            anim = 3;
        } else {
          if (attackTimer > windUp)
            anim = 6;
          else if (attackTimer > windUp / 2)
            anim = 5;
        }
        if (flipped)
          anim |= 256;
      } else if (kind == 12) {
        anim = 0;
        if (mode == 3) {
          if (collecting) {
            // Collecting cycles frames 3, 4 and 5 every 100 ticks; otherwise frames 6 and 7
            // alternate every 128 ticks.
            anim = 3 + Math.abs(attackTimer / 100) % 3;
          } else {
            anim = 6 + (attackTimer >> 7 & 1);
          }
        } else {
          // Kind 12 steps its walk cycle whether or not it moves.
          int phase = animTick * 569 >> 17 & 3;
          if (phase == 0)
            anim++;
          else if (phase == 2)
            anim += 2;
        }
        if (flipped)
          anim |= 256;
      } else if (kind == 8) {
        anim = 0;
        if (isMoving())
          anim = (DragonSword.animClock >> 7) % 3;
      } else if (kind == 10 || kind == 11) {
        // This early return of 0 also skips mirroring, as do the kind 3 and kind 9 returns.
        if (cooldown > 0)
          return 0;
        // Through the last 1000 ticks of fleeTimer the frames run 4, 5, 6, 7, 6, 5, 4. Outside
        // that window, past half of windUp shows 2 and past windUp 3; otherwise 0 and 1 alternate
        // every 256 animClock ticks.
        if (fleeTimer > 0 && fleeTimer <= 1000) {
          if (fleeTimer > 833)
            anim = 4;
          else if (fleeTimer > 666)
            anim = 5;
          else if (fleeTimer > 550)
            anim = 6;
          else if (fleeTimer > 450)
            anim = 7;
          else if (fleeTimer > 333)
            anim = 6;
          else if (fleeTimer > 166)
            anim = 5;
          else
            anim = 4;
        } else if (attackTimer > windUp >> 1) {
          anim = 2;
          if (attackTimer > windUp)
            anim = 3;
        } else {
          anim = 0 + (DragonSword.animClock >> 8 & 1);
        }
      }
      // This starts a separate if chain, but kinds are distinct so only one branch sets anim. Kind
      // 7's walk phase is replaced by wind-up frames: past a quarter of windUp 3, past half 4,
      // past three quarters 5, past windUp 3.
      if (kind == 7) {
        anim = 0;
        int phase = animTick * 569 >> 16 & 3;
        if (phase == 0)
          anim++;
        else if (phase == 2)
          anim += 2;
        if (attackTimer > windUp) {
          anim = 3;
        } else if (attackTimer > windUp * 3 / 4) {
          anim = 5;
        } else if (attackTimer > windUp >> 1) {
          anim = 4;
        } else if (attackTimer > windUp >> 2) {
          anim = 3;
        }
        if (flipped)
          anim |= 256;
      } else if (kind == 1) {
        // Kind 1 rests on frame 1. In a jump it shows 2 during wind-up, flickers 0 and 1 every 160
        // ticks (65536 / 409) in the air, and shows 3 in the last third of jumpLength.
        anim = 1;
        if (mode == 3) {
          anim = 2;
          if (jumpTimer > jumpLength * 2 / 3) {
            anim = 3;
          } else if (jumpTimer > windUp) {
            anim = 0 + (jumpTimer * 409 >> 16 & 1);
          }
        } else if (isMoving()) {
          int phase = animTick * 569 >> 17 & 3;
          if (phase == 0)
            anim = 0;
          else if (phase == 2)
            anim = 2;
        }
        if (flipped)
          anim |= 256;
      } else if (kind == 5) {
        anim = 0;
        if (isMoving()) {
          int phase = animTick * 569 >> 16 & 3;
          if (phase == 0)
            anim++;
          else if (phase == 2)
            anim += 2;
        }
        // Past half of windUp kind 5 alternates frames 3 and 4 every 256 animTick; past windUp it
        // alternates 4 and 5 every 128.
        if (attackTimer > windUp) {
          anim = 4 + (animTick >> 7 & 1);
        } else if (attackTimer > windUp >> 1) {
          anim = 3 + (animTick >> 8 & 1);
        }
        if (flipped)
          anim |= 256;
      }
      if (kind == 3) {
        if (cooldown > 0)
          return 0;
        if (mode == 3)
          anim = 2;
        else
          anim = 0 + (DragonSword.animClock >> 7 & 1);
        if (flipped)
          anim |= 256;
      } else if (kind == 9) {
        if (cooldown > 0)
          return 0;
        if (attackTimer > windUp >> 1) {
          anim = 2 + (DragonSword.animClock >> 8 & 1);
        } else if (isMoving()) {
          anim = 0 + (DragonSword.animClock >> 7 & 1);
        }
        if (flipped)
          anim |= 256;
      } else if (kind == 6) {
        anim = 0;
        if (isMoving()) {
          int phase = animTick * 569 >> 16 & 3;
          if (phase == 0)
            anim++;
          else if (phase == 2)
            anim += 2;
        }
        // An attack overrides the walk frames: 3, then 4 past three fifths of windUp and 5 past
        // windUp.
        if (mode == 3) {
          anim = 3;
          if (attackTimer > windUp) {
            anim = 5;
          } else if (attackTimer > windUp * 3 / 5) {
            anim = 4;
          }
        }
        if (flipped)
          anim |= 256;
      } else if (kind == 4) {
        // Idle kind 4 alternates 0 and 1; walking uses 1 and 2; attacking shows 3, or 4 past half
        // of windUp.
        anim = 0 + (animTick >> 8 & 1);
        if (mode == 3) {
          anim = 3;
          if (attackTimer > windUp >> 1) {
            anim = 4;
          }
        } else if (isMoving()) {
          anim = 1 + (animTick >> 8 & 1);
        }
        if (flipped)
          anim |= 256;
      }
    } else if (category == 2 && kind < 10) {
      anim = kind;
    }
    return anim;
  }

  /**
   * An out-of-range row or column returns 0 rather than a position. Example: pixelX 100, row 0,
   * column 4 gives 100 - 15 = 85.
   */
  public int getFrameLeft(int row, int column) {
    if (row > frameAnchors.length - 1 || row < 0)
      return 0;
    if (column > frameAnchors[row].length - 1 || column < 0)
      return 0;
    return pixelX - frameAnchors[row][column];
  }

  /**
   * Top of the sprite in pixels: feet minus height minus elevation, drawn 3 pixels lower for the
   * player and 4 for kind 12. Example: a player at pixelY 120 with height 32 and elevation 0 gives
   * 91.
   */
  public int getDrawY() {
    if (category == 0)
      return (pixelY - height - pixelElevation) + 3;
    if (category == 1 && kind == 12)
      return (pixelY - height - pixelElevation) + 4;
    return pixelY - height - pixelElevation;
  }

  /**
   * Integer division truncates toward zero, so a coordinate just left of 0 still maps to tile 0;
   * toTileY behaves the same.
   */
  public static int toTileX(int x) {
    return x / (DragonSword.tileSize << 16);
  }

  public static int toTileY(int y) {
    return y / (DragonSword.tileSize << 16);
  }

  /**
   * Returns the ticks of knockback to apply now, the smaller of stunTimer and ticks. Example:
   * stunTimer 300 and ticks 50 return 50 and leave 250; stunTimer 30 and ticks 50 return 30 and
   * clear it, and a monster not on team 0 then replans.
   */
  private int consumeStun(int ticks) {
    int totalKnockback = 0;
    if (stunTimer > 0) {
      totalKnockback = stunTimer;
      stunTimer -= ticks;
      if (stunTimer < 0) {
        stunTimer = 0;
        if (category == 1 && team != 0) {
          replanPath();
        }
      } else {
        totalKnockback -= stunTimer;
      }
    }
    return totalKnockback;
  }

  /**
   * Advances the actor by dt: key movement, knockback, monster attack timing, then clamping and a
   * swept collision pass. Time carried past a waypoint is replayed by a recursive call so no
   * movement is lost.
   */
  public void updatePhysics(int dt, byte[] gridData) {
    int overshoot = 0, vx = 0, vy = 0;
    // These two timers run down even on ticks where delayTicks freezes monsters below.
    hurtTimer -= dt;
    invulnerableTimer -= dt;

    if (category == 1 && DragonSword.delayTicks > 0)
      return;

    // The snapshot must precede any movement, since isMoving, clampToNext and the sweep in
    // moveWithCollision measure from it.
    prevX = worldX;
    prevY = worldY;
    prevElevation = elevation;

    // Only one key moves the actor per tick, in the order up, down, left, right. vx and vy hold
    // the X and Y velocities. Example: speed 19 gives 19 * 272 = 5168 units per tick.
    if (cooldown <= 0) {
      if (keyStates[0]) {
        moved = true;
        vy = -(speed * 272);
      } else if (keyStates[2]) {
        moved = true;
        vy = speed * 272;
      } else if (keyStates[3]) {
        moved = true;
        vx = -(speed * 272);
      } else if (keyStates[1]) {
        moved = true;
        vx = speed * 272;
      }
      worldX += vx * dt;
      worldY += vy * dt;
    }

    // Knockback moves knockX per tick of stun and is added to vx, vy so clampToNext sees the
    // combined velocity.
    int knockback = consumeStun(dt);
    if (knockback > 0) {
      vx += knockX;
      vy += knockY;
      worldX += knockback * knockX;
      worldY += knockback * knockY;
    }

    if (category == 1) {
      if (mode == 3 && cooldown <= 0) {
        attackTimer += dt;
        reloadTimer -= dt;
        // attackTimer is the wind-up of an attack (mode 3). On reaching windUp, team 0
        // strikes once, team 2 fires whenever reloadTimer allows, and team 1 (other than kind 1)
        // moves on.
        if (attackTimer >= windUp) {
          if (!struck) {
            if (team == 0) {
              struck = true;
              strike(DragonSword.player);
            } else if (team == 2 && reloadTimer <= 0) {
              performAttack();
              if (collecting)
                reloadTimer = 1000;
              else
                reloadTimer = reloadTime;
            } else if (team == 1 && kind != 1) {
              struck = true;
              replanPath();
            }
          } else if (kind != 2 && kind != 8) {
            if (team == 1) {
              // Team 1 ends its attack once attackTimer reaches three quarters of attackInterval.
              // Teams 0 and 2 end theirs at 1.5 times windUp. Kinds 2 and 8 are ended in
              // updateBehavior instead.
              if (kind != 1 && attackTimer >= attackInterval - (attackInterval >> 2)) {
                resetAggro();
                if (kind == 5) {
                  behavior = 2;
                  clearKeys();
                }
              }
            } else if (attackTimer >= windUp + (windUp >> 1)) {
              resetAggro();
              if (team == 0) {
                if (kind == 0) {
                  try {
                    findDestination();
                  } catch (Exception e) {
                    System.out.println("findDestination_monsters Exception!!");
                  }
                } else {
                  replanPath();
                }
              } else {
                if (behavior == 3) {
                  try {
                    findDestination();
                  } catch (Exception e) {
                    System.out.println("findDestination_monsters Exception!!");
                  }
                  // The flee lasts attackInterval - 1000 ticks: with attackInterval 3000,
                  // fleeTimer starts at 2000 and isFleeing turns on below 500.
                  fleeTimer = attackInterval - 1000;
                  fleeDestTaken = false;
                } else {
                  try {
                    findDestination();
                  } catch (Exception e) {
                    System.out.println("findDestination_monsters Exception!!");
                  }
                }
              }
            }
          }
        }
      }
    }

    // Monsters first stop at their waypoint and are then kept on the map; the else-if chain
    // corrects at most one edge per tick.
    if (isMoving()) {
      int mapW = DragonSword.mapCols;
      int mapH = DragonSword.mapRows;
      if (category == 1) {
        overshoot = clampToNext(vx, vy);
        if (worldY < 0)
          worldY = 0;
        else if (worldX < 0)
          worldX = 0;
        else if (worldY >= mapH * (DragonSword.tileSize << 16))
          worldY = mapH * (DragonSword.tileSize << 16) - 1;
        else if (worldX >= mapW * (DragonSword.tileSize << 16))
          worldX = mapW * (DragonSword.tileSize << 16) - 1;
        if (elevation < 0)
          elevation = 0;
      } else if (DragonSword.battleMode == 1 && !keyStates[2]) {
        if (worldY >= mapH * (DragonSword.tileSize << 16))
          worldY = mapH * (DragonSword.tileSize << 16) - 1;
      }

      // animTick grows only while moving, so the walk phase stays still while standing.
      animTick += dt;
      moveWithCollision(gridData, mapW, mapH);

      pixelX = worldX >> 16;
      pixelY = worldY >> 16;
      pixelElevation = elevation >> 16;

      // overshoot is the ticks that would have carried past the waypoint; they are replayed with
      // the keys updateMovement just chose. animTick is reduced first because the recursive call
      // adds them back.
      if (overshoot > 0) {
        animTick -= overshoot;
        updatePhysics(overshoot, gridData);
      }
    } else if (category == 1 && cooldown <= 0) {
      if (animTick > 0)
        animTick = 0;
      animTick -= dt;
      if (animTick < -1000 && mode != 3) {
        animTick = 0;
        replanPath();
      }
      checkContacts(worldX, worldY, elevation);
    }
  }

  /**
   * Ends an attack: shotsFired restarts after the orbiters so findReadyProjectile offers regular
   * shots again, speed drops back from a charge, waitTicks restarts the attack gate, and a fresh
   * random attackInterval is drawn.
   */
  public void resetAggro() {
    shotsFired = orbiterCount;
    speed = savedSpeed;
    waitTicks = 0;
    mode = 2;
    struck = false;
    attackTimer = 0;
    attackInterval = baseInterval + (DragonSword.randomInt() & 2047) - 1024;
  }

  /**
   * Runs once per living-monster tick after movement, unless delayTicks is active.
   */
  private void updateBehavior(int dt) {
    if (kind == 8) {
      int proj = slots[0];
      byte state = ProjectilePool.state[proj];
      // 100000 marks that kind 8 has already moved to its projectile's position. The attack ends
      // windUp/2 ticks after that.
      if (attackTimer > windUp && attackTimer < 100000 && state == 0) {
        setPixelPosition(ProjectilePool.coarseX[proj], ProjectilePool.coarseY[proj] + (height >> 1));
        ready = true;
        attackTimer = 100000;
      } else if (attackTimer > 100000 + (windUp >> 1)) {
        resetAggro();
        replanPath();
      }
    } else if (kind == 2) {
      int proj = slots[0];
      // While its first projectile is in state 0, it is held at the point from getCenterX and
      // getCenterY.
      if (ProjectilePool.state[proj] == 0) {
        ProjectilePool.setPosition(getCenterX(), getCenterY(), proj);
        if (attackTimer >= windUp) {
          resetAggro();
          replanPath();
        }
      }
    } else if (kind == 1) {
      // shockTimer falls 5 per tick, so the 1200 set on landing lasts 240 ticks.
      shockTimer -= dt * 5;
      if (mode == 3) {
        int px = jumpStartX, py = jumpStartY;
        // Kind 1 jump: it waits windUp ticks, then moves linearly from the start to home over
        // the remaining time, with a sine arc as elevation.
        int phase = jumpTimer - windUp;
        // Example: jumpDx 64, phase 500 and dist 1000 give px = jumpStartX + 32; elevation follows
        // DragonSword.sine over an argument from 0 to 256 across the flight.
        if (phase > 0) {
          int dist = jumpLength - windUp;
          px += jumpDx * phase / dist;
          py += jumpDy * phase / dist;
          elevation = DragonSword.sine((phase << 8) / dist) * (height << 2);
          pixelElevation = elevation >> 16;
        }
        pixelX = px;
        pixelY = py;
        worldX = px << 16;
        worldY = py << 16;
        jumpTimer += dt;
        // Landing snaps to the exact point, ends the attack and starts the shock at the landing
        // pixel.
        if (jumpTimer >= jumpLength) {
          pixelX = landingX;
          pixelY = landingY;
          worldX = landingX << 16;
          worldY = landingY << 16;
          clearKeys();
          resetAggro();
          startShock();
          elevation = 0;
          pixelElevation = 0;
        }
        Actor p = DragonSword.player;
        // A player within 31 pixels of the landing point on both axes is held for 2080 ticks while
        // shockTimer is positive.
        if (shockTimer > 0 && p.isAlive()
            && Math.abs(shockX - p.pixelX) < 31 && Math.abs(shockY - p.pixelY) < 31) {
          p.cooldown = 2080;
          p.clearKeys();
        }
      }
    } else if (kind == 5) {
      // Kind 5 rises height / 16 pixels past windUp, 2 pixels for height 32, and is grounded
      // otherwise.
      pixelElevation = 0;
      elevation = 0;
      if (attackTimer > windUp) {
        pixelElevation = height >> 4;
        elevation = pixelElevation << 16;
      }
    } else if (behavior == 3 && mode != 3 && fleeTimer > 0) {
      if (fleeTimer <= 1000) {
        clearKeys();
      }
      if (isFleeing()) {
        try {
          findDestination();
        } catch (Exception e) {
          System.out.println("findDestination_monsters Exception!!");
        }
      }
      fleeTimer -= dt;
    }

    // These kinds bob through the sine in updateElevation.
    if (kind == 3 || kind == 8 || kind == 9 || kind == 10 || kind == 11) {
      updateElevation(1);
    }
  }

  private void startShock() {
    shockTimer = 1200;
    shockX = pixelX;
    shockY = pixelY;
  }

  /**
   * entityData has 6 bytes per entity: column, row, kind, ..., minimum stage. entityVisible uses
   * the same stride per currentMap, so entityCount must stay at or below 6. The entity already held
   * in heldItem is skipped, and the first new hit wins.
   */
  private void findItem() {
    for (int i = 0; i < DragonSword.entityCount; i++) {
      if (DragonSword.entityVisible[DragonSword.currentMap * 6 + i] != 1)
        continue;
      if (DragonSword.entityData[i * 6 + 5] > DragonSword.storyStep)
        continue;
      byte kind = DragonSword.entityData[i * 6 + 2];
      // Hitboxes are 22 by 22 pixels for kinds below 5 and 14 by 18 for the rest, centred in the
      // tile: with tileSize 16 a 22-pixel box starts 3 pixels before the tile, since (16 - 22) >>
      // 1 is -3.
      int width = 22 << 16;
      int height = 22 << 16;
      if (kind >= 5) {
        width = 14 << 16;
        height = 18 << 16;
      }
      int rx = DragonSword.entityData[i * 6 + 0] * (DragonSword.tileSize << 16) +
          ((DragonSword.tileSize << 16) - width >> 1);
      int ry = DragonSword.entityData[i * 6 + 1] * (DragonSword.tileSize << 16) +
          ((DragonSword.tileSize << 16) - height >> 1);
      // The bounds are strict, so standing exactly on an edge does not count, and kind-2 entities
      // are ignored once unlockFlags[2] reaches 5.
      if (worldX < rx + width && worldX > rx && worldY < ry + height && worldY > ry && heldItem != i
          && (DragonSword.entityData[i * 6 + 2] != 2 || DragonSword.unlockFlags[2] < 5)) {
        heldItem = i;
        return;
      }
    }
  }

  /**
   * triggerData has 10 bytes per trigger: active flag, tile rectangle, event id (read unsigned),
   * inclusive stage range, advance flag, and stage-source flag. A trigger fires once, because its
   * flag is overwritten in the shared array. Only one fires per tick.
   */
  private void checkTriggers() {
    // Uses whole-pixel tile coordinates, so the feet point decides which trigger rectangle
    // applies.
    int tileColumn = pixelX / DragonSword.tileSize;
    int tileRow = pixelY / DragonSword.tileSize;
    byte[] triggers = DragonSword.triggerData;
    int count = triggers.length / 10;
    int idx = 0;
    for (int i = 0; i < count; i++) {
      boolean usePrimaryMap = true;
      int stage = DragonSword.storyStep;
      int startStage = triggers[idx + 6];
      int endStage = triggers[idx + 7];
      // Flag byte 9 set to 1 compares the stage range with the current map's mapSteps entry
      // instead of storyStep, and passes false to advanceStory.
      if (triggers[idx + 9] == 1) {
        usePrimaryMap = false;
        stage = DragonSword.mapSteps[DragonSword.currentMap];
      }
      if (triggers[idx] == 1 && stage >= startStage && stage <= endStage) {
        int left = triggers[idx + 1];
        int top = triggers[idx + 2];
        int width = triggers[idx + 3];
        int height = triggers[idx + 4];
        if (tileColumn >= left && tileColumn < left + width && tileRow >= top
            && tileRow < top + height) {
          // & 255 reads the byte unsigned: a stored -56 gives event 200.
          eventId = triggers[idx + 5] & 255;
          triggers[idx] = -1;
          if (triggers[idx + 8] == 1) {
            DragonSword.advanceStory(usePrimaryMap);
          }
          return;
        }
      }
      idx += 10;
    }
  }

  /**
   * True only below 500 ticks of a flee and before its one jump: fleeTimer 2000 gives false until
   * it drops under 500.
   */
  public boolean isFleeing() {
    return !fleeDestTaken && fleeTimer < 500 && fleeTimer > 0;
  }

  /**
   * A waypoint is crossed when the actor went from one side of it to the other since prevX, prevY.
   * X is checked first, so Y is tested only when X did not cross. Overshoot is distance past
   * divided by velocity, in ticks: 20000 units past at vx 5168 gives 3.
   */
  public int clampToNext(int vx, int vy) {
    int overshoot = 0;
    if ((prevX < nextX && worldX >= nextX) || (prevX > nextX && worldX <= nextX)) {
      if (vx != 0)
        overshoot = Math.abs((worldX - nextX) / vx);
      worldX = nextX;
      if (!tryRandomStop())
        updateMovement();
    } else if ((prevY > nextY && worldY <= nextY) || (prevY < nextY && worldY >= nextY)) {
      if (vy != 0)
        overshoot = Math.abs((worldY - nextY) / vy);
      worldY = nextY;
      if (!tryRandomStop())
        updateMovement();
    }
    return overshoot;
  }

  /**
   * Only when battleMode is 0: a coin flip pauses the monster instead of taking the next step.
   */
  private boolean tryRandomStop() {
    if (DragonSword.battleMode == 0 && (DragonSword.randomInt() & 1) == 0) {
      // tick counts pauseTimer down, and outside battleMode 1 its expiry calls findDestination.
      pauseTimer = 1000 + (DragonSword.randomInt() % 1000);
      clearKeys();
      return true;
    }
    return false;
  }

  /**
   * Another monster, told apart by slot, closer than 278528 units on both axes makes this one pick
   * a new destination.
   */
  private boolean checkCollision() {
    if (pathDirty)
      return false;
    int count = DragonSword.monsterCount;
    for (int i = 0; i < count; i++) {
      Actor s = DragonSword.monsters[i];
      if (slot != s.slot
          && Math.abs(worldX - s.worldX) < 278528
          && Math.abs(worldY - s.worldY) < 278528) {
        try {
          findDestination();
        } catch (Exception e) {
          System.out.println("findDestination_monsters Exception!!");
        }
        return true;
      }
    }
    return false;
  }

  private boolean checkCollisionEvent() {
    boolean flag = false;
    if (category == 1)
      flag = checkCollision();
    return flag;
  }

  /**
   * Chooses the next waypoint toward targetX, targetY and presses the key for it, returning early
   * after a crowding replan or when the target is already reached.
   */
  private void updateMovement() {
    if (checkCollisionEvent())
      return;
    if (worldX == targetX && worldY == targetY) {
      replanPath();
      return;
    }

    clearKeys();

    if (!detouring) {
      int dx = targetX - worldX;
      int dy = targetY - worldY;
      // Moves along the larger offset, ties going vertical. Waypoints are tile centres: with
      // tileSize 16 and worldX in tile 4, moving right aims at 88 pixels, the centre of tile 5,
      // and moving left at 56, the centre of tile 3. Horizontal waypoints are clamped so they
      // never pass targetX.
      if (Math.abs(dx) > Math.abs(dy)) {
        nextX = toTileX(worldX);
        int tx = nextX;
        if (dx > 0) {
          // A step beyond the wander box draws a new destination instead of moving.
          if (tx + 1 > maxTileX) {
            try {
              findDestination();
            } catch (Exception e) {
              System.out.println("setNextStep_monsters: findDestination_monsters Exception!!");
            }
          } else {
            pressDirection(1);
            nextX *= (DragonSword.tileSize << 16);
            nextX += (DragonSword.tileSize << 16) + (DragonSword.tileSize << 15);
            if (nextX > targetX)
              nextX = targetX;
          }
        } else {
          if (tx - 1 < minTileX) {
            try {
              findDestination();
            } catch (Exception e) {
              System.out.println("walk_monsters: findDestination_monsters Exception!!");
            }
          } else {
            pressDirection(3);
            nextX *= (DragonSword.tileSize << 16);
            nextX -= (DragonSword.tileSize << 15);
            if (nextX < targetX)
              nextX = targetX;
          }
        }
      } else if (dy != 0) {
        nextY = toTileY(worldY);
        int ty = nextY;
        if (dy > 0) {
          if (ty + 1 > maxTileY) {
            try {
              findDestination();
            } catch (Exception e) {
              System.out.println("findDestination_monsters Exception!!");
            }
          } else {
            pressDirection(2);
            nextY *= (DragonSword.tileSize << 16);
            nextY += (DragonSword.tileSize << 16) + (DragonSword.tileSize << 15);
          }
        } else {
          if (ty - 1 < minTileY) {
            try {
              findDestination();
            } catch (Exception e) {
              System.out.println("findDestination_monsters Exception!!");
            }
          } else {
            pressDirection(0);
            nextY *= (DragonSword.tileSize << 16);
            nextY -= (DragonSword.tileSize << 15);
          }
        }
      }
    } else if (facing == 2 || facing == 1) {
      nextX = toTileX(targetX) * (DragonSword.tileSize << 16);
      if (targetX < worldX) {
        pressDirection(3);
        nextX -= (DragonSword.tileSize << 16) - halfWidth;
        if (nextX < targetX)
          nextX = targetX;
      } else {
        pressDirection(1);
        nextX += halfWidth << 1;
        if (nextX > targetX)
          nextX = targetX;
      }
    } else {
      nextY = toTileY(targetY) * (DragonSword.tileSize << 16);
      nextY += DragonSword.tileSize << 15;
      if (nextY < worldY) {
        pressDirection(0);
      } else {
        pressDirection(2);
      }
    }
  }

  /**
   * Starts a sidestep to (a, b) along one axis, horizontal when a differs from worldX. A waypoint
   * beyond the wander box becomes the centre of the edge tile. detouring stays set until
   * replanPath or resolveMovement clears it.
   */
  private void setTargetAndMove(int a, int b) {
    clearKeys();
    nextX = a;
    nextY = b;
    detouring = true;
    if (a != worldX) {
      if (a < worldX) {
        if (nextX < minTileX * (DragonSword.tileSize << 16))
          nextX = minTileX * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 15);
        pressDirection(3);
      } else {
        if (nextX > (maxTileX + 1) * (DragonSword.tileSize << 16))
          nextX = maxTileX * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 15);
        pressDirection(1);
      }
    } else if (b < worldY) {
      if (nextY < minTileY * (DragonSword.tileSize << 16))
        nextY = minTileY * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 15);
      pressDirection(0);
    } else {
      if (nextY > (maxTileY + 1) * (DragonSword.tileSize << 16))
        nextY = maxTileY * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 15);
      pressDirection(2);
    }
  }

  /**
   * Sets a new final target, drops any detour and takes the first step at once.
   */
  private void resolveMovement(int a, int b) {
    detouring = false;
    targetX = a;
    targetY = b;
    updateMovement();
  }

  /**
   * In battle, heads for the centre of the player's tile; returns false outside battle or when
   * already sharing the tile, leaving replanPath to decide.
   */
  private boolean followPlayer() {
    Actor p = DragonSword.player;
    if (DragonSword.battleMode == 1) {
      int playerTileX = toTileX(p.worldX);
      int playerTileY = toTileY(p.worldY);
      if (toTileX(worldX) != playerTileX || toTileY(worldY) != playerTileY) {
        resolveMovement(
            playerTileX * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 15),
            playerTileY * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 15));
        return true;
      }
    }
    return false;
  }

  /**
   * For behavior 0, a random destination is drawn only once the current target is reached and the
   * player is not being followed; every other behavior draws one on each call.
   */
  public void replanPath() {
    detouring = false;
    if (behavior == 0) {
      if (!followPlayer()) {
        if (worldX == targetX && worldY == targetY) {
          try {
            findDestination();
          } catch (Exception e) {
            System.out.println("findNextPath_monsters(): findDestination_monsters Exception!!");
          }
        }
      }
    } else {
      try {
        findDestination();
      } catch (Exception e) {
        System.out.println("findNextPath_monsters(): findDestination_monsters Exception!!" + e);
      }
    }
  }

  public void tick(int dt, byte[] gridData) {
    if (category == 0) {
      cooldown -= dt;
      // A dead player takes no further knockback.
      if (!isAlive())
        stunTimer = 0;
      // Cleared before physics so it reflects only this tick's movement.
      moved = false;
      updatePhysics(dt, gridData);
      // Item and trigger checks use the position after this tick's move.
      findItem();
      if (DragonSword.triggerData != null)
        checkTriggers();
    } else if (category == 1) {
      // mode 4 means removed. updateDying sets it, so aliveMonsters is decremented only once.
      if (mode == 4 || DragonSword.pickupTimer > 0)
        return;

      if (isAlive()) {
        if (cooldown > 0) {
          cooldown -= dt;
          if (cooldown <= 0)
            replanPath();
        }

        if (pauseTimer > 0) {
          pauseTimer -= dt;
          if (pauseTimer <= 0) {
            if (DragonSword.battleMode == 1) {
              // In battle the pause ends with a replan, except for a kind 2 mid-attack, whose
              // attack ends in updateBehavior.
              if (kind != 2 || mode != 3)
                replanPath();
            } else {
              try {
                findDestination();
              } catch (Exception e) {
                System.out.println("engine(): findDestination_monsters Exception!!");
              }
            }
          }
        }

        if (DragonSword.battleMode == 1) {
          // Orbiters follow the body centre, half the height above the feet.
          for (int i = 0; i < orbiterCount; i++) {
            ProjectilePool.setPosition(worldX, worldY - (height << 15), slots[i]);
          }
        }

        strikeTimer -= dt;
        waitTicks += dt;
        // Clearing pathDirty lets checkCollision replan once again this tick.
        pathDirty = false;
        updatePhysics(dt, gridData);

        // updatePhysics already returned early during delayTicks, and the behavior step is skipped
        // too.
        if (DragonSword.delayTicks > 0)
          return;
        updateBehavior(dt);

        // Outside battle, monsters on a boss map are always shown facing down.
        if (DragonSword.battleMode == 0 && DragonSword.isBossMap(DragonSword.currentMap))
          facing = 2;
      } else {
        updateDying(dt);
      }
    }
  }

  /**
   * slot shifts the phase, so separate groups bob out of step.
   */
  public void updateElevation(int shift) {
    int phase = DragonSword.animClock >> shift;
    int angle = phase + (slot << 7);
    int amplitude = (height >> 2);
    // The base term, amplitude << 15, is half the amplitude in pixels, 4 for height 32, and the
    // sine term swings around it.
    elevation = ((DragonSword.sine(angle)) * amplitude >> 1) + (amplitude << 15);
    pixelElevation = elevation >> 16;
  }

  /**
   * Team 0's melee hit, made once per attack from updatePhysics. It turns to the target, mirrored
   * when the target is to the right, and measures reach and line of sight from its body centre. A
   * miss while aggressive re-arms the attack once by restarting its wind-up.
   */
  private void strike(Actor target) {
    strikeTimer = 200;
    flipped = true;
    if (target.worldX < worldX)
      flipped = false;
    strikeFacingRight = flipped;
    strikeMissed = true;
    int bodyY = worldY - (height << 15);
    if (inReach(target, worldX, bodyY) && hasLineOfSight(target, worldX, bodyY)) {
      strikeMissed = false;
      pushApart(target);
      target.takeDamage(attack);
    } else if (aggressive) {
      aggressive = false;
      struck = false;
      attackTimer = 0;
    }
  }

  // Counts down after death and then removes the monster from play.
  private void updateDying(int dt) {
    // With dt 50 the monster is removed on its tenth dying tick.
    deathTimer += dt;
    if (deathTimer >= 500) {
      mode = 4;
      DragonSword.aliveMonsters--;
    }
  }

  /**
   * The & 255 reads the byte as unsigned, so tileCodes needs 256 entries. Code 0 counts as
   * passable everywhere it is checked.
   */
  public static int getTileCode(byte tile) {
    return DragonSword.tileCodes[((tile) & 255)];
  }

  /**
   * Keeps the player out of NPCs that are active at the current story step. Each schedule stores
   * its current entry index in byte 0, followed by three-byte entries whose first two bytes give a
   * stage range [from, to). On overlap the player is placed beside the NPC by facing, and the NPC
   * is marked hit so it is handled once.
   */
  private void pushOutOfNpcs(int x, int y) {
    int count = DragonSword.npcCount;
    int halfWidth = this.halfWidth;
    for (int i = 0; i < count; i++) {
      Actor npc = DragonSword.npcs[i];
      if (!npc.hit) {
        byte[] schedule = DragonSword.npcSchedules[i];
        byte entry = schedule[0];
        byte fromStage = schedule[1 + entry * 3 + 0];
        byte toStage = schedule[1 + entry * 3 + 1];
        if (DragonSword.storyStep >= fromStage && DragonSword.storyStep < toStage
            && x - halfWidth < npc.worldX + npc.halfWidth && x + halfWidth > npc.worldX - npc.halfWidth
            && y > npc.worldY - (npc.halfHeight << 1) && y < npc.worldY + 371370) {
          snapToAttacker(npc);
          npc.hit = true;
        }
      }
    }
  }

  /**
   * Tests contacts for a body whose feet are at x, y with elevation z; moveWithCollision calls it
   * at every substep and updatePhysics once for an idle monster.
   */
  private void checkContacts(int x, int y, int z) {
    int bodyY = y - (height << 15);
    int left = x - halfWidth;
    int top = bodyY - halfHeight;
    int width = halfWidth << 1;
    int boxHeight = halfHeight << 1;
    int heightTile = z >> 16;
    if (category == 0) {
      if (moved) {
        int count = DragonSword.monsterCount;
        for (int i = 0; i < count; i++) {
          Actor s = DragonSword.monsters[i];
          // A monster in the last 1000 ticks of a flee, removed, dead, not ready or already hit
          // does not collide with the player.
          if (s.mode != 4 && overlaps(left, top, width, boxHeight, s) && s.isAlive() && s.ready && !s.hit
              && (s.fleeTimer <= 0 || s.fleeTimer > 1000)) {
            collideWith(s);
            s.hit = true;
          }
        }
        // The feet point is rebuilt from the box: left + halfWidth is x and top + halfHeight +
        // (height << 15) is y.
        pushOutOfNpcs(left + halfWidth, top + (halfHeight + (height << 15)));
      }
    } else if (category == 1) {
      Actor p = DragonSword.player;
      if (DragonSword.battleMode == 1) {
        // Monsters attack only once waitTicks reaches attackInterval. Team 1 either charges at 2.3
        // times speed following the player, or jumps if it is kind 1.
        if (waitTicks >= attackInterval) {
          if (team == 0) {
            if (mode != 3 && inReach(DragonSword.player, x, bodyY) && hasLineOfSight(p, x, bodyY)) {
              beginAttack();
            }
          } else if (team == 1) {
            if (mode != 3) {
              if (inReach(DragonSword.player, x, bodyY)) {
                mode = 3;
                if (kind == 1) {
                  planJump();
                } else {
                  speed = speed * 23 / 10;
                  behavior = 0;
                }
                beginAttack();
              }
            } else if (!hit && overlaps(left, top, width, boxHeight, p) && (kind != 1 || heightTile < height)) {
              p.takeDamage(attack);
              pushApart(p);
              hit = true;
            }
          } else if (team == 2 && mode != 3 && (fleeTimer <= 0 || fleeTimer > 1000)
              && inReach(DragonSword.player, x, bodyY) && findReadyProjectile() != -1) {
            beginAttack();
            reloadTimer = 0;
          }
        }
      } else if (overlaps(left, top, width, boxHeight, p) && !p.isInvulnerable()) {
        p.battleGroup = battleGroup;
        p.battleSlot = slot;
      }
    }
  }

  /**
   * Retries recursively until tilesWide free tiles are found, so the map must contain such a run.
   * landingX is the run's centre in pixels.
   */
  private void pickRandomLanding() {
    int freeCount = 0;
    int mapW = DragonSword.mapCols;
    byte[] mapTiles = DragonSword.mapTiles;
    // The +1 and +2 keep the pick off the first column and the top two rows. Example: tileSize 16,
    // column 5 and tilesWide 2 give landingX 80 + 16 = 96.
    int column = DragonSword.randomInt() % (mapW - 2);
    int row = DragonSword.randomInt() % (DragonSword.mapRows - 2 - 1);
    column++;
    row += 2;
    int rowOffset = row * mapW;
    for (int x = column; x < column + tilesWide; x++) {
      if (getTileCode(mapTiles[x + rowOffset]) == 0) {
        freeCount++;
      }
    }
    if (freeCount >= tilesWide) {
      landingX = column * DragonSword.tileSize + (tilesWide * DragonSword.tileSize >> 1);
      landingY = rowOffset / mapW * DragonSword.tileSize + 8;
      return;
    }
    pickRandomLanding();
  }

  /**
   * Chooses a landing spot with tilesWide free tiles. It tries the player's column, then columns
   * -1..+1, then the row above, then the row below. It skips spots where another live kind-1 actor
   * is landing. Loop variables are pushed past their limits to exit early.
   */
  private void planJump() {
    jumpTimer = 0;
    jumpStartX = pixelX;
    jumpStartY = pixelY;
    Actor p = DragonSword.player;
    int mapW = DragonSword.mapCols;
    int playerTileX = toTileX(p.worldX);
    int playerTileY = toTileY(p.worldY);
    byte[] mapTiles = DragonSword.mapTiles;
    int lastRow = DragonSword.mapRows - 1;
    // The player's row is kept above the last row so the row-below attempt stays inside the map.
    if (playerTileY >= lastRow) {
      playerTileY = lastRow - 1;
    }
    int rowOffset = playerTileY * mapW;
    int oldHomeX = landingX;
    int oldHomeY = landingY;
    int rowShift = 0;
    int fromColumn = 0;
    int toColumn = 0;
    for (int attempt = 0; attempt < 4; attempt++) {
      if (attempt == 1) {
        fromColumn = -1;
        toColumn = 1;
      } else if (attempt == 2) {
        rowShift = -mapW;
      } else if (attempt == 3) {
        rowShift = mapW;
      }
      for (int shift = fromColumn; shift <= toColumn; shift++) {
        int freeCount = 0;
        int free = 1;
        if (DragonSword.aliveMonsters > 1) {
          int count = DragonSword.monsterCount;
          for (int i = 0; i < count; i++) {
            Actor s = DragonSword.monsters[i];
            // A spot is taken when another live kind-1 monster's landing tile matches this
            // candidate's centre column and row.
            if (s.slot != slot && s.kind == 1 && s.isAlive()
                && s.landingX / DragonSword.tileSize == playerTileX + shift + (tilesWide >> 1)
                && s.landingY / DragonSword.tileSize * mapW == rowShift + rowOffset) {
              free = 0;
            }
          }
        }
        if (free != 0) {
          for (int x = playerTileX; x < playerTileX + tilesWide; x++) {
            if (getTileCode(mapTiles[x + rowOffset + rowShift + shift]) == 0) {
              freeCount++;
            }
          }
        }
        if (freeCount >= tilesWide) {
          // Example: player tile 10, shift -1, tilesWide 2 and tileSize 16 give 9 * 16 + 16 = 160
          // pixels.
          landingX = (playerTileX + shift) * DragonSword.tileSize + tilesWide * 8;
          landingY = (rowOffset + rowShift) / mapW * DragonSword.tileSize + 8;
          shift = toColumn + 1;
          attempt = 4;
        }
      }
    }
    // An unchanged landing point, from finding no free spot or the same spot as last time, falls
    // back to a random landing.
    if (oldHomeX == landingX && oldHomeY == landingY) {
      pickRandomLanding();
    }
    int dx = landingX - pixelX;
    int dy = landingY - pixelY;
    jumpDx = dx;
    jumpDy = dy;
    // Total jump time: 4 per distance unit, plus 1000, plus the windUp that
    // updateBehavior subtracts.
    jumpLength = DragonSword.octagonalDistance(dx, dy) * 4;
    jumpLength += 1000;
    jumpLength += windUp;
  }

  /**
   * Compares the given box with other's body box, centred half its height above its feet. Left and
   * top tests are strict and right and bottom inclusive, so boxes touching at this box's right or
   * bottom edge still overlap.
   */
  public static boolean overlaps(int left, int top, int width, int height, Actor other) {
    int halfWidth = other.halfWidth;
    if (left < other.worldX + halfWidth && left + width >= other.worldX - halfWidth) {
      int halfHeight = other.halfHeight;
      int bodyY = other.worldY - (other.height << 15);
      if (top < bodyY + halfHeight && top + height >= bodyY - halfHeight) {
        return true;
      }
    }
    return false;
  }

  /**
   * A square test: both axis distances to other's body centre must be under reachDist. With
   * reachDist 24 pixels, a target 20 pixels across and 30 up is out of reach.
   */
  private boolean inReach(Actor other, int x, int y) {
    return Math.abs(other.worldX - x) < reachDist && Math.abs(getBodyY(other) - y) < reachDist;
  }

  /**
   * Samples the segment from (x, y) to other's feet at 2^subdiv evenly spaced points, starting one
   * step out and ending at the target; any sample on a tile with a non-zero code blocks sight.
   */
  private boolean hasLineOfSight(Actor other, int x, int y) {
    int dx = other.worldX - x;
    int dy = other.worldY - y;
    int subdiv = DragonSword.getDistanceZone(dx, dy);
    int stepX = dx >> subdiv;
    int stepY = dy >> subdiv;
    int px = x + stepX;
    int py = y + stepY;
    int mapW = DragonSword.mapCols;
    byte[] mapTiles = DragonSword.mapTiles;
    for (int i = 1 << subdiv; i >= 1; i--) {
      if (getTileCode(mapTiles[toTileX(px) + toTileY(py) * mapW]) != 0) {
        return false;
      }
      px += stepX;
      py += stepY;
    }
    return true;
  }

  /**
   * The body centre sits half the height above the feet: height 32 puts it 16 pixels up.
   */
  public static int getBodyY(Actor other) {
    return other.worldY - (other.height << 15);
  }

  /**
   * Half-open box: the left and top edges are inside, the right and bottom edges outside.
   */
  public boolean containsPoint(int x, int y) {
    int halfWidth = this.halfWidth;
    int halfHeight = this.halfHeight;
    int left = worldX - halfWidth;
    int top = worldY - (height << 15) - halfHeight;
    return x >= left && y >= top && x < left + (halfWidth << 1) && y < top + (halfHeight << 1);
  }

  /**
   * Fires one team-2 shot from updatePhysics. While collecting it activates ready orbiters one at
   * a time, and releasing the last ends the attack. Otherwise it places the shot at a
   * kind-specific muzzle and launches it at the player's body. struck is set once shotsFired
   * reaches slotCount, so no more shots come until resetAggro.
   */
  private void performAttack() {
    int proj = findReadyProjectile();
    if (proj != -1) {
      Actor p = DragonSword.player;
      flipped = true;
      if (p.worldX < worldX) {
        flipped = false;
      }
      if (ProjectilePool.type[proj] == 10 && collecting) {
        ProjectilePool.activate(proj);
        if (proj == slots[orbiterCount - 1]) {
          struck = true;
          collecting = false;
        }
      } else {
        // Kind 8 hides itself (ready false) while its shot flies; updateBehavior later moves it to
        // the projectile and shows it again. speedScale and angleShift are static ProjectilePool
        // fields set here.
        if (kind == 8) {
          ProjectilePool.speedScale = 5;
          ProjectilePool.angleShift = 1;
          ProjectilePool.setPosition(worldX, worldY - (height << 15) - elevation, proj);
          ready = false;
        } else if (kind == 7) {
          ProjectilePool.setPosition(getProjectileX(), getProjectileY(), proj);
        } else if (kind == 9) {
          ProjectilePool.setPosition(worldX, worldY - (height << 16), proj);
        } else if (kind == 10 || kind == 11 || kind == 12) {
          ProjectilePool.setPosition(worldX, worldY - (height << 15), proj);
        }
        // Kind 3 fires slots 0 to 3 together, either in a plus shape one tile out or toward the
        // corners of a box 34 pixels wide, and counts four shots.
        if (kind == 3) {
          int bodyY = worldY - (height << 15);
          for (int i = 0; i < 4; i++) {
            ProjectilePool.setPosition(worldX, bodyY, slots[i]);
          }
          int row = bodyY >> 16;
          if ((DragonSword.randomInt() & 1) == 0) {
            ProjectilePool.launch(pixelX - DragonSword.tileSize, row, shotSpeed, slots[0]);
            ProjectilePool.launch(pixelX + DragonSword.tileSize, row, shotSpeed, slots[1]);
            ProjectilePool.launch(pixelX, row - DragonSword.tileSize, shotSpeed, slots[2]);
            ProjectilePool.launch(pixelX, row + DragonSword.tileSize, shotSpeed, slots[3]);
          } else {
            int column = pixelX - DragonSword.tileSize;
            ProjectilePool.launch(column, row + DragonSword.tileSize, shotSpeed, slots[0]);
            ProjectilePool.launch(column, row - DragonSword.tileSize, shotSpeed, slots[1]);
            column += 34;
            ProjectilePool.launch(column, row - DragonSword.tileSize, shotSpeed, slots[2]);
            ProjectilePool.launch(column, row + DragonSword.tileSize, shotSpeed, slots[3]);
          }
          shotsFired += 4;
        } else {
          ProjectilePool.launch(p.pixelX, getBodyY(DragonSword.player) >> 16, shotSpeed, proj);
          shotsFired++;
        }
        if (shotsFired == slotCount) {
          struck = true;
        }
      }
    }
  }

  /**
   * Returns a pool index, not a slot index, or -1. Collecting searches [0, orbiterCount);
   * otherwise [orbiterCount, slotCount) is searched. Nothing is returned once shotsFired reaches
   * slotCount.
   */
  private int findReadyProjectile() {
    if (shotsFired < slotCount) {
      int from = 0;
      int to = slotCount;
      if (collecting) {
        to = orbiterCount;
      } else {
        from = orbiterCount;
      }
      for (; from < to; from++) {
        int proj = slots[from];
        if (ProjectilePool.finished[proj]) {
          return proj;
        }
      }
    }
    return -1;
  }

  private void beginAttack() {
    // When the last orbiter has no life left, the attack enters collecting, so it releases
    // orbiters before any regular shot.
    if (team == 2 && orbiterCount > 0) {
      int proj = slots[orbiterCount - 1];
      if (ProjectilePool.lifeTimer[proj] <= 0) {
        collecting = true;
      }
    }
    mode = 3;
    stopAndHold();
  }

  /**
   * Pinning target and waypoint to the current position stops movement. attackTimer restarts the
   * wind-up.
   */
  private void stopAndHold() {
    clearKeys();
    attackTimer = 0;
    targetX = worldX;
    targetY = worldY;
    nextX = worldX;
    nextY = worldY;
  }

  /**
   * The player hitting a sprite it overlaps. battleSlot -1 (set by startCooldown) means no current
   * target: the sprite's team and group are adopted unless the player is cooling down.
   */
  public void collideWith(Actor other) {
    if (battleSlot == -1) {
      if (!isInvulnerable()) {
        battleGroup = other.battleGroup;
        battleSlot = other.slot;
      }
    } else if (other.team == 1 && other.mode == 3
        && (other.kind != 1 || other.pixelElevation < height && other.jumpTimer > other.windUp)) {
      takeDamage(other.attack);
      pushApart(this);
    } else if (other.pixelElevation < height) {
      pushApart(other);
      int damage = attack;
      if (DragonSword.unlockFlags[0] > 1) {
        damage += DragonSword.unlockFlags[0] * 2;
      }
      if (DragonSword.unlockFlags[3] > 0) {
        damage += 10;
      }
      other.takeDamage(damage);
    }
  }

  /**
   * Knocks both actors apart along this actor's facing: other is pushed that way at 5984 per tick
   * for 200 ticks, about 18 pixels, and this one recoils the opposite way at 2720 for 300 ticks,
   * about 12 pixels. A player as other gets hitFlag false, so computeFrame shows it no hurt
   * frames.
   */
  public void pushApart(Actor other) {
    knockX = 0;
    knockY = 0;
    stunTimer = 300;
    hitFlag = true;
    if (other.category == 0)
      other.hitFlag = false;
    clearKeys();
    other.knockX = 0;
    other.knockY = 0;
    other.stunTimer = 200;
    other.clearKeys();

    if (facing == 0) {
      other.knockX = -5984;
      knockX = 2720;
    } else if (facing == 3) {
      other.knockX = 5984;
      knockX = -2720;
    } else if (facing == 1) {
      other.knockY = -5984;
      knockY = 2720;
    } else {
      other.knockY = 5984;
      knockY = -2720;
    }
  }

  /**
   * Places this actor just outside other on the side it came from: facing left puts it right of
   * other and facing right puts it left; vertical facings set worldY relative to other.
   */
  private void snapToAttacker(Actor other) {
    if (facing == 0)
      worldX = other.worldX + other.halfWidth + halfWidth;
    else if (facing == 3)
      worldX = other.worldX - other.halfWidth - halfWidth;
    else if (facing == 1)
      worldY = other.worldY + 742740;
    else
      worldY = other.worldY - (other.halfHeight << 1);
  }

  /**
   * Knockback from an outside direction chosen by the parameter, not the field: 0 pushes left at
   * 5440 per tick for 200 ticks. The player gets hitFlag false, so it shows no hurt frames.
   */
  public void applyStun(int facing) {
    knockX = 0;
    knockY = 0;
    stunTimer = 200;
    hitFlag = true;
    if (category == 0)
      hitFlag = false;
    clearKeys();
    if (facing == 0)
      knockX = -5440;
    else if (facing == 3)
      knockX = 5440;
    else if (facing == 1)
      knockY = -5440;
    else
      knockY = 5440;
  }

  /**
   * Returns false, and changes nothing, when the actor is dead or still inside its post-hit window
   * (invulnerableTimer >= 0).
   */
  public boolean takeDamage(int amount) {
    if (!isAlive() || isInvulnerable())
      return false;

    if (amount != 0) {
      int shift = 8;
      // scale by a random factor of 0.75 to 1.0 and round to nearest
      int scaled = amount * ((DragonSword.randomInt() & 63) + 192);
      int rounded = scaled >> shift << shift;
      if (scaled - rounded >= 1 << (shift - 1)) {
        scaled = rounded + (1 << shift);
      }
      amount = scaled >> shift;

      if (category == 0) {
        // Player reductions: unlockFlags[1] halves rounding up, so 17 becomes 9, and an active
        // waitTimer halves again and uses one waitCount charge, ending when none are left.
        if (DragonSword.unlockFlags[1] != 0)
          amount -= amount >> 1;
        if (DragonSword.waitTimer > 0) {
          amount >>= 1;
          DragonSword.waitCount--;
          if (DragonSword.waitCount == 0)
            DragonSword.waitTimer = 0;
        }
        invulnerableTimer = 1500;
      } else {
        // Kinds 4 and 6 take the second branch three times in four. That turns on aggressive and
        // sets waitTicks to 14/16 of attackInterval, so the attack gate in checkContacts opens soon.
        if (kind != 4 && kind != 6 || (DragonSword.randomInt() & 3) == 0) {
          if (mode != 3 && cooldown <= 0 && (DragonSword.randomInt() & 15) < 6)
            waitTicks = attackInterval * 14 >> 4;
        } else {
          waitTicks = attackInterval * 14 >> 4;
          aggressive = true;
        }
        invulnerableTimer = 750;
      }
      // Any non-zero hit deals at least 1. An amount of 0 still sets hurtTimer and
      // lastDamage.
      if (amount == 0)
        amount = 1;
    }

    health -= amount;
    lastDamage = -amount;
    hurtTimer = 250;

    // On death the projectiles return to the pool, the player is locked for 2000 ticks and health
    // is floored at 0.
    if (!isAlive()) {
      releaseSlots();
      if (category == 0)
        cooldown = 2000;
      attackTimer = 0;
      health = 0;
    }
    return true;
  }

  /**
   * Also sets a brightness flash of 300 per point for up to 6 points: heal 4 gives 1200 and heal
   * 10 gives 1800.
   */
  public void heal(int amount) {
    DragonSword.brightness = amount;
    if (amount > 6)
      DragonSword.brightness = 6;
    DragonSword.brightness *= 300;
    health += amount;
    lastDamage = amount;
    hurtTimer = 250;
  }

  private void releaseSlots() {
    for (int i = 0; i < slotCount; i++)
      ProjectilePool.finish(slots[i]);
  }

  /**
   * Sweeps the move since prevX, prevY in 2^subdiv equal substeps, probing the tile row under a
   * probe point across the body width. Solid tiles stop the body one unit outside them, or slide
   * it round a corner when a free neighbour is within half a tile. worldX and worldY change only
   * on a hit; otherwise the move from updatePhysics stands. Monsters then react to the first hit
   * recorded.
   */
  private void moveWithCollision(byte[] gridData, int mapW, int mapH) {
    boolean hitSideways = false, hitVertical = false;
    int hitColumn = 1000, hitRow = 1000, hitIndex = -1;

    int totalMoveX = worldX - prevX;
    int totalMoveY = worldY - prevY;
    int totalMoveZ = elevation - prevElevation;

    int subdiv = DragonSword.getDistanceZone(totalMoveX, totalMoveY);
    int vx = totalMoveX >> subdiv;
    int vy = totalMoveY >> subdiv;
    int vz = totalMoveZ >> subdiv;

    int tempZ = prevElevation + vz;
    int tempX = prevX;
    int tempY = prevY;
    // Moving up lifts the probe 371370 units above the feet; placements below a tile add the same
    // amount back when writing worldY.
    if (vy < 0)
      tempY -= 371370;

    int prevTempX = tempX;
    int prevTempY = tempY;
    tempX += vx;
    tempY += vy;

    int steps = (1 << subdiv);
    for (int i = 1; i <= steps; i++) {
      // Contacts are tested at every substep, so a fast move cannot pass through another actor
      // unnoticed.
      checkContacts(tempX, tempY, tempZ);
      int minTileX = toTileX(tempX - halfWidth);
      int maxTileX = toTileX(tempX + halfWidth);
      int tileY = toTileY(tempY);
      int tileTopY = tileY * (DragonSword.tileSize << 16);
      int tileBottomY = tileTopY + (DragonSword.tileSize << 16);
      int rowOffset = tileY * mapW;

      if (rowOffset >= 0 && rowOffset < mapW * mapH) {
        for (int tx = minTileX; tx <= maxTileX; tx++) {
          if (tx >= 0 && tx < mapW) {
            int gridIndex = rowOffset + tx;
            if (getTileCode(gridData[gridIndex]) != 0) {
              int tileLeftX = tx * (DragonSword.tileSize << 16);
              int tileRightX = tileLeftX + (DragonSword.tileSize << 16);
              if ((prevTempX + halfWidth <= tileLeftX && tempX + halfWidth > tileLeftX) ||
                  (prevTempX - halfWidth >= tileRightX && tempX - halfWidth < tileRightX)) {
                // Corner slide on a horizontal hit: with a free tile above and the probe in the
                // tile's top half, the actor is placed above the tile instead of stopped; with a
                // free tile below and the probe near the bottom, below it.
                if (rowOffset >= mapW && getTileCode(gridData[gridIndex - mapW]) == 0 &&
                    tempY < tileTopY + (DragonSword.tileSize << 15) && tempY >= tileTopY) {
                  vy = 0;
                  worldY = tileTopY - 1;
                } else if (rowOffset < mapW * (mapH - 1) && getTileCode(gridData[gridIndex + mapW]) == 0 &&
                    tempY > tileBottomY - 371370) {
                  vy = 0;
                  worldY = tileBottomY + 1 + 371370;
                } else {
                  // Stops one unit outside the wall on the side it came from. Only the first hit
                  // of either kind is recorded in hitColumn/hitRow/hitIndex.
                  if (prevTempX + halfWidth <= tileLeftX)
                    worldX = tileLeftX - (halfWidth + 1);
                  else
                    worldX = tileRightX + halfWidth + 1;
                  if (!hitVertical) {
                    hitRow = tileY;
                    hitColumn = tx;
                    hitIndex = gridIndex;
                    hitSideways = true;
                  }
                  vx = 0;
                }
              }

              int rightEdge = tempX + halfWidth;
              int leftEdge = tempX - halfWidth;
              // A vertical entry likewise slides sideways when within half a tile of a free
              // neighbour, otherwise stops above or below; a tile hit from below is also checked
              // for an entrance.
              if ((prevTempY <= tileTopY && tempY > tileTopY) || (prevTempY >= tileBottomY && tempY < tileBottomY)) {
                if (tx > 0 && getTileCode(gridData[gridIndex - 1]) == 0 && rightEdge < tileLeftX + (DragonSword.tileSize << 15) && rightEdge >= tileLeftX) {
                  vx = 0;
                  worldX = tileLeftX - (halfWidth + 1);
                } else if (tx < mapW - 1 && getTileCode(gridData[gridIndex + 1]) == 0 && leftEdge > tileRightX - (DragonSword.tileSize << 15) && leftEdge <= tileRightX) {
                  vx = 0;
                  worldX = tileRightX + halfWidth + 1;
                } else {
                  if (prevTempY <= tileTopY) {
                    worldY = tileTopY - 1;
                  } else {
                    worldY = tileBottomY + 371371;
                    findEntrance(tx, tileY);
                  }
                  if (!hitSideways) {
                    hitRow = tileY;
                    hitColumn = tx;
                    hitIndex = gridIndex;
                    hitVertical = true;
                  }
                  vy = 0;
                }
              }
            } else {
              // On a free tile under a solid one, horizontal movement with the probe within 371370
              // units of the tile top pushes the actor down off the wall above.
              if (gridIndex >= mapW && getTileCode(gridData[gridIndex - mapW]) != 0 && vx != 0 && tempY - tileTopY < 371370) {
                if (!hitSideways) {
                  hitRow = tileY;
                  hitColumn = tx;
                  hitIndex = gridIndex;
                  hitVertical = true;
                }
                vy = 0;
                worldY = tileTopY + 371371;
              }
            }
          }
        }
      }
      prevTempX = tempX;
      prevTempY = tempY;
      // A zeroed vx or vy stops further probing along that axis for the remaining substeps.
      tempX += vx;
      tempY += vy;
      tempZ += vz;
    }

    if (category == 1) {
      if (DragonSword.battleMode == 1) {
        if (stunTimer == 0 && (hitSideways || hitVertical)) {
          // Hits at the map border, in the top three rows or while already detouring replan; any
          // other hit starts a sidestep, along the wall's column after a sideways hit and along
          // the row after a vertical one.
          if (detouring || hitColumn == 0 || hitColumn == mapW - 1 || hitRow <= 2 || hitRow == mapH - 1) {
            replanPath();
          } else {
            if (hitSideways) {
              int bestY = findWallEdge(hitIndex, hitRow, gridData, mapW);
              setTargetAndMove(worldX, bestY);
            } else {
              int bestX = findOpenSide(hitIndex, hitColumn, gridData);
              setTargetAndMove(bestX, worldY);
            }
          }
        }
      } else if (hitSideways || hitVertical) {
        try {
          findDestination();
        } catch (Exception e) {
          System.out.println("findDestination_monsters Exception!!");
        }
      }
    }
  }

  /**
   * Scans the hit column both ways to the first passable tile and returns the centre of the nearer
   * one, ties going to the larger row number. Running off the map scores that side 1073741824 so
   * it loses. Example: solid rows 5 to 7 hit at row 6 count 2 each way, so row 8 wins.
   */
  private int findWallEdge(int idx, int ty, byte[] gridData, int mapW) {
    int distanceUp = 0, distanceDown = 0;
    int currIdx = idx;
    int mapLimit = DragonSword.mapRows * mapW;

    while (getTileCode(gridData[currIdx]) != 0) {
      currIdx += mapW;
      distanceUp++;
      if (currIdx >= mapLimit) {
        distanceUp = 1073741824;
        break;
      }
    }
    currIdx = idx;
    while (getTileCode(gridData[currIdx]) != 0) {
      currIdx -= mapW;
      distanceDown++;
      if (currIdx < 0) {
        distanceDown = 1073741824;
        break;
      }
    }
    int bestTileY;
    if (distanceUp <= distanceDown) {
      bestTileY = ty + distanceUp;
    } else {
      bestTileY = ty - distanceDown;
    }
    return bestTileY * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 15);
  }

  /**
   * Walks each way until tilesWide passable tiles have been passed, not necessarily in a row, and
   * picks the shorter side.
   */
  private int findOpenSide(int idx, int tx, byte[] gridData) {
    int distanceRight = 0, distanceLeft = 0;
    int currIdx = idx;
    for (int s = 0; s < tilesWide;) {
      if (getTileCode(gridData[currIdx]) == 0)
        s++;
      currIdx++;
      distanceRight++;
    }

    currIdx = idx;
    for (int s = 0; s < tilesWide;) {
      if (getTileCode(gridData[currIdx]) == 0)
        s++;
      currIdx--;
      distanceLeft++;
    }

    int bestX;
    // Example with tileSize 16, tx 10 solid and tiles 8, 9, 11 and 12 free, tilesWide 2: both
    // counts are 3 and the tie goes right, giving 13 * 16 pixels plus halfWidth; had the left won,
    // its count would drop to 2, giving 8 * 16 pixels minus halfWidth.
    if (distanceRight <= distanceLeft) {
      bestX = (tx + distanceRight) * (DragonSword.tileSize << 16) + halfWidth;
    } else {
      distanceLeft--;
      bestX = (tx - distanceLeft) * (DragonSword.tileSize << 16) - halfWidth;
    }
    return bestX;
  }

  /**
   * entranceData has 6 bytes per entrance: column, row, entranceMap, ..., entranceId, last stage. A match
   * within the stage sets usedEntrance; a match past it sets blocked.
   */
  private void findEntrance(int tx, int ty) {
    int count = DragonSword.entranceCount * 6;
    byte[] data = DragonSword.entranceData;
    for (int i = 0; i < count; i += 6) {
      if (tx == data[i + 0] && ty == data[i + 1]) {
        entranceId = data[i + 4];
        byte maxLevel = data[i + 5];
        // A blocked match does not return, so later entries are still scanned and can set
        // usedEntrance.
        if (DragonSword.storyStep <= maxLevel) {
          usedEntrance = true;
          entranceMap = data[i + 2];
          return;
        }
        blocked = true;
      }
    }
  }

  /**
   * An elevation change alone counts, so a bobbing monster reports moving.
   */
  public boolean isMoving() {
    return worldX != prevX || worldY != prevY || elevation != prevElevation;
  }
}
