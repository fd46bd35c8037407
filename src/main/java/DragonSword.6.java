import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DragonSword extends GameMIDlet implements GameState {

	private static int[] stageTable = null;

	private Image[] images = null;

	private Image backImage = null;

	private Image altImage = null;

	private Image barImage = null;

	private Command backCommand2 = null;

	private static Actor[] sprites = null;

	private static int activeSpriteCount = 0;

	private static int gameState = 0;

	private static int frameCounter = 0;

	private static int lastState = 0;

	private int counter = 0;

	private boolean paused2 = false;

	public static int experience = 0;

	private int actionTimer = 0;

	private int flashTimer = 0;

	private int fadeLevel = 0;

	public static int cameraOffset = 0;

	private byte[] flags = null;

	public static int cooldown2 = 0;

	public int gold = 0;

	private final short[] keyCodes = {49, 51, 53, 67, 69, 71, 75, 97, 101, 103, 105, 107};

	public static MidiMusicPlayer musicPlayer = null;

	private boolean musicOn = false;

	private boolean endTriggered = false;

	public static boolean gameOver = false;

	private static Image[] dialogBgs = new Image[2];

	private int panelWidth = 0;

	private int panelHeight = 0;

	private int panelX = 0;

	private int menuTop = 0;

	private boolean done = false;

	private final int hudX;

	private final int hudY;

	private int nextIconX = 0;

	private int nextIconY = 0;

	private int slotIconX = 0;

	private int slotIconY = 0;

	private boolean paused = false;

	private boolean heroAlive = false;

	private int endingStep = 0;

	private static Image[] hudImages = new Image[10];

	private int columnSpacing = 0;

	public static int skillCooldown = 0;

	private int attackType = 0;

	private byte[] slotIndices = {4, 5, 6};

	private static Image[] effectImages = new Image[2];

	public static int delayTicks = 0;

	private boolean fireEnabled = false;

	private int spawned = 0;

	public static int spawnTotal = 0;

	private int shakeOffset = 0;

	private int destroyX = 0;

	private int destroyY = 0;

	private int probeRange = 0;

	private int bobDirection = 0;

	public static int cameraMode = 0;

	/** 解锁的技能 */
	public static int[] unlockFlags = null;

	private int fadeAlpha = 0;

	private int dialogState = 0;

	public static Actor player = null;

	private boolean finalBattle = false;

	public static Image effectImage = null;

	public static int effectFrame = -1;

	private static int nearestIndex = 0;

	public static int gridSize;

	public static int mapWidthTiles;

	public static int mapHeightTiles;

	private Image backBuffer = null;

	private int[] pixelBuffer = null;

	private boolean inDialog = false;

	private static int screenWidth2;

	private static int screenHeight2;

	private void drawHud2(Graphics g) {
		g.setClip(0, 0, screenWidth2, screenHeight2);
		int hudX = this.hudX;
		g.clipRect(hudX, hudY, 32, 32);
		g.drawImage(hudImages[3], hudX, hudY, Graphics.TOP | Graphics.LEFT);
		if (flashTimer > 0) {
			g.setColor(alternateColor(shadeColor(-7904196), shadeColor(-13472609)));
		} else {
			g.setColor(alternateColor(0, -13472609));
		}
		g.setClip(0, 0, screenWidth2, screenHeight2);
		g.fillArc(hudX + 2, hudY + 8, 21, 21, 0, 360);
		int faceX = hudX + 3;
		int faceY = hudY + 9;
		g.setClip(faceX, faceY, 18, 19);
		// The face strip has frames 18 px wide: offset 0 is the first frame, -18 the second and
		// -36 the third. The invincibleTimer test is checked before the skill-ready test.
		if (player.invincibleTimer > -500) {
			g.drawImage(hudImages[6], faceX - 36, faceY, Graphics.TOP | Graphics.LEFT);
		} else if (actionTimer >= 8000 && unlockFlags[slotIndices[attackType]] != 0) {
			g.drawImage(hudImages[6], faceX, faceY, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(hudImages[6], faceX - 18, faceY, Graphics.TOP | Graphics.LEFT);
		}

		int gaugeX = this.hudX + 24;
		int gaugeY = hudY + 14;
		g.setClip(0, 0, screenWidth2, screenHeight2);
		g.clipRect(gaugeX, gaugeY, hudImages[0].getWidth(), hudImages[0].getHeight());
		g.drawImage(hudImages[0], gaugeX, gaugeY, Graphics.TOP | Graphics.LEFT);
		drawHpGauge(gaugeX, gaugeY, g);

		int weaponX = this.hudX - 4;
		int weaponY = hudY + 2;
		g.setClip(0, 0, screenWidth2, screenHeight2);
		g.clipRect(weaponX, weaponY, hudImages[8].getWidth(), hudImages[8].getHeight());
		g.drawImage(hudImages[8], weaponX, weaponY, Graphics.TOP | Graphics.LEFT);
		if (skillCooldown > 0 && unlockFlags[slotIndices[attackType]] != 0) {
			drawCooldown(weaponX, weaponY, g);
		}

		g.setClip(nextIconX, nextIconY, 17, 20);
		g.drawImage(hudImages[4], nextIconX, nextIconY, Graphics.TOP | Graphics.LEFT);
		int slotW = hudImages[5].getWidth() / 3;
		int slotH = hudImages[5].getHeight() / 2;
		g.setClip(nextIconX + 3, nextIconY + 3, slotW, slotH);
		// The flag index wraps on slotIndices.length, but the sprite column wraps on 3. The two
		// agree only while slotIndices has 3 entries. Unlocked slots use the top row; locked ones
		// shift up by slotH to show the bottom row.
		if (unlockFlags[slotIndices[(attackType + 1) % slotIndices.length]] != 0) {
			g.drawImage(hudImages[5], nextIconX + 3 - (attackType + 1) % 3 * slotW, nextIconY + 2,
					Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(hudImages[5], nextIconX + 3 - (attackType + 1) % 3 * slotW, nextIconY + 2 - slotH,
					Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(slotIconX, slotIconY, 17, 20);
		g.drawImage(hudImages[4], slotIconX, slotIconY, Graphics.TOP | Graphics.LEFT);
		g.setClip(slotIconX + 3, slotIconY + 3, slotW, slotH);
		// (attackType + 3) % 3 is the current slot itself.
		if (unlockFlags[slotIndices[(attackType + slotIndices.length) % slotIndices.length]] != 0) {
			g.drawImage(hudImages[5], slotIconX + 3 - (attackType + 3) % 3 * slotW, slotIconY + 3,
					Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(hudImages[5], slotIconX + 3 - (attackType + 3) % 3 * slotW, slotIconY + 3 - slotH,
					Graphics.TOP | Graphics.LEFT);
		}

		// hp / max hp
		int hpX = hudX + 32 + 1;
		int slashX = hpX + 9;
		// Each number is shifted right by its digit count so the slash and max HP do not overlap
		// it.
		if (player.hp >= 100) {
			hpX += 8;
			slashX += 20;
		} else if (player.hp >= 10) {
			hpX += 4;
			slashX += 9;
		}
		drawNumber(hpX, hudY, player.hp, g, false);
		drawGlyph(slashX, hudY, 12, g);
		int maxHpX = slashX + 6 + 1;
		if (player.maxHp >= 100) {
			maxHpX += 8;
		} else if (player.maxHp >= 10) {
			maxHpX += 4;
		}
		drawNumber(maxHpX, hudY, player.maxHp, g, false);

		// gold, drawn digit by digit
		int iconW = 15;
		int iconH = 16;
		int top = this.hudY;
		int goldIconX = screenWidth2 - 33 - 27 + 13 - iconW;
		g.setClip(goldIconX, top, iconW, iconH);
		g.drawImage(hudImages[4], goldIconX - 17, top, Graphics.TOP | Graphics.LEFT);
		int digitY = top + (iconH - 10);
		int gold = this.gold;
		int digitX = goldIconX + iconW + 3;
		int divisor = 1;
		// Picks the leading place value, up to the thousands. For example, 305 draws 3, 0 and 5 at
		// 9 px steps. From 10000 upward, the first value passed is gold / 1000 whole.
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
		// With cooldown2 at 0 the fade runs toward 700 and then starts the level at
		// player.targetId. Otherwise it runs toward 0 and returns to state 2. fadeLevel is clamped
		// to 0..700, so both ends are reachable.
		if (cooldown2 == 0) {
			if (fadeLVL == 700) {
				startLevel(player.targetId);
			}
		} else {
			if (fadeLVL == 0) {
				gameState = 2;
			}
		}
	}

	public void render(Graphics g, boolean sur) {
		Graphics offScreen=backBuffer.getGraphics();
		if(paused2)
		{
			if(done)
			{
				Settings.soundEnabled = true;
			}

			if(gameState==9 && actionTimer==1)
			{
				if(done)
				{

				    offScreen.setClip(0, 0, screenWidth2, screenHeight2);
					offScreen.setColor(80);
					offScreen.fillRect(0, 0, screenWidth2, screenHeight2);
					Dialog.paint(offScreen);

					if(Dialog.isAtLastPage())
	      			{
						int _y = Dialog.lastHeight + Dialog.lastY - 13;
	      				offScreen.setColor(80);
	      				offScreen.fillRect(0,_y, screenWidth2, screenHeight2-_y);
	      			}
					done=false;
					finalBattle=false;
				}
			}
			else
			{
				if(gameState==2 || finalBattle)
				{
					try
					{drawWorld(offScreen);}
					catch(Exception e){	System.out.println("drawGame error:"+e);		}

					if(dialogState>=1)	//待战斗动画完毕，再调回显示
					{
						if(fadeAlpha >=2048 && dialogState==2)
						{
							dialogState=3;
						}
						else
						{
							if(fadeAlpha <=0 &&  dialogState==5)
							{
								dialogState=6;
							}
						}

						if(dialogState==3 || dialogState==4 )
						{
							offScreen.setColor(80);
							offScreen.setClip(0, 0, screenWidth2, screenHeight2);
							offScreen.fillRect(0,0,screenWidth2, screenHeight2);
						}
					}
				}
			}
			// The dialog state steps from 2 to 3 once fadeAlpha reaches 2048, and from 5 to 6 once
			// it falls to 0. The tint uses the same value divided by 8.
			int alpha=fadeAlpha>>3;
			if(fadeAlpha>0)
			{
				tintScreen(alpha,80,offScreen);
			}
			else
			{
				inDialog=false;
			}

			if(gameState==3)
			{
				drawWorld(offScreen);
				drawTiledBackground(panelX, menuTop, panelWidth,
						panelHeight, dialogBgs[0], offScreen, true);
				drawHud(offScreen);
			}

			if(done && (gameState==4 || gameState==5 || gameState==6 ||
					gameState==7 || gameState==11)
			)
			{
				int w=effectImage.getWidth()/7;
				int h=effectImage.getHeight();
				// effectImage is a strip of 7 equal frames. Frame 6 is drawn at the panel's left
				// and frames 0 to 5 at its right. Shifting x by effectFrame * w inside the clip
				// selects the frame.
				if(effectFrame!=-1 && effectFrame==6)
				{

				    offScreen.setClip(0, 0, screenWidth2, screenHeight2);
				    offScreen.clipRect(panelX+10,menuTop-40,w,h);

				    offScreen.drawImage(effectImage,panelX+10-effectFrame*w,menuTop-40,Graphics.TOP|Graphics.LEFT);

				}
				else
				{
					if(effectFrame!=-1 && effectFrame <6)
					{

					    offScreen.setClip(0, 0, screenWidth2, screenHeight2);
					    offScreen.clipRect(panelX+panelWidth-50,menuTop-40,w,h);

					    offScreen.drawImage(effectImage,panelX+panelWidth-50-effectFrame*w,menuTop-40,Graphics.TOP|Graphics.LEFT);
					}
				}

				drawTiledBackground(panelX, menuTop, panelWidth,
						panelHeight, dialogBgs[0], offScreen, false);
				Dialog.paint(offScreen);
				if (gameState == 5 && endingStep == 1 && !endTriggered)
				{
					super.soundPlayer.play(50, 1);
					musicOn = false;
					endTriggered = true;
				}
				else
				{
					// gameOver makes the music stop and the sound play only once. endTriggered
					// does the same for the state 5 sound.
					if (gameState == 4 && !gameOver)
					{
						gameOver = true;
						musicPlayer.stop();
						super.soundPlayer.play(49, 1);
						musicOn = false;
					}
				}
			}
			if (gameState == 10) {
				drawWorld(offScreen);

				drawCinematicBars(offScreen);
			}
			if ((gameState != 1 || finalBattle)
					&& gameState != 9 && gameState!=12) {
				drawHud2(offScreen);
			}
			if (gameState == 8) {
				drawFadeOut(offScreen);
			}
			// finalBattle only holds for the frame that set it.
			finalBattle = false;
		}
		if (gameState == 1) {
			drawProgressBar(offScreen);
		}
		else
		{
			if (gameState == 12) {
				if (done) {
					Settings.soundEnabled = true;
				}

				// done makes this screen repaint once, then it is cleared. The back buffer keeps
				// the image for the following frames.
				if (done) {
					offScreen.setClip(0, 0, screenWidth2, screenHeight2);
					offScreen.setColor(10209530);
					offScreen.fillRect(0, 0, screenWidth2, screenHeight2);
					{
						offScreen.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
						{
							// The left half of the cover image is drawn at its stored position.
							// The right half is drawn flush with the screen's right edge.
							offScreen.clipRect(Menu.coverPositions[0][0],
									Menu.coverPositions[0][1],
									Menu.coverImages[0].getWidth() >> 1,
									Menu.coverImages[0].getHeight());
							offScreen
									.drawImage(Menu.coverImages[0],
											Menu.coverPositions[0][0],
											Menu.coverPositions[0][1],
											Graphics.LEFT | Graphics.TOP);
						}
					}
					offScreen.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
					{
						offScreen.clipRect(GameMIDlet.screenWidth
								- (Menu.coverImages[0].getWidth() >> 1),
								Menu.coverPositions[0][1],
								Menu.coverImages[0].getWidth() >> 1,
								Menu.coverImages[0].getHeight());
						offScreen.drawImage(Menu.coverImages[0], GameMIDlet.screenWidth
								- Menu.coverImages[0].getWidth(),
								Menu.coverPositions[0][1],
								Graphics.LEFT | Graphics.TOP);
					}
					offScreen.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
					offScreen.drawImage(Menu.coverImages[1],
							GameMIDlet.screenWidth >> 1,
									GameMIDlet.screenHeight >> 1,
											Graphics.HCENTER|Graphics.VCENTER);

					Dialog.drawPageText(offScreen);

					if (Dialog.isAtLastPage()) {
						int _y = Dialog.lastHeight + Dialog.lastY - 13;
						offScreen.setColor(80);
						offScreen.fillRect(0, _y, screenWidth2, screenHeight2 - _y);
					}
					done = false;
					finalBattle = false;
				}
			}
		}
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		// Everything is composed in backBuffer and copied to the screen in one step.
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Blends every pixel toward col by alpha out of 256, and sets inDialog so the caller knows a
	 * tint was applied this frame. Callers pass fadeAlpha >> 3, so a fadeAlpha of 2048 gives 256,
	 * which is clamped to 255.
	 */
	private void tintScreen(int alpha, int col, Graphics offScreen) {
		if (alpha > 0) {
			inDialog = true;
			if (alpha > 255)
				alpha = 255;
			offScreen.setClip(0, 0, screenWidth2, screenHeight2);
			// pixelBuffer must hold at least screenWidth2 * screenHeight2 ints.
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
				// Addition binds tighter than |, so each channel is its scaled pixel part plus its
				// scaled colour part. Together these stay below 256, so nothing carries into the
				// next channel. For example, alpha 128 and col 80 give a blue part of 80 * 128 >>
				// 8 = 40, and a blue value of 200 becomes (200 * 127 >> 8) + 40 = 139. The source
				// alpha byte is dropped, and drawRGB is called with processAlpha false, so the
				// result is opaque.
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
		// counter counts up to 17. For a width of 240, BAR_W is 60 and a full bar is 58 px wide.
		// When counter is 0 the width is -2, and fillRect draws nothing.
		g.fillRect(BAR_X + 1, BAR_Y + 1, (BAR_W * counter) / 17 - 2, BAR_H - 2);
	}

	private void drawWorld(Graphics g) {
		// If the map is smaller than the screen, the view shrinks to the map and is centred by
		// offsX and offsY.
		final int viewW = screenWidth2 >= mapWidthTiles * gridSize ? mapWidthTiles
				* gridSize
				: screenWidth2;
		final int viewH = screenHeight2 >= mapHeightTiles * gridSize ? mapHeightTiles
				* gridSize
				: screenHeight2;

		final int offsX = (screenWidth2 - viewW) >>  1;
		final int offsY = (screenHeight2 - viewH) >> 1;

		int camX = player.tileX - (viewW >> 1);
		// The shift applies to viewH + player.height, so the view centres on the middle of the
		// player's height. The camera is then clamped so it never shows past the map edges.
		int camY = player.tileY - (viewH + player.height >> 1);
		if (camX < 0) {
			camX = 0;
		} else if (camX + viewW > mapWidthTiles * gridSize) {
			camX = mapWidthTiles * gridSize - viewW;
		}
		if (camY < 0) {
			camY = 0;
		} else if (camY + viewH > mapHeightTiles * gridSize) {
			camY = mapHeightTiles * gridSize - viewH;
		}
		int mapOffsX = camX - offsX;
		int mapOffsY = camY - offsY;

		g.setClip(0, 0, screenWidth2, screenHeight2);
		// Shakes move the map and the entity offsets together. Entities drawn later are painted
		// over earlier ones.
		if (probeRange > 0) {
			drawScrolledMap(g, offsX + (bobDirection * (probeRange >> 5)),
					offsY + (bobDirection * (probeRange >> 5)), viewW, viewH,
					mapOffsX, mapOffsY);
			mapOffsX += bobDirection * (probeRange >> 5);
			mapOffsY += bobDirection * (probeRange >> 5);
		} else if (shakeOffset > 0) {
			drawScrolledMap(g, offsX, offsY + (bobDirection *
					(shakeOffset >> 4)),
					viewW, viewH, mapOffsX, mapOffsY);
			mapOffsY += bobDirection * (shakeOffset >> 5);
		} else {
			drawScrolledMap(g, offsX, offsY, viewW, viewH, mapOffsX, mapOffsY);
		}

		drawEntities(mapOffsX, mapOffsY, g, true);

		if (cameraMode >= 0) {
			drawAimLine(mapOffsX, mapOffsY, g);
		}

		for (int i = 0; i < activeSpriteCount; i++) {
			if (sprites[i].mode != 0x4 && sprites[i].ready) {
				// Each actor is caught on its own, so one failing actor does not stop the others
				// being drawn.
				try {
					drawActor(sprites[i], mapOffsX, mapOffsY, g);
				} catch (Exception e) {
					System.out.println("drawGameRole error:" + e);
				}
			}
		}

		for (int i = Projectiles.count - 1; i >= 0; i--) {
			drawMapItem(i, mapOffsX, mapOffsY, g);
		}

		if (experience > 0) {
			drawEntities(mapOffsX, mapOffsY, g, false);
		}

		try {
			if (probeRange > 0) {
				drawRingEffect(mapOffsX, mapOffsY,destroyX,destroyY,probeRange,g,true);
			}
		} catch (Exception e) {
			System.out.println("drawFaintDstroy error:" + e);
		}

		if(nearestIndex != -1)
			drawCoinIcon(mapOffsX, mapOffsY, g);
	}

	private Actor getRole(int rId) {
		Actor aa = null;
		switch (rId) {
		// Ids 0, 3, 4 and 5 all resolve to the player. Any other id returns null.
		case 0:
		case 3:
		case 4:
		case 5:
			aa = player;
			break;
		}
		return aa;
	}

	public void onRoleAction(Actor role) {
		lastState = gameState;
		gameState = 2;
		// frameCounter becomes 2, the new state.
		frameCounter = gameState;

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

	private void initSlots() {
		for (int i = 0; i < 2; i++) {
			int slotId = player.slots[i];
			Projectiles.finish(slotId);
			Projectiles.finished[slotId] = true;
		}
		fireEnabled = true;
		spawned = 0;
	}

	private void computeTickTime() {
		int slotId = -1;
		if (spawned < spawnTotal)
		for (int i = 0; i < 2; i++) {
			slotId = player.slots[i];
			if (Projectiles.finished[slotId]) {
				break;
			}
		}

		if (slotId != -1) {
			int tY = Actor.getFootY(player) + (player.height << 15);
			Projectiles.setTarget(player.worldX, tY, slotId);
			Projectiles.power[slotId] = (byte)player.attack;
			int angle = 0;
			// Facing 0, 1 and 2 map to 180, 270 and 90 degrees. Any other facing fires at 0
			// degrees.
			if (player.facing == 0) {	// 左
				angle = 180;
			} else if (player.facing == 1) { // 上
				angle = 270;
			} else if (player.facing == 2) { // 下
				angle = 90;
			}
			Projectiles.setVelocity(angle, 36, slotId);
			spawned++;
			// After spawnTotal shots the count resets and firing stops until fireEnabled is set
			// again.
			if (spawned == spawnTotal) {
				spawned = 0;
				fireEnabled = false;
			}
		}
	}


	private void allocateSlots() {
		if (player.slots == null)
			player.slots = new int[2];
		spawnTotal = 0;
		for (int i = 0; i < 2; i++) {

				// spawnTotal ends at 2, one slot per loop pass.
				player.slots[spawnTotal++] = Projectiles.allocate(9);
		}

		spawned = 0;
	}

	private void drawSkillEffect(int type, int x, int y, Graphics g) {
		int w = effectImages[1].getWidth() / 3;
		int h = effectImages[1].getHeight();
		// The frame advances every 64 units of cameraOffset and cycles through 3 frames.
		int quad = Math.abs(cameraOffset >> 6) % 3;
		if (type == 0) {
			int daoDir = quad;

			// The sprite is anchored at its bottom centre on (x, y).
			x = x - (w >> 1);
			y = y - h;
			if(isOnScreen(x,y,w,h))
			{
				setClipRect(g, x, y, w, h);
				daoDir = (daoDir + type) % 3;
				if (daoDir == 0) {
					// The shake starts whenever frame 0 is shown.
					shakeOffset = 80;	//震动效果
				}
				g.drawImage(effectImages[1],
					x - daoDir * w,y,Graphics.LEFT|Graphics.TOP);
			}
		} else {
			int dir2 = quad;
			w=30; h=24;
			x = x - (w >> 1);
			y = y - (h-5);
			if(isOnScreen(x,y,w, h))
			{
					setClipRect(g, x, y, w, h);
					dir2 = (dir2 + type) % 3;
					// These 30 x 24 frames start at x = 207 within effectImages[0].
					g.drawImage(effectImages[0], x - (207 + (dir2 * w)),			y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	private void drawCinematicBars(Graphics g) {
		g.setClip(0, 0, screenWidth2, screenHeight2);
		g.setColor(0x00000000);
		// The band is 50 px tall and centred vertically.
		g.fillRect(0, screenHeight2 / 2 - 25, screenWidth2, 50);
		 Dialog.drawText(g, false,false);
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
			// innR2 is used as a diameter, and it shrinks as faintTime grows toward max. For
			// example, faintTime 150 with size 80 gives rings of 40, 30 and 22 px, drawn 12 px
			// above the point. Without charm, the size is 62 and time runs four times slower.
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
}
