/**
 * Fixed pool of projectile slots held as parallel arrays indexed by slot. Positions carry 16
 * fractional bits, as the >> 16 in setPosition and the tileSize << 16 bounds show. Slots below count
 * are live; advanceAll moves only those in state 1.
 */
public final class ProjectilePool {

/**
 * Folds any angle in degrees into 0..90 and indexes sinTable there. Angles 180..359 are mirrored
 * and negated. For example, sin(-30) becomes 330 in the loop, then 30 with sign -1, giving
 * -sinTable[30].
 */
public static int sin(int angle) {
	    int sign;
	    
	    // The loop body is empty; the update clause alone adds 360 until the angle is
	    // non-negative. sign holds only the sign, starting positive.
	    for(sign = 1; angle < 0; angle += 360) {
	    	    
	    }

	    while(angle >= 360) {
	        angle -= 360;
	    }

	    if (angle >= 180) {
	        angle = 360 - angle;
	        sign = -1;
	    }

	    if (angle > 90) {
	        angle = 180 - angle;
	    }

	    return DragonSword.sinTable[angle] * sign;
	}

/**
 * Folds the angle the same way as sin but puts the sign change elsewhere. For example, cos(120)
 * becomes 60 with sign -1, and cos(300) becomes 60 with sign +1.
 */
public static int cos(int angle) {
	    int sign;
	    for(sign = 1; angle < 0; angle += 360) {
	    	
	    }

	    while(angle >= 360) {
	        angle -= 360;
	    }

	    // Reflecting about 180 keeps the cosine's sign, so unlike sin nothing is negated here.
	    if (angle >= 180) {
	        angle = 360 - angle;
	    }

	    if (angle > 90) {
	        // The second quadrant (91..179, or its mirror) is where cosine turns negative.
	        angle = 180 - angle;
	        sign = -1;
	    }

	    return DragonSword.cosTable[angle] * sign;
	}

/**
 * newCount must lie within 0..capacity; every slot from there to the end of the pool is set to
 * state 2.
 */
public static void truncate(int newCount) {
	    for(int slot = newCount; slot < capacity; ++slot) {
	        state[slot] = 2;
	    }

	    // advanceAll loops only below count, so the cut slots stop moving, and allocate hands them
	    // out again starting at newCount.
	    count = newCount;
	}

public static void finish(int slot) {
	    // Only the state changes here; finished keeps its value, unlike the timeout in advanceAll.
	    state[slot] = 2;
	}

/**
 * The new slot is count itself, so count must stay below capacity. The slot stays idle in state 0
 * until launch, setVelocity or activate sets state 1. In game mode 1 a type 10 projectile instead
 * starts in state 2 with no life left.
 */
public static int allocate(int projectileType) {
	    int slot = count;
	    type[slot] = (byte)projectileType;
	    state[slot] = 0;
	    // finished stays true until launch, setVelocity or activate clears it.
	    finished[slot] = true;
	    bounced[slot] = false;
	    if (projectileType == 10 && DragonSword.battleMode == 1) {
	        state[slot] = 2;
	        lifeTimer[slot] = 0;
	    }

	    ++count;
	    return slot;
     }

/**
 * Stores the full 16.16 position plus its whole part, which launch aims from. Arithmetic shift
 * floors, so x = -0x18000 (-1.5) gives -2.
 */
public static void setPosition(int x, int y, int slot) {
	    posX[slot] = x;
	    posY[slot] = y;
	    coarseX[slot] = (short)(x >> 16);
	    coarseY[slot] = (short)(y >> 16);
}

/**
 * Moves every live slot in state 1, then counts down the life of type 10 slots and ends them once
 * it reaches zero or less.
 */
public static void advanceAll(int elapsed) {
	    for(int slot = 0; slot < count; ++slot) {
	        if (state[slot] == 1) {
	            stepSlot(elapsed, slot);
	            if (type[slot] == 10) {
	                lifeTimer[slot] -= elapsed;
	                if (lifeTimer[slot] <= 0) {
	                    state[slot] = 2;
	                    finished[slot] = true;
	                }
	            }
	        }

	        // Runs for type 10 slots in any state. stepSlot reads travelled before this increment,
	        // so each step sweeps the arc added on the previous call.
	        if (type[slot] == 10) {
	            travelled[slot] += elapsed * range[slot];
	        }
	    }
}

public static void activate(int slot) {
	    finished[slot] = false;
	    // Gives the slot 12000 units of elapsed time for advanceAll to count down. Direction and
	    // travelled are left as they were.
	    lifeTimer[slot] = 12000;
	    state[slot] = 1;
	}

	// Moves one projectile along its path and resolves hits against the player and other actors.
	private static void stepSlot(int elapsed, int slot) {
		
	        // Each kind computes an end point (coord, endY) from the start (startX, startY). A
	        // collision box is then swept from start to end in power-of-two substeps, and its
	        // centre is stored.
	        int kind = type[slot];
	        int startX = posX[slot];
	        int startY = posY[slot];
	        // Default box size, equal to 23 << 16, kept by kinds that don't set their own.
	        int sizeX = 1507328;
	        int sizeY = 1507328;
	        int spareX = 0;
	        int playerY = 0;
	        int coord;
	        int endY;
	        int shift;
	        int stepX;
	        int stepY;
	        int baseX;
	        int baseY;
	        int deltaX;
	        int deltaY;
	        int boxW;
	        int boxH;

	    if (kind == 11) {
	        // Removes last call's sideways offset (stored in arcHeight and arcDepth) to recover
	        // the straight-line point, then advances it by dir * elapsed.
	        shift = posX[slot] + (dirY[slot] * arcHeight[slot] * arcDepth[slot] >> 4);
	        stepX = posY[slot] - (dirX[slot] * arcHeight[slot] * arcDepth[slot] >> 4);
	        stepY = shift + dirX[slot] * elapsed;
	        baseX = stepX + dirY[slot] * elapsed;
	        // baseY is the distance from the launch point. The offset rises and falls in a
	        // triangle that peaks at half of travelLimit. With travelLimit 100, distances of 30
	        // and 70 both give 60, and 50 gives 100.
	        baseY = DragonSword.octagonalDistance((stepY >> 16) - originX[slot], (baseX >> 16) - originY[slot]);
	        deltaX = 0;
	        if (baseY < travelLimit[slot] / 2) {
	           deltaX = baseY * 2;
	        } else {
	           deltaX = travelLimit[slot] * 2 - baseY * 2;
	        }

	        // A sine wobble whose phase is travelled >> angleShift, scaled by speedScale.
	        boxW = speedScale * DragonSword.sine(travelled[slot] >> angleShift) >> 11;
	        coord = stepY - (dirY[slot] * deltaX * boxW >> 4);
	        endY = baseX + (dirX[slot] * deltaX * boxW >> 4);
	        // Saved so the next call can subtract exactly this offset again.
	        arcHeight[slot] = deltaX;
	        arcDepth[slot] = boxW;
	        travelled[slot] += elapsed;
	        // Past the limit the end point is reset to the start. The sweep then has zero length
	        // and the slot stays where it was.
	        if (baseY > travelLimit[slot]) {
	        	state[slot] = 0;
	        	finished[slot] = true;
	        	coord = startX;
	        	endY = startY;
	        }
	    } else {
	        if (kind == 10) {
	        	// The angles come from travelled >> 5. anglePrev steps back by the amount
	        	// advanceAll adds each call.
	        	int angleNow = travelled[slot] >> 5;
	        	int anglePrev = travelled[slot] - elapsed * range[slot] >> 5;
	         
	            // End and start both lie 68 times cosine and sine away from the stored position.
	            coord = posX[slot] + 68 * DragonSword.cosine(angleNow);
	            endY = posY[slot] + 68 * DragonSword.sine(angleNow);
	            startX = posX[slot] + 68 * DragonSword.cosine(anglePrev);
	            startY = posY[slot] + 68 * DragonSword.sine(anglePrev);
	        } else if (kind != 1 && kind != 3 && kind != 2 && kind != 9) {
	            // Progress is mirrored at half of range, so the path goes out and comes back. With
	            // range 1000, travelled 700 folds to 300.
	            baseY = travelled[slot];
	            deltaX = range[slot] >> 1;
	            if (baseY > deltaX) {
	            	baseY = deltaX - (baseY - deltaX);
	            }

	            // Before the last 200 units up to the turn, the fraction grows linearly in 15
	            // bits. After that, a squared term is added. With half 500 and baseY 500, boxW is
	            // 19660 and the squared term is 13107 * 13107 >> 15 = 5242, so the fraction is
	            // 24902.
	            deltaY = deltaX - 200;
	            if (baseY < deltaY) {
	            	boxH = (baseY << 15) / (deltaX - 200 + 200);
	            } else {
	            	boxH = ((baseY - deltaY) << 15) / 200 * (6553600 / (200 + deltaY)) >> 15;
	                boxW = (deltaY << 15) / (deltaY + 200);
	                boxH = boxW + (boxH * boxH >> 15);
	            }

	            // Scales the 15-bit fraction by travelLimit to get a distance along dir from the
	            // origin.
	            boxW = boxH * travelLimit[slot] >> 15;
	            // Tested before travelled grows, so the final call still places the projectile.
	            if (travelled[slot] >= range[slot]) {
	            	state[slot] = 0;
	            	finished[slot] = true;
	            }

	            coord = originX[slot] + dirX[slot] * boxW;
	            endY = originY[slot] + dirY[slot] * boxW;
	            sizeY = 655360;
	            sizeX = 655360;
	            travelled[slot] += elapsed;
	        } else {
	            // Straight movers step dir * elapsed. The bounds test uses the position before
	            // this move.
	            coord = posX[slot] + dirX[slot] * elapsed;
	            endY = posY[slot] + dirY[slot] * elapsed;
	            if (isOutOfBounds(slot)) {
	            	state[slot] = 0;
	            	finished[slot] = true;
	            }

	            if (kind == 3) {
	                sizeY = 1507328;
	                sizeX = 1507328;
	            } else if (kind == 2) {
	                sizeY = 131072;
	                sizeX = 131072;
	            } else if (kind == 9) {
	                sizeX = 1638400;
	                sizeY = 3211264;
	            }
	        }
	    }

	    deltaX = coord - startX;
	    deltaY = endY - startY;
	    // Splits the move into 2^shift equal steps. The bits dropped by >> shift mean the sweep
	    // can end slightly short of the end point.
	    shift = DragonSword.getDistanceZone(deltaX, deltaY);
	    stepX = deltaX >> shift;
	    stepY = deltaY >> shift;
	    baseX = startX;
	    baseY = startY;
	    // The box is three quarters of the size. With size 1507328 it is 1130496. boxX and coord
	    // are its left and top edges.
	    boxW = sizeX - (sizeX >> 2);
	    boxH = sizeY - (sizeY >> 2);
	    int boxX = baseX - (boxW >> 1);
	    coord = baseY - (boxH >> 1);
	    // At most one player hit per call, and none while the player is invulnerable.
	    boolean canHitPlayer = true;
	    Actor player = DragonSword.player;
	    if (player.isInvulnerable()) {
	      canHitPlayer = false;
	    }

	    deltaY = 0;
	    int direction;
	    int steps;
	    // The stun direction follows the dominant axis: 3 for positive x, 0 for negative x. The
	    // other branch uses 2 for positive y and 1 for negative y.
	    if (Math.abs(stepX) > Math.abs(stepY)) {
	        direction = 3;
	        if (stepX < 0) {
	        	direction = 0;
	        }

	        // The box is tested before each advance. The start position is tested, and the final
	        // position is left for the next call's first test.
	        for(steps = 1 << shift; steps >= 1; --steps) {
	            if (kind == 11) {
	                if (canHitPlayer && Actor.overlaps(boxX, coord, boxW, boxH, player)) {
	                	canHitPlayer = false;
	                    boolean hit = player.takeDamage(power[slot]);
	                    DragonSword.lassoX = -1;
	                    DragonSword.lassoY = -1;
	                    DragonSword.lassoTarget = -1;
	                    // kind is 11 inside this branch, so the stun applies whenever the box
	                    // overlaps, whatever takeDamage returned.
	                    if (hit && kind == 0 || kind != 0) {
	                    	player.applyStun(direction);
	                    }
	                }
	            } else {
	                Actor actor;
	                if (kind == 2) {
	                    for(int index = 0; index < DragonSword.monsterCount; ++index) {
	                        actor = DragonSword.monsters[index];
	                        // Monsters in mode 4, at or above the player's height, or with
	                        // fleeTimer from 1 to 1000 are skipped. The first remaining monster
	                        // containing the box corner stops the projectile.
	                        if (actor.mode != 4 && (actor.pixelElevation < player.height) && (actor.fleeTimer <= 0 || actor.fleeTimer > 1000) && actor.containsPoint(boxX, coord)) {
	                        	state[slot] = 0;
	                        	finished[slot] = true;
	                            // A monster with skill bit 0 set takes only 1 damage and is not
	                            // stunned.
	                            if ((actor.skill & 1) == 0) {
	                                actor.takeDamage(power[slot]);
	                                actor.applyStun(direction);
	                            } else {
	                            	actor.takeDamage(1);
	                            }

	                            // Returning skips setPosition, so the slot keeps its position from
	                            // before this call.
	                            return;
	                        }
	                    }
	                } else if (kind == 9) {
	                    // Kind 9 uses full box overlap and knocks back only when damage lands; it
	                    // also returns before setPosition.
	                    for(int index = 0; index < DragonSword.monsterCount; ++index) {
	                        actor = DragonSword.monsters[index];
	                        if (actor.mode != 4 && (actor.pixelElevation < player.height) && (actor.fleeTimer <= 0 || actor.fleeTimer > 1000) && Actor.overlaps(boxX, coord, boxW, boxH, actor)) {
	                        	state[slot] = 0;
	                        	finished[slot] = true;
	                            deltaY = 0;
	                            if (actor.takeDamage(power[slot])) {
	                            	actor.applyStun(direction);
	                            }

	                            return;
	                        }
	                    }
	                } else if (DragonSword.reflectActive > 0 && kind != 10 && kind != 0) {
	                    // While reflect is active, no kind except 0 and 10 can reach the
	                    // player-hit branch below. Kinds 1 and 3 bounce once inside a window of
	                    // 851968 either side of the player's x and 1114112 either side of the body
	                    // y. Other kinds pass with no effect.
	                    if ((kind == 1 || kind == 3) && !bounced[slot] && boxX < player.worldX + 851968 && boxX + boxW >= player.worldX - 851968) {
	                        playerY = Actor.getBodyY(DragonSword.player);
	                        if (coord < playerY + 1114112 && coord + boxH >= playerY - 1114112) {
	                        	bounced[slot] = true;
	                            baseY = boxX + (boxW >> 1);
	                            deltaX = coord + (boxH >> 1);
	                            // Each axis flips only when the projectile is heading toward the
	                            // player's centre on that axis. Both the stored dir and the
	                            // current step flip, so the remaining substeps move back out.
	                            if (baseY < player.worldX && stepX > 0 || baseY >= player.worldX && stepX < 0) {
	                            	dirX[slot] = -dirX[slot];
	                                stepX = -stepX;
	                            }

	                            if (deltaX < playerY && stepY > 0 || deltaX >= playerY && stepY < 0) {
	                            	dirY[slot] = -dirY[slot];
	                                stepY = -stepY;
	                            }

	                            // Each bounce uses up one reflect hit, and reflect ends when none
	                            // are left.
	                            DragonSword.reflectHits--;
	                            if (DragonSword.reflectHits <= 0) {
	                            	DragonSword.reflectActive = 0;
	                            }
	                        }
	                    }
	                } else if (canHitPlayer && (Actor.overlaps(boxX, coord, boxW, boxH, player))) {
	                	canHitPlayer = false;
	                    boolean hit = player.takeDamage(power[slot]);
	                    DragonSword.lassoX = -1;
	                    DragonSword.lassoY = -1;
	                    DragonSword.lassoTarget = -1;
	                    // Here the stun needs a successful takeDamage, unlike kind 11.
	                    if (hit) {
	                    	player.applyStun(direction);
	                    }
	                }
	            }

	            boxX += stepX;
	            coord += stepY;
	        }
	    } else {
	    	// Mirror of the x-dominant sweep for y-dominant moves, with the same hit and bounce
	    	// rules.
	    	direction = 2;
	        if (stepY < 0) {
	        	direction = 1;
	        }

	        for(steps = 1 << shift; steps >= 1; --steps) {
	            if (kind == 11) {
	                if (canHitPlayer && Actor.overlaps(boxX, coord, boxW, boxH, player)) {
	                	canHitPlayer = false;
	                    boolean hit = player.takeDamage(power[slot]);
	                    DragonSword.lassoX = -1;
	                    DragonSword.lassoY = -1;
	                    DragonSword.lassoTarget = -1;
	                    if (hit && kind == 0 || kind != 0) {
	                    	player.applyStun(direction);
	                    }
	                }
	            } else {
	                Actor actor;
	                if (kind == 2) {
	                    for(int index = 0; index < DragonSword.monsterCount; ++index) {
	                        actor = DragonSword.monsters[index];
	                        if (actor.mode != 4 && (actor.pixelElevation < player.height) && (actor.fleeTimer <= 0 || actor.fleeTimer > 1000) && actor.containsPoint(boxX, coord)) {
	                        	state[slot] = 0;
	                        	finished[slot] = true;
	                            if ((actor.skill & 1) == 0) {
	                                actor.takeDamage(power[slot]);
	                                actor.applyStun(direction);
	                            } else {
	                            	actor.takeDamage(1);
	                            }

	                            return;
	                        }
	                    }
	                } else if (kind == 9) {
	                    for(int index = 0; index < DragonSword.monsterCount; ++index) {
	                        actor = DragonSword.monsters[index];
	                        if (actor.mode != 4 && (actor.pixelElevation < player.height) && (actor.fleeTimer <= 0 || actor.fleeTimer > 1000) && Actor.overlaps(boxX, coord, boxW, boxH, actor)) {
	                        	state[slot] = 0;
	                        	finished[slot] = true;
	                            deltaY = 0;
	                            if (actor.takeDamage(power[slot])) {
	                            	actor.applyStun(direction);
	                            }

	                            return;
	                        }
	                    }
	                } else if (DragonSword.reflectActive > 0 && kind != 10 && kind != 0) {
	                    if ((kind == 1 || kind == 3) && !bounced[slot] && boxX < player.worldX + 851968 && boxX + boxW >= player.worldX - 851968) {
	                        playerY = Actor.getBodyY(DragonSword.player);
	                        if (coord < playerY + 1114112 && coord + boxH >= playerY - 1114112) {
	                        	bounced[slot] = true;
	                            baseY = boxX + (boxW >> 1);
	                            deltaX = coord + (boxH >> 1);
	                            if (baseY < player.worldX && stepX > 0 || baseY >= player.worldX && stepX < 0) {
	                            	dirX[slot] = -dirX[slot];
	                                stepX = -stepX;
	                            }

	                            if (deltaX < playerY && stepY > 0 || deltaX >= playerY && stepY < 0) {
	                            	dirY[slot] = -dirY[slot];
	                                stepY = -stepY;
	                            }

	                            DragonSword.reflectHits--;
	                            if (DragonSword.reflectHits <= 0) {
	                            	DragonSword.reflectActive = 0;
	                            }
	                        }
	                    }
	                } else if (canHitPlayer && Actor.overlaps(boxX, coord, boxW, boxH, player)) {
	                    canHitPlayer = false;
	                    boolean hit = player.takeDamage(power[slot]);
	                    DragonSword.lassoX = -1;
	                    DragonSword.lassoY = -1;
	                    DragonSword.lassoTarget = -1;
	                    if (hit) {
	                    	player.applyStun(direction);
	                    }
	                }
	            }

	            boxX += stepX;
	            coord += stepY;
	        }
	    }

	    // Stores the centre of the box after its last step as the new position.
	    setPosition(boxX + (boxW >> 1), coord + (boxH >> 1), slot);
	}

	private static boolean isOutOfBounds(int slot) {
	    int x = posX[slot];
	    int y = posY[slot];
	    // Allows 2228224 past the top and left edges, and two tiles past the bottom and right.
	    // With tileSize 16 and mapCols 20, x may reach 22 * 16 << 16.
	    return x < -2228224 || y < -2228224 || x > DragonSword.mapCols * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 17) || y > DragonSword.mapRows * (DragonSword.tileSize << 16) + (DragonSword.tileSize << 17);
	}

	public static void launch(int targetX, int targetY, int speed, int slot) {
	    // Aims from the whole-unit position, so the fractional part is ignored.
	    int dx = targetX - coarseX[slot];
	    int dy = targetY - coarseY[slot];
	    int dist = DragonSword.octagonalDistance(dx, dy);
	    int kind = type[slot];
	    travelled[slot] = 0;
	    int vx;
	    int vy;
	    if (kind == 11) {
	        originX[slot] = coarseX[slot];
	        originY[slot] = coarseY[slot];
	        travelLimit[slot] = dist;
	        arcHeight[slot] = 0;
	        arcDepth[slot] = 0;
	        // Offsets each slot's wobble phase by 400 per slot index.
	        travelled[slot] = slot * 400;
	        range[slot] = speed;
	        // Velocity is dx * speed * 128 / dist. Here range holds the speed.
	        vx = dx * (range[slot] * 128);
	        vy = dy * (range[slot] * 128);
	    } else if (kind == 0) {
	        // For kind 0, dir becomes (dx << 16) / dist and range becomes the path length. With
	        // speed 10 and dist 50, range is 900. travelLimit holds the distance.
	        vx = dx << 16;
	        vy = dy << 16;
	        originX[slot] = posX[slot];
	        originY[slot] = posY[slot];
	        range[slot] = speed;
	        if (dist != 0) {
	        	range[slot] *= dist;
	        	range[slot] += 400;
	        }

	        travelLimit[slot] = dist;
	    } else {
	        // With speed 4, dx 30 and dist 50, vx is 512 * 30 / 50 = 307.
	        vx = speed << 7;
	        vy = speed << 7;
	        vx *= dx;
	        vy *= dy;
	    }

	    // A zero distance skips the division, which would otherwise throw.
	    if (dist != 0) {
	        vx /= dist;
	        vy /= dist;
	    }

	    bounced[slot] = false;
	    dirX[slot] = vx;
	    dirY[slot] = vy;
	    state[slot] = 1;
	    finished[slot] = false;
	}

	public static void setVelocity(int angle, int speed, int slot) {
	    bounced[slot] = false;
	    travelled[slot] = 0;
	    // Velocity comes from the shared trig tables, times speed, shifted right by 5. travelled
	    // and bounced are reset as in launch.
	    dirX[slot] = cos(angle) * speed >> 5;
	    dirY[slot] = sin(angle) * speed >> 5;
	    state[slot] = 1;
	    finished[slot] = false;
	}

/**
 * Every array below has this many slots, and allocate must keep count below it.
 */
private static final int capacity = 8 * DragonSword.maxMonsters + 2; 
public static int[] posX = null;
public static int[] posY = null;
public static int[] dirX = null;
public static int[] dirY = null;
/**
 * Per kind: the path length for kind 0, the angle rate for kind 10, and the speed for kind 11.
 */
public static int[] range = null;
/**
 * The progress counter, which stepSlot also uses as the angle or wobble phase.
 */
public static int[] travelled = null;
private static int[] originX = null;
private static int[] originY = null;
/**
 * The launch distance, which caps the arc for kind 11 and scales the path for kind 0.
 */
private static int[] travelLimit = null;
private static boolean[] bounced = null;
public static int[] lifeTimer = null;
public static byte[] power = null;
public static short[] coarseX = null;
public static short[] coarseY = null;
/**
 * 0 for idle or stopped, 1 for moving, 2 for done.
 */
public static byte[] state = null;
public static int count = 0;
public static byte[] type = null;
public static boolean[] finished = null;
public static int speedScale = 0;
public static int angleShift = 0;
/**
 * The last sideways offset of a kind 11 projectile, kept so stepSlot can undo it.
 */
private static int[] arcHeight = null;
private static int[] arcDepth = null;

// Allocates one entry per slot in every per-projectile array.
static {
	type = new byte[capacity];
	state = new byte[capacity];
	posX = new int[capacity];
	posY = new int[capacity];
	dirX = new int[capacity];
	dirY = new int[capacity];
	coarseX = new short[capacity];
	coarseY = new short[capacity];
	range = new int[capacity];
	travelled = new int[capacity];
	lifeTimer = new int[capacity];
	originX = new int[capacity];
	originY = new int[capacity];
	travelLimit = new int[capacity];
	bounced = new boolean[capacity];
	power = new byte[capacity];
	finished = new boolean[capacity];
	arcHeight = new int[capacity];
	arcDepth = new int[capacity];
}
}
