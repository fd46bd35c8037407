import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DragonSword extends GameMIDlet implements GameState {
    private Image[] images = null;
    private Image fogImage = null;
    private Image hudImage3 = null;
    private Image skillIcon = null;
    private Image bannerImage = null;
    private Image hudImage2 = null;
    private static Actor[] actors = null;
    private static int gameState = 0;
    private static int lastState = 0;
    private int effectTimer = 0;
    private boolean paused2 = false;
    private boolean gameOver = false;
    public static int delayCounter = 0;
    public static int experience = 0;
    private int bubbleState = 0;
    private int cooldown = 0;
    public static int animTimer = 0;
    private int messageId = 0;
    private String[] labels = null;
    public static int elapsedTime = 0;
    private int transitionTimer = 0;
    public static int animIndex = 0;
    public int gold = 0;
    private boolean boxOpened = false;
    private boolean screenDone = false;
    private int startX = 0;
    private int startY = 0;
    private int prevTargetX = 0;
    private int prevTargetY = 0;
    private int endX = 0;
    private int endY = 0;
    private int screenX = 0;
    private int screenY = 0;
    private int scrollOffset = 0;
    private boolean viewToggled = false;
    private int viewTimer = 0;
    private int extraCount = 0;
    private int scrollPos = 0;
    private boolean cameraMoving = false;
    private int endingStep = 0;
    private int tabCount = 0;
    private int maxScroll = 0;
    private String[][] pages = (String[][]) null;
    private int currentSlot = 0;
    private boolean canUseSkill = false;
    private boolean focused = false;
    private int selectedPage = 0;
    private int scrollY = 0;
    private boolean atLastPage = false;
    private int selectedIndex2 = 0;
    private int sceneIndex = 0;
    private int activeSlot = 0;
    private byte[] bullets = {4, 5, 6};
    public static int[] unlockFlags = null;
    private boolean skipSplash = false;
    private boolean clicked = false;
    private int pointerAction = 0;
    private boolean active = false;
    private int counter = 0;
    public static Actor hero = null;
    private boolean endingReached = false;
    private int viewLock = 0;
    private static int coinX = 0;
    private static int coinY = 0;
    private int menuMessageId = 0;
    public static int tileSize;
    public static int mapCols;
    private boolean inputLocked = false;
    private static int screenWidth2;
    private static int screenHeight2;
    private int endingTimer = 0;
    public static byte[] entityData;
    public static int entityCount;
    public static byte[] entityVisible;
    public static int currentTile;
    private static final short largeIconSrcX;
    private static final short largeIconLowSrcX;
    private static final short smallIconSrcX;
    private static final short smallIconLowSrcX;
    private static final short pickupFrameB;
    private static final short pickupFrameA;
    private static final short pickupFrameC;
    private static final short levelBadgeSrcX;
    private static final short levelBadgeMidSrcX;
    private static final short levelBadgeEarlySrcX;
    private static final short roundItemFrameA;
    private static final short roundItemFrameB;
    private static final short roundItemFrameC;
    private static final short chestFrameA;
    private static final short chestFrameB;
    private static final short chestFrameC;
    private static final short tallItemFrameA;
    private static final short tallItemFrameB;
    private static final short tallItemFrameC;
    private static final int MAX_COUNT;

    private void drawEntities(int worldX, int worldY, Graphics g, boolean allowHidden) {
        for (int index = 0; index < entityCount; index++) {
            // entityVisible holds one row of 6 flags per animIndex, so entityCount must stay at
            // most 6 or flags spill into the next row. Each entityData record is 6 bytes: column,
            // row, type at offset 2, and offset 5 compared against currentTile.
            if (entityVisible[animIndex * 6 + index] == 1 && entityData[index * 6 + 5] <= currentTile &&
                    (allowHidden || index == hero.targetIndex)) {
                char entityType = (char) entityData[index * 6 + 2];
                boolean largeItem = true;
                int W = 22;
                int H = 22;
                if (entityType >= 7 && entityType <= 12) {
                    W = 17;
                    H = 17;
                    largeItem = false;
                }
                // Centres the sprite in its tile. With tileSize 32 and W 22, the offset is 5.
                int X = entityData[index * 6 + 0] * tileSize - worldX + ((tileSize - W) >> 1);
                int Y = entityData[index * 6 + 1] * tileSize - worldY + ((tileSize - H) >> 1);

                if (index == hero.targetIndex) {
                    X = hero.tileX - worldX - (W >> 1);
                    // A carried item sits above the hero and drops by up to half its height as
                    // experience falls. With H 22: experience 0 gives 11, experience 1000 gives 0.
                    int baseSquish = (1000 - experience) * H / 2000;
                    Y = hero.tileY - worldY - (H >> 1) - hero.height - baseSquish;
                } else {
                    int wave = animTimer + index * 1234;
                    // 229376 is 7 × 32768. With sine scaled to ±32768, as the >> 15 uses elsewhere
                    // imply, the bob is at most tileSize / 7. The index * 1234 phase keeps items
                    // from bobbing in step.
                    Y += (tileSize * sine(wave >> 3)) / 229376;
                }

                if (isOnScreen(X, Y, W, H)) {
                    // horizontal offset of the entity's frame in its sheet
                    int f = entityType;
                    // Types 0–6 step by the 22-pixel width and types 7–12 by 17, so type 9 reads
                    // from 34. Other types keep their own value as the offset.
                    switch (entityType) {
                        case 0:
                            f = 0;
                            break;
                        case 1:
                            f = 22;
                            break;
                        case 2:
                            f = 44;
                            break;
                        case 3:
                            f = 66;
                            break;
                        case 4:
                            f = 88;
                            break;
                        case 5:
                            f = 110;
                            break;
                        case 6:
                            f = 132;
                            break;
                        case 7:
                            f = 0;
                            break;
                        case 8:
                            f = 17;
                            break;
                        case 9:
                            f = 34;
                            break;
                        case 10:
                            f = 51;
                            break;
                        case 11:
                            f = 68;
                            break;
                        case 12:
                            f = 85;
                            break;
                        default:
                            break;
                    }

                    setClipRect(g, X, Y, W, H);
                    int drawX = X - f;
                    Image img = null;
                    // Types of 13 and above are large items, so they end up on hudImage3 as well.
                    if (entityData[index * 6 + 2] >= 7) {
                        img = skillIcon;
                    }
                    if (largeItem) {
                        img = hudImage3;
                    }
                    // Anchor 20 is TOP | LEFT. Drawing the whole sheet shifted left by the frame
                    // offset, clipped to W × H, shows a single frame.
                    g.drawImage(img, drawX, Y, 20);
                }
            }
        }
    }

    private void drawMapItem(int index, int worldX, int worldY, Graphics g) {
        if (ProjectilePool.state[index] == (byte) 2) {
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
            if (status == (byte) 1) {
                w = 9;
                h = 9;
                frameX = pickupFrameA;
                // The 4-step cycle shows frame A twice (A, B, A, C), so the pickup swings back and
                // forth.
                int frameIndex = (animTimer >> 6) & 3;
                if (frameIndex == 1) {
                    frameX = pickupFrameB;
                } else if (frameIndex == 2) {
                    frameX = pickupFrameA;
                } else if (frameIndex == 3) {
                    frameX = pickupFrameC;
                }
            }
        } else if (type == (byte) 3) {
            if (status != (byte) 1) return;
            w = 17;
            h = 25;
            frameX = tallItemFrameA;
            // Math.abs keeps the index in 0..2 when animTimer is negative.
            int frameIndex = Math.abs(animTimer / 83) % 3;
            if (frameIndex == 1) frameX = tallItemFrameB;
            else if (frameIndex == 2) frameX = tallItemFrameC;
        } else if (type == (byte) 1 || type == (byte) 10) {
            if (status != (byte) 1) return;
            w = 23;
            h = 23;
            frameX = roundItemFrameA;
            int frameIndex = Math.abs(animTimer >> 6) % 3;
            if (frameIndex == 1) frameX = roundItemFrameB;
            else if (frameIndex == 2) frameX = roundItemFrameC;
        } else if (type == (byte) 2) {
            return;
        } else if (type == (byte) 9) {
            if (status == (byte) 1) {
                drawSkillEffect(index, x, y, g);
            }
            return;
        } else if (type == 11) {
            if (status != (byte) 1) {
                return;
            }
            w = 30;
            h = 43;
            frameX = chestFrameA;
            int frameIndex = Math.abs(animTimer / 100) % 3;
            if (frameIndex == 1) {
                frameX = chestFrameB;
            } else if (frameIndex == 2) {
                frameX = chestFrameC;
            }
        }

        // Map items are centred on their coarse position.
        int drawX = x - (w >> 1);
        int drawY = y - (h >> 1);

        if (isOnScreen(drawX, drawY, w, h)) {
            setClipRect(g, drawX, drawY, w, h);
            g.drawImage(hudImage2, drawX - frameX, drawY, 20);
        }
    }

    private void drawCoinIcon(int worldX, int worldY, Graphics g) {
        int x = coinX - 7 - worldX;
        int y = coinY - worldY;
        y += (18 * sine(animTimer >> 3)) / 229376;
        if (isOnScreen(x, y, 12, 18)) {
            setClipRect(g, x, y, 12, 18);
            g.drawImage(hudImage2, x - 498, y, 20);
        }
    }

    private void drawActor(Actor actor, int worldX, int worldY, Graphics g) {

        if (actor.isAlive() && actor.elevationTile > 0) {
            drawShadow(actor, worldX, worldY, g);
        }

        byte actorSizeIndex = 0;
        if (actor.category == 0) {
            actorSizeIndex = 12;
        } else if (actor.category == 1) {
            actorSizeIndex = Actor.indexMap[actor.kind];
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

        // Any exception here, such as a frame outside the row, skips only the body. The icons, bar
        // and damage number below still draw.
        try {
            if (facingRightActor) {
                // A mirrored frame is looked up from the far end of the row. With frameDelays[row]
                // = 8, frame 2 takes the position of frame 5.
                x = actor.frameX(actorSizeIndex, Actor.frameDelays[actorSizeIndex] - frame - 1) - worldX;
            } else {
                x = actor.frameX(actorSizeIndex, frame) - worldX;
            }
            y = actor.getDrawY() - worldY;
            // Frame width is the gap between neighbouring cumulative offsets. With offsets 0, 20,
            // 45, frame 1 is 25 wide. frame + 1 must be a valid index.
            int w = Actor.cumulativeOffsets[actorSizeIndex][frame + 1] - Actor.cumulativeOffsets[actorSizeIndex][frame];
            int h = actor.height;

            // Dead actors are drawn only in category 0.
            if ((actor.isAlive()
                    || actor.category == 0)
                    && isOnScreen(x, y, w, h)) {
                if (actor.alertTimer > 0) {
                    drawPapyru(worldX, worldY, actor.guardX, actor.guardY, actor.alertTimer, g, false);
                }

                int m = 0;
                short k = Actor.cumulativeOffsets[actorSizeIndex][frame];
                setClipRect(g, x, y, w, h);
                if (facingRightActor) {
                    // transform 2: mirrored horizontally
                    g.drawRegion(actor.image, k, m, w, h, 2, x, y, 20);
                } else {
                    g.drawImage(actor.image, x - k, y, 20);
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
            drawChargeRing(actor, worldX, worldY, g);
        }

        int r = actor.invincibleTimer;
        if (r > -500) {

            // Example: r = 0 gives elapsed 500 and a lift of (250 × 10) >> 9 = 4, so the number
            // sits 19 pixels up. r = -499 puts it 29 up.
            int elapsed = r + 500;
            int total = 750;

            if (actor.category == 1
                    && actor.isAlive()) {
                // The bar is 17 pixels at full health and turns green above 11. For example, 30 of
                // 40 gives 12. maxHealth must not be zero.
                int w = (17 * actor.health) / (actor.maxHealth);
                int barY = y - 17;
                int barX = actor.tileX - worldX - 8;
                // Earlier clipping narrowed the clip, so it is widened to the full screen before
                // the bar.
                g.setClip(0, 0, screenWidth2, screenHeight2);
                // setColor(int) uses only the low 24 bits, so the alpha byte has no effect.
                int cc = 0xffff0000;
                if (w > 11) {
                    cc = 0xff00ff00;
                }
                g.setColor(cc);
                g.fillRect(barX, barY, w, 2);
            }
            drawNumber(actor.tileX - worldX - 4, y - (15 + (((total - elapsed) * 10) >> 9)), actor.lastDamage, g, true);

            if (r > 0 && actor.lastDamage < 0 && actor.isAlive()) {
                drawTargetRing(actor, worldX, worldY, r, g);
            }
        }
    }

    private void drawTargetRing(Actor actor, int worldX, int worldY, int effectTimer, Graphics g) {
        int x = actor.tileX - worldX;
        int y = actor.getDrawY() + (actor.height >> 1) - worldY;
        x -= 16;
        y -= 16;

        if (isOnScreen(x, y, 33, 33)) {
            short levelBadgeX = levelBadgeSrcX;
            int totalEffectTimer = 83;

            if (effectTimer < totalEffectTimer) {
                // Below 83 ticks the early badge shows, below 166 the mid one, otherwise the
                // default. The parameter hides the effectTimer field.
                levelBadgeX = levelBadgeEarlySrcX;
            } else if (effectTimer < totalEffectTimer * 2) {
                levelBadgeX = levelBadgeMidSrcX;
            }

            setClipRect(g, x, y, 33, 33);
            g.drawImage(hudImage2,
                    x - levelBadgeX,
                    y, 20);
        }
    }

    private void drawChargeRing(Actor actor, int worldX, int worldY, Graphics g) {
        g.setClip(0, 0, screenWidth2, screenHeight2);
        int ccharge = actor.idleTime;
        int w = bannerImage.getWidth() / 4;
        int h = bannerImage.getHeight();

        int x = actor.tileX - worldX;
        int y = actor.getDrawY() + (actor.height >> 1) - worldY + actor.elevationTile;

        if (ccharge < 100) {
            int growth = w / 6;
            // The disc grows from 4w/3 to 4w/3 + w/6 as charge goes from 0 to 99. With w 30 that
            // is 40 to 45. Its grey darkens from 255 to 192.
            int currentSize = (w << 2) / 3 + ccharge * growth / 100;
            int shade = 255 - (ccharge << 6) / 100;
            g.setColor(shade | (shade << 16 | shade << 8));
            g.fillArc(x - (currentSize >> 1), y - (currentSize >> 1), currentSize, currentSize, 0, 360);

            int r = (currentSize << 2) / 3;
            int shift = 0;
            // With shift 0, spoke i turns at i times the base speed, starting i × 128 apart.
            for (int i = 1; i <= 4; i++) {
                int angle = i * 128 + animTimer * (i << shift);
                int px = x + (cosine(angle) * r >> 15);
                int py = y + (sine(angle) * r >> 15);
                g.drawLine(x, y, px, py);
            }
        }

        int chargeX = x - (w >> 1);
        int chargeY = y - (h >> 1);
        if (isOnScreen(chargeX, chargeY, w, h)) {
            setClipRect(g, chargeX, chargeY, w, h);
            g.drawImage(bannerImage,
                    chargeX - ccharge * 4 / 500 * w,
                    chargeY, 20);
        }
    }

    private void drawFloatingIcon(Actor actor, int worldX, int worldY, Graphics g) {
        int x = actor.tileX - worldX;
        int y = actor.tileY - worldY - actor.height - 8;
        // t changes every 256 ticks. Adding groupId lets each group flip between the frames at
        // source 480 and 489 on its own.
        int t = (animTimer >> 8) + actor.groupId;
        int noiseX = x + (cosine(t * 1233) * 4 >> 15);
        int noiseY = y + (sine(t * 1293) * 4 >> 15);

        // A small circle of about 4 by 5 pixels on top of a slower jitter of up to 4 pixels.
        int xx = noiseX + (cosine(animTimer >> 3) * 9 >> 15 >> 1);
        int yy = noiseY + (sine(animTimer >> 3) * 10 >> 15 >> 1);

        if (isOnScreen(xx, yy, 9, 10)) {
            setClipRect(g, xx, yy, 9, 10);
            int posX = xx - 480;
            if ((t & 1) == 0) {
                posX -= 9;
            }
            g.drawImage(hudImage2,
                    posX, yy, 20);
        }
    }

    private void drawStatusIcon(Actor actor, int worldX, int worldY, Graphics g) {
        if (actor.ref > 0
                && actor.category == 1) {

            int x = actor.tileX - worldX;
            int y = actor.tileY - worldY;
            short iconX;
            int iconW;
            int iconH;

            if (actor.inSight) {
                iconW = 22;
                iconH = 24;
                iconX = largeIconSrcX;
                // A ref below 100 picks the low variant of the icon.
                if (actor.ref < 100) {
                    iconW = 22;
                    iconX = largeIconLowSrcX;
                }
            } else {
                iconW = 27;
                iconH = 27;
                iconX = smallIconSrcX;
                if (actor.ref < 100) {
                    iconW = 27;
                    iconX = smallIconLowSrcX;
                }
            }

            y -= iconH;
            x -= iconW >> 1;

            if (isOnScreen(x, y, iconW, iconH)) {
                setClipRect(g, x, y, iconW, iconH);
                if (actor.facingRight) {
                    g.drawImage(hudImage2, x - iconX, y, 20);
                } else {
                    drawImageRightAligned(hudImage2, iconX, iconW, x, y, g);
                }
            }
        }
    }

    private void drawShadow(Actor actor, int worldX, int worldY, Graphics g) {
        int w = fogImage.getWidth();
        int h = fogImage.getHeight();
        // The shadow is centred on the actor's tile position, not on its draw Y.
        int x = actor.tileX - (w >> 1) - worldX;
        int y = actor.tileY - (h >> 1) - worldY;

        if (isOnScreen(x, y, w, h)) {
            setClipRect(g, x, y, w, h);
            g.drawImage(fogImage, x, y, 20);
        }
    }

    private void toggleView() {
        cooldown = 300;
        viewToggled = true;
        if (viewTimer < 3000) {
            // The loop takes at most bullets.length steps. If no slot is unlocked, three steps of
            // a three-slot ring land back on the starting slot. bullets values index unlockFlags,
            // so unlockFlags needs at least 7 entries.
            int i = bullets.length;
            // advance to the next slot whose item is available
            do {
                activeSlot = (activeSlot + 1) % bullets.length;
            } while (--i > 0
                    && unlockFlags[bullets[activeSlot]] == 0);

            int a = startX;
            int b = startY;

            // Swaps the (startX, startY) and (prevTargetX, prevTargetY) pairs.
            startX = prevTargetX;
            startY = prevTargetY;

            prevTargetX = a;
            prevTargetY = b;
        }
    }

    /**
     * Moves both view positions halfway toward their targets.
     *
     * @return true when every coordinate is already within one pixel of its target
     */
    private boolean easeView() {

        if ((Math.abs(prevTargetX - screenX) < 2) &&
                (Math.abs(prevTargetY - screenY) < 2) &&
                (Math.abs(startX - endX) < 2) &&
                (Math.abs(startY - endY) < 2)) {
            return true;
        }
        // The halving floors, so a gap of 1 can never close. That is why the check above stops at
        // a gap under 2. With 10 toward 20 the steps are 15, 17, 18, 19.
        prevTargetX = (prevTargetX + screenX) >> 1;
        prevTargetY = (prevTargetY + screenY) >> 1;
        startX = (startX + endX) >> 1;
        startY = (startY + endY) >> 1;
        return false;
    }// end-of-easeView


    /**
     * Moves the vertical view positions toward their targets by at most the given step.
     *
     * @param step largest move in pixels
     * @return true while either position still differed from its target
     */
    private boolean moveViewToward(int step) {
        if ((prevTargetY != screenY) || (startY != endY)) {
            // Far gaps move by a fixed step, near gaps by halving. With step 8, a gap of 20
            // becomes 12.
            if (Math.abs(prevTargetY - screenY) > step) {
                prevTargetY += (prevTargetY >= screenY) ? (-step) : step;
            } else {
                prevTargetY = (prevTargetY + screenY) >> 1;
            }
            if (Math.abs(startY - endY) > step) {
                startY += (startY >= endY) ? (-step) : step;
            } else {
                startY = (startY + endY) >> 1;
            }
            return true;
        }
        return false;
    } // end-of-moveViewToward

    private void advanceScreen() {
        if (lastState == 6) {
            messageId = 56;
            labels = null;
            setState(6);
        } else if (lastState == 7) {
            // At unlockFlags[0] == 3 there is nothing left to buy, so play resumes without the
            // offer. Level 2 quotes 500 instead of 150.
            if (unlockFlags[0] == 3) {
                gameState = 2;
            } else {
                messageId = 57;
                int spellCost = 150;
                if (unlockFlags[0] == 2) {
                    spellCost = 500;
                }
                labels = new String[]{
                        "" + spellCost,
                };

                setState(7);
            }
        } else {
            // Assigned directly, without going through setState.
            gameState = lastState;
        }
    } // advanceScreen()


    public void keyPressed(int keyCode, int gameAction) {
        skipSplash = true;
        int action = mapKey(keyCode, gameAction);
        if (gameState != 1 && active &&
                action != -1) {
            // Keeps the counter from staying negative after it wraps past the int maximum.
            if (counter < 0) {
                counter = 0;
            }
            counter++;
            // Only one action is stored until handleAction sets active again. Keys are ignored in
            // state 1 and when mapKey returns -1.
            active = false;
            pointerAction = action;
            clicked = true;
            hero.clearKeys();
        }
    } // keyPressed

    public void handleAction() {

        int action = pointerAction;

        if (gameState == 12) {

            if (action == 2
                    || action == 4
            ) {
                // Confirming on any tile but 49 restarts. On tile 49 it leads to the ending
                // dialogue.
                if (currentTile != 49) {
                    resetState();
                    clicked = false;
                    active = true;
                    return;
                }
                endingReached = true;
                setState(9);
            }
            clicked = false;
            active = true;
            return;
        }
        hero.clearKeys();

        if (gameState != 1) {

            if (action == 8 && viewLock == -1) {
                toggleView();
            } else if (gameState == 9) {
                if (bubbleState == 1) {
                    // extraCount counts pages scrolled forward, so scrolling back stops at the
                    // first page.
                    if (action == 0 && extraCount > 0) {
                        Dialog.scrollPage(-1);
                        screenDone = true;
                        extraCount--;
                    } else if (Dialog.isAtLastPage() == false
                            && (action == 2
                            || action == 4)) {
                        Dialog.scrollPage(1);
                        screenDone = true;
                        extraCount++;
                    }
                }

            } else if (gameState == 2) {

                // Input waits for delayCounter and inputLocked. The menu opens only when
                // elapsedTime is 0.
                if (delayCounter <= 0 && !inputLocked) {
                    if (action == 5) {
                        if (elapsedTime == 0 && gameState != 4) {
                            messageId = menuMessageId;
                            setState(4);
                        }
                    } else if (action == 7) {
                        setState(3);
                    } else if (hero.isAlive()) {

                        if (action < 9) {
                            hero.pressDirection(action);
                        }

                        // Heals to full using one unlockFlags[2] charge, and only when health is
                        // below max.
                        if (action == 11
                                && unlockFlags[2] != 0
                                && hero.maxHealth != hero.health) {
                            hero.heal(hero.maxHealth - hero.health);
                            unlockFlags[2]--;
                        }

                        if (action == 4) {
                            updateAction();
                        }
                    }
                }
            } else if (gameState == 6) {

                if (action == 0 && extraCount > 0) {
                    Dialog.scrollPage(-1);
                    screenDone = true;
                    --extraCount;
                } else if (action == 2
                        || action == 4) {

                    if (Dialog.isAtLastPage() == true) {
                        lastState = 2;
                        advanceScreen();
                    } else {
                        Dialog.scrollPage(1);
                        ++extraCount;
                        screenDone = true;
                    }
                } else if (action == 6) {
                    int healingCost = 50;
                    labels = null;
                    // A purchase needs 50 gold, and unlockFlags[2] is capped at 5.
                    if (gold < healingCost
                            || unlockFlags[2] >= 5) {

                        messageId = 41;
                        setState(4);
                        // Set after setState(4), so this value is the one in place when the
                        // message closes.
                        lastState = 2;
                    } else {
                        gold -= 50;
                        unlockFlags[2]++;
                        messageId = 43;
                        setState(4);
                    }
                }
            } else if (gameState == 7) {
                if (action == 0 && extraCount > 0) {
                    Dialog.scrollPage(-1);
                    screenDone = true;
                    --extraCount;
                } else if (action == 2
                        || action == 4) {
                    if (Dialog.isAtLastPage() == true) {
                        lastState = 2;
                        advanceScreen();
                    } else {
                        Dialog.scrollPage(1);
                        ++extraCount;
                        screenDone = true;
                    }
                } else if (action == 6) {
                    int cost = 100;
                    labels = null;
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
                // State 4 also closes on action 5. State 5 closes only by confirming on its last
                // page.
                if ((action == 5
                        && gameState == 4)
                        || (Dialog.isAtLastPage() == true && (action == 2
                        || action == 4))) {
                    if (gameState == 4) {
                        advanceScreen();
                        // Closing a message on tile 49 goes on to the state 12 prompt.
                        if (currentTile == 49) {
                            messageId = 109;
                            labels = null;
                            setState(12);
                            gameOver = false;
                        }
                    } else {
                        // The first confirm only moves endingStep from 0 to 1. Later confirms
                        // advance scenes.
                        if (endingStep == 0) {
                            endingStep = 1;
                        } else if (hasNextScene()) {
                            nextScene();
                        }

                        if (!hasNextScene() && endingStep == 1) {
                            finishScenes();
                        } else if (endingStep == 4) {
                            paused2 = false;
                            resetState();
                        } else {
                            setState(5);
                        }
                    }

                } else if (action == 0 && extraCount > 0) {

                    Dialog.scrollPage(-1);
                    screenDone = true;
                    --extraCount;
                } else if (action == 2
                        || action == 4) {

                    Dialog.scrollPage(1);
                    screenDone = true;
                    ++extraCount;
                }
            } else if (gameState == 3) {

                if (action == 4) {
                    // Focus toggles only on an unlocked slot. While focused, the slot keys below
                    // are ignored.
                    if (isSlotUnlocked(selectedIndex2)) {
                        focused = !focused;
                    }

                } else if (action == 6) {
                    selectedIndex2--;
                    if (selectedIndex2 < 0) {
                        // Tab selection wraps at both ends of tabCount.
                        selectedIndex2 = tabCount - 1;
                    }

                    extraCount = 0;

                } else if (action == 9) {
                    selectedIndex2++;
                    if (selectedIndex2 > (tabCount - 1)) {
                        selectedIndex2 = 0;
                    }

                    extraCount = 0;

                } else if (action == 7) {
                    clearRows();
                    advanceScreen();
                } else if (action == 0) {
                    if (selectedIndex2 == 0) {
                        if (extraCount > 0) {
                            --extraCount;
                        }
                    } else if (selectedIndex2 == 2) {
                        if (focused == true) {
                            selectedPage--;
                            selectedPage = Math.max(0, selectedPage);
                            if (pages != null) {
                                atLastPage = (selectedPage == (pages.length - 1));
                            }
                        }
                    }

                    screenDone = true;
                } else if (action == 2) {
                    if (selectedIndex2 == 0) {
                        // Tab 0 scrolls forward only while scrollPos is below maxScroll.
                        if (scrollPos < maxScroll) {
                            extraCount++;
                        }
                    } else if (selectedIndex2 == 2) {
                        if (focused == true) {
                            selectedPage++;
                            if (pages != null) {
                                // The page is clamped to the last page and atLastPage is kept in
                                // step.
                                selectedPage = Math.min(pages.length - 1, selectedPage);
                                atLastPage = (selectedPage == (pages.length - 1));
                            }
                        }
                    }

                    screenDone = true;
                }
                if (focused == false) {

                    if (action == 3) {

                        // A currentSlot of -1 means no slot, so cycling is skipped.
                        if (currentSlot != -1) {

                            int slot = currentSlot;
                            int i = bullets.length;

                            // step back to the previous slot whose item is available
                            do {

                                slot--;
                                // Adding the length before the modulo keeps the index
                                // non-negative. The loop stops after at most bullets.length steps.
                                slot += bullets.length;
                                slot %= bullets.length;

                            } while (--i >= 1
                                    && unlockFlags[bullets[slot]] == 0);
                            currentSlot = slot;

                            canUseSkill = true;
                        }
                    } else if (action == 1) {
                        if (currentSlot != -1) {

                            int slot = currentSlot;
                            int i = bullets.length;
                            do {
                                slot++;
                                slot %= bullets.length;
                            } while (--i >= 1
                                    && unlockFlags[bullets[slot]] == 0);
                            currentSlot = slot;
                            canUseSkill = true;
                        }
                    }
                }

            }
        }
        // Re-enables keyPressed for the next action. Every path that reaches here, or returns
        // early in state 12, must do this.
        clicked = false;
        active = true;
    }


}
