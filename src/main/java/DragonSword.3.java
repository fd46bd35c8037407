import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DragonSword extends GameMIDlet implements GameState {
	private static int[] flags2 = null;
	private Image[] images = null;
	private Image backgroundImage2 = null;
	private Image barImage = null;
	private Image altImage = null;
	private Image bannerImage = null;
	private Image cursorImage = null;
	private static int gameState = 0;
	private static int frameCounter = 0;
	private static int lastState = 0;
	private int counter = 0;
	private boolean paused2 = false;
	private boolean gameOver = false;
	private int cooldownStep = 0;

	public static int hitPoints = 0;
	public static int dialogTimer = 0;
	public static int delayCounter = 0;
	public static int experience = 0;
	private int actionTimer = 0;
	private int fadeLevel = 0;
	public static int cameraOffset = 0;
	private int messageId = 0;
	private String[] labels = null;

	private int menuIndex = 0;
	public static int itemCount3 = 0;
	private byte[] levelData = null;
	private byte[] flags = null;

	public static int cooldown2 = 0;

	public static int animIndex = 0;
	private int animFrame = 0;
	public int gold = 0;
	public int difficulty = 0;
	private int collectedTotal = 0;

	// Sorted message ids, searched with containsSorted
	private final short[] fireKeys = new short[] { '1', '3', '5', 'C', 'E',
			'G', 'K', 'a', 'e', 'g', 'i', 'k' };
	private final short[] upKeys = new short[] { '6', '7', '=', '>', 'M', 'P',
			'S', 'U', 'X', '[', '^', 'c' };
	private final short[] downKeys = new short[] { 'F', 'H', 'L', 'V', '`',
			'b' };
	private final short[] softKeys = new short[] { 'A', 'd', 'f', 'h', 'j',
			'l' };

	public static MidiMusicPlayer display = null;

	private static int currentScreen = 0;
	private boolean musicOn = false;
	private boolean gameRunning = false;

	private boolean endTriggered = false;

	public static boolean gameOver2 = false;
	private static Image[] dialogBgs = new Image[2];

	private boolean done = false;

	private final int mapWidthTiles;
	private final int originY;
	private int prevHeroX = 0;
	private int prevHeroY = 0;
	private int prevTargetX = 0;
	private int prevTargetY = 0;
	private int heroX = 0;
	private int heroY = 0;
	private int healthX = 0;
	private int healthY = 0;
	private boolean heroAlive = false;
	private boolean hasSelection = false;
	private int introTimer = 0;
	private int extraCount = 0;

	private int animTick = 0;

	private static Image[] hudImages = new Image[10];
	private int itemCount4 = 0;
	private int currentSlot = 0;
	private boolean magicPending = false;

	private boolean focused = false;

	private int dialogPos = 0;
	private boolean dying = false;
	private int levelIndex = 0;

	public static int spriteCount = 0;
	public static int keyState = 0;
	private int playerX = 0;
	private int playerY2 = 0;
	private int accumulator = 0;
	private int blockSize = 0;
	private static final byte[] frameOffsets = new byte[] { 34, 24, 25, 26,
			27, 28, 29, 30, 31, 32, 33 };

	private int mapId = 0;

	private static int levelSlot = 0;
	private int attackType = 0;
	private byte[] slotIndices = new byte[] { 4, 5, 6 };
	private static Image[] effectImages = new Image[2];
	public static int delayTicks = 0;
	private boolean fireEnabled = false;
	private long lastFireTime = 0;
	private int shakeOffset = 0;
	public static int waitTimer = 0;

	private int probeRange = 0;

	private int bobDirection = 0;

	public static int cameraMode = 0;

	public static int[] unlockFlags = null;
	private int fadeAlpha = 0;
	private int direction = 0;
	private static final byte[] levelTable = new byte[] { 3, 0, 19, 19, 18,
			7, 9, 19, 29, 0, 19, 19, 32, 0, 19, 19, 38, 0, 19, 19, 41, 23,
			11, 19, 127, 127, 127, 127 };
	private static int difficultyIndex = 0;
	public static final int[] bossIds = new int[] { 20, 21, 16, 17, 18,
			19, 22, 22 };
	private int dialogState = 0;
	private boolean hasLasso = false;

	private int clickCount = 0;

	public static Actor player = null;
	public static Image backgroundImage = null;
	private boolean exitDone = false;
	private boolean finalBattle = false;

	private boolean cutsceneActive = false;
	public static Actor[] monsters = null;
	private int lastKey3 = 0;

	public static Image effectImage = null;
	public static int effectFrame = -1;

	public static byte[][] eventTable = null;
	private static int hudY = 0;

	private int lastKey2 = 0;

	public static Actor[] sprites2 = null;

	public static int tileSize;
	private static byte mapRows;
	private static Image canvasImage;
	public static byte[] mapTiles;
	public static int mapCols;
	public static int mapHeight;
	private Image backBuffer = null;

	private static int screenWidth2, screenHeight2;
	private static boolean dirty;

	private int cooldown = 0;
	public static byte[] entityData;
	public static byte[] entityVisible;
	public static int currentTile;

	private static short[] counters;
	private static byte[] counterBytes;
	private byte[] cellFlags = null;
	private static final byte[] levelRequirement;

	public void startLevel(int level) {
		levelIndex = level;
		int index = this.findMonsterIndex(level);
		this.playerX = sprites2[index].worldX;
		this.playerY2 = sprites2[index].worldY;
		cooldown2 = 1;
		hasSelection = false;
		introTimer = 0;
		heroX = this.mapWidthTiles;
		heroY = originY - 24;
		healthX = this.mapWidthTiles + 8;
		healthY = screenHeight2 - 24;

		prevHeroX = heroX;
		prevHeroY = heroY;
		prevTargetX = healthX;
		prevTargetY = healthY;

		finalBattle = true;

		animFrame = levelIndex + difficultyIndex;
		animFrame %= 1;
		animFrame += frameOffsets[mapId];

		cutsceneActive = false;

		this.setState(2);
	}

	/**
	 * Returns the first match, or -1 when no sprite has that group id.
	 */
	private int findMonsterIndex(int id) {
		int index = -1;

		for (int i = 0; i < spriteCount; ++i) {
			if (sprites2[i].groupId == id) {
				index = i;
				break;
			}
		}

		return index;
	}

	private void releaseResources2() {
		ImageLoader.release();
		this.disposeSprites(monsters);
		this.disposeSprites(sprites2);
	}

	/**
	 * Nulls each released slot and keeps the array length. gc and yield run before the next images
	 * load.
	 */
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

	/**
	 * Linear search, because bossIds is unsorted and repeats 22.
	 */
	public static boolean isBossStage(int stage) {
		boolean flag2 = false;

		for (int i = 0; i < bossIds.length; ++i) {
			if (stage == bossIds[i]) {
				flag2 = true;
				break;
			}
		}

		return flag2;
	}

	// Loads one step of the game per call, selected by counter
	private void processLoadingState() {
		if (counter == 1) {
			this.releaseResources2();
			ProjectilePool.reset(0);
			DragonSword.dirty = true;
			this.lastKey3 = -1;
			DragonSword.effectFrame = -1;

			// Created once, 6 tiles wide by mapRows tall, and kept across loads.
			if (DragonSword.canvasImage == null) {
				DragonSword.canvasImage = Image.createImage(6
						* DragonSword.tileSize, DragonSword.mapRows
						* DragonSword.tileSize);
			}
		} else if (counter == 2) {
			this.loadSpriteImage(Actor.sizeIndexMap[13]);
		} else if (counter == 3) {
			if (DragonSword.player == null) {
				byte imageIndex = Actor.sizeIndexMap[13];
				DragonSword.backgroundImage = this.images[imageIndex];
				DragonSword.player = new Actor(0, 0, this.images[imageIndex]);
			}
			DragonSword.player.clearKeys();
			this.collectItem();
			this.fadeLevel = 0;
			DragonSword.player.invincibleTimer = -500;
			DragonSword.player.stunTimer = 0;
			DragonSword.player.targetIndex = 127;
			this.cooldown = 0;
			this.probeRange = 0;
			DragonSword.waitTimer = 0;
			this.actionTimer = 8000 * difficulty / 7;
			DragonSword.hitPoints = 0;
			DragonSword.dialogTimer = 0;
			if (DragonSword.isBossStage(DragonSword.animIndex)) {
				this.changeScreen(2000);
				this.cooldown = 2000;
			}
		} else if (counter == 4 && !this.paused2) {
			DragonSword.player.startCooldown();
			this.resetGame();
			this.loadGame();
		} else if (counter == 5 && this.backgroundImage2 == null) {
			this.backgroundImage2 = ImageLoader.load(20);
		} else if (counter == 9) {
			try {
				DragonSword.keyState = 0;
				DragonSword.gameOver2 = false;
				this.gameRunning = true;
				if (DragonSword.cooldown2 == 0) {
					this.loadMap(DragonSword.animIndex);
				} else {
					this.loadMap(this.animFrame);
					this.createMonsters(DragonSword.player.teamId);
					this.enterTransition();

					if (DragonSword.isBossStage(DragonSword.animIndex)) {
						// Clears the tile in the bottom row, middle column. For example, mapCols
						// 20 and mapHeight 15 give 14 * 20 + 10 = 290.
						DragonSword.mapTiles[(DragonSword.mapHeight - 1)
								* DragonSword.mapCols + (DragonSword.mapCols >> 1)] = 0;
					}
					DragonSword.keyState = spriteCount;
				}
			} catch (Exception e) {
				System.out.println("loadingState == 9 error:" + e);
			}
			this.dying = false;
		} else if (counter == 10) {
			if (DragonSword.animIndex < this.cellFlags.length
					&& !isBossStage(DragonSword.animIndex)
					&& DragonSword.levelRequirement[DragonSword.animIndex] > 0) {
				cellFlags[DragonSword.animIndex] = 1;
			}

			this.clearEventTiles();
		} else if (counter == 6) {
			if (barImage == null)
				barImage = ImageLoader.load(24);
			if (altImage == null)
				altImage = ImageLoader.load(25);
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
		} else if (counter == 15) {
			this.renderTiles();
		} else if (counter == 11) {
			this.runCutscene();
		} else if (counter == 12) {
			this.findNearestMonster();
		} else if (counter == 7) {
			if (effectImage == null) {
				effectImage = ImageLoader.load(22);

				// A failed load stops the loop. Images already loaded are kept, and the rest stay
				// null. The loop is not retried while effectImage is set.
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
		} else if (counter == 8) {
			if (cursorImage == null) {
				cursorImage = ImageLoader.load(43);
				if (bannerImage == null)
					bannerImage = ImageLoader.load(44);
			}
		} else if (counter == 13) {
			if (DragonSword.cooldown2 == 0 && cutsceneActive)
				updateRoute();
		} else if (counter == 14) {
			// At tile 49 or higher the save is deleted instead of written.
			if (DragonSword.currentTile >= 49) {
				SettingsStore.setSetting(8, 0);
				deleteSavedGame();
			} else
				saveGame();
		} else if (this.counter == 16) {
			ImageLoader.release();
			if (DragonSword.cooldown2 == 1) {
				this.fadeLevel = 700;
				gameState = 8;
			}
			this.exitDone = false;
			this.paused2 = true;
		}
	}

	private void createMonsters(int team) {
		// Each team's data is laid out as blockSize (read unsigned), count, then count pairs of
		// kind and state.
		int pos = 0;
		this.blockSize = this.spawnData[team][pos++] & 255;
		int remaining = this.spawnData[team][pos++];
		this.accumulator = 0;
		int slot = 0;
		for (; remaining > 0; --remaining) {
			byte kind = this.spawnData[team][pos++];
			byte state = this.spawnData[team][pos++];
			try {
				spawnSprites(slot, team, kind, state);
			} catch (Exception e) {
				System.out.println("createMonsters error:" + e);
			}
			// Advances even when spawning fails, so slots stay aligned with the data order.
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

	private void runStateAction() {
		this.musicOn = true;

		if (DragonSword.frameCounter == 12) {
			if (this.counter == 1) {
				this.extraCount = 0;
				// Four fifths of the screen height. For example, 320 gives 256.
				int boxHeight = (screenHeight2 << 2) / 5;
				DialogScreen.showBox(0, screenHeight2, screenWidth2, 2 * boxHeight, 0, 0,
						-1);
				DialogScreen
						.showPages(ImageLoader.loadText(this.messageId));
				counter = 16;
			}

		} else if (DragonSword.frameCounter != 4 && DragonSword.frameCounter != 6
				&& DragonSword.frameCounter != 7 && DragonSword.frameCounter != 11) {
			if (DragonSword.frameCounter == 9) {
				if (this.counter == 1) {
					this.extraCount = 0;
					int boxHeight = (screenHeight2 << 2) / 5;
					// - binds tighter than >>, so the box is centred vertically: (320 - 256) / 2 =
					// 32.
					DialogScreen.showBox(0, screenHeight2 - boxHeight >> 1, screenWidth2,
							boxHeight, 0, 1, -1);
					DialogScreen.showPages(ImageLoader.loadText(44,
							new String[] { "" + this.collectedTotal }));
					this.direction = 1;
					fadeAlpha = 0;
					this.actionTimer = 0;
					counter = 16;
				}
			} else if (DragonSword.frameCounter == 3) {
				if (counter == 1)
					layoutPanel();
				else if (counter == 2)
					this.updateLayout();

				if (counter == 3)
					this.fillStatsRows();
				else if (counter == 4) {
					this.fillMenuRows();
					for (int i = 0; i < slotIndices.length; i++) {
						if (DragonSword.unlockFlags[slotIndices[i]] != 0) {
							currentSlot = i;
							this.magicPending = true;
							break;
						}
					}
					counter = 16;
				}
			} else if (DragonSword.frameCounter == 5) {
				this.endTriggered = false;
				this.musicOn = false;
				if (counter == 1) {
					this.showStageMessage();
					counter = 16;
				}
			} else {
				try {
					this.processLoadingState();
				} catch (Exception e) {
					System.out.println("initGame error:" + e);
				}
			}
		} else if (this.counter == 1) {
			if (this.containsSorted(this.fireKeys, this.messageId)) {
				DragonSword.effectFrame = 6;
			} else if (this.containsSorted(this.upKeys, this.messageId)) {
				DragonSword.effectFrame = 0;
			} else if (this.containsSorted(this.downKeys, this.messageId)) {
				DragonSword.effectFrame = 4;
			} else if (this.containsSorted(this.softKeys, this.messageId)) {
				DragonSword.effectFrame = 5;
			} else if (this.messageId == 40 || this.messageId == 44)
				effectFrame = -1;

			this.showDialog(ImageLoader.loadText(this.messageId,
					this.labels));
			this.counter = 16;
		}

		System.gc();

		// Lines that set counter to 16 are followed by the increment to 17, so the switch to
		// frameCounter happens on the next call.
		if (this.counter == 17) {
			this.finalBattle = true;
			gameState = DragonSword.frameCounter;
		}

		++this.counter;
	}

	/**
	 * Ignored while already in state 1. frameCounter holds the state to enter after the steps
	 * finish.
	 */
	private void setState(int nextState) {
		if (DragonSword.gameState != 1) {
			lastState = DragonSword.gameState;
			DragonSword.gameState = 1;
			DragonSword.frameCounter = nextState;
			this.counter = 0;
			DialogScreen.lastFlag = 0;
		}

	}

	// Fades towards a light blue while the action timer is past its limit
	private int blendColor(int normalColor, int powerColor) {
		if (actionTimer >= 8000
				&& unlockFlags[slotIndices[attackType]] != 0) {
			int fireColor = actionTimer;
			// The excess over 8000 repeats every 1024 ms. level rises from 8000, capped at 8400,
			// so fade runs 400 down to 0: it starts at light blue (200, 200, 255) and ends at
			// powerColor's channels.
			int level = 8000 + ((actionTimer - 8000) & 1023);
			if (level > 8400) {
				level = 8400;
			}

			int fade = 8400 - level;
			int colorRate = 400 - fade;
			// + binds tighter than <<, so each channel is summed before shifting. colorRate + fade
			// is always 400, so no channel passes 255 or spills into its neighbour. For example,
			// with fade 300 the red channel is red * 100 / 400 + 150.
			return (powerColor >> 16 & 255) * colorRate / 400 + fade * 200
					/ 400 << 16
					| ((powerColor & '\uff00') >> 8) * colorRate / 400 + fade * 200
					/ 400 << 8
					| (powerColor & 255) * colorRate / 400 + fade * 255 / 400;
		} else {
			return normalColor;
		}
	}

	private void drawExpBar(int x, int y, Graphics g) {
		final int win_width = 36;

		x += 2;
		y += 2;

		g.setClip(0, 0, screenWidth2, screenHeight2);
		g.setColor(16531777);

		// Assumes maxHealth > 0. Width scales to 36 px, for example 18 px at 50 of 100.
		g.fillRect(x, y, player.health * win_width
				/ player.maxHealth, 1);
	}

	private void drawManaBar(int x, int y, Graphics g) {
		x += 2;
		y += 2;

		int value = actionTimer;
		// Clamps value to between 8000 * difficulty / 7 and 8000, so the bar is up to 32 px tall
		// and grows up from y + 32. For example, 4000 gives 16 px.
		if (value > 8000) {
			value = 8000;
		} else {
			int minimum = 8000 * difficulty / 7;

			if (value < minimum) {
				value = minimum;
			}
		}

		g.setClip(0, 0, screenWidth2, screenHeight2);
		g.setColor(this.blendColor(-12993537, -14090241));

		int height = value * 32 / 8000;
		g.fillRect(x, y + 32 - height, 2, height);
	}

	private void setScreen(int track) {
		// Restarts playback only when the track changes.
		if (DragonSword.currentScreen != track) {
			display.stop();
			display.play(track, -1);
			DragonSword.currentScreen = track;
		}

	}

	private void updateGame(int elapsed) {
		if (this.direction == 0) {
			this.fadeAlpha -= elapsed;
		} else {
			this.fadeAlpha += elapsed;
		}

		// levelTable holds rows of four bytes, and the first byte of each row is the tile
		// threshold. For example, difficultyIndex 1 reads index 4, which is 18.
		if (DragonSword.currentTile >= DragonSword.levelTable[DragonSword.difficultyIndex << 2]) {
			this.updateStage();
		}

		DragonSword.dialogTimer -= elapsed;
		DragonSword.delayCounter -= elapsed;
		this.probeRange -= elapsed;
		// Flips sign every tick. It stays 0 if it is 0.
		this.bobDirection *= -1;
		this.shakeOffset -= elapsed;
		this.cooldown -= this.cooldownStep;
		if (DragonSword.hitPoints > 0) {
			DragonSword.hitPoints -= elapsed;
			if (DragonSword.hitPoints <= 0) {
				this.endPause();
				DragonSword.hitPoints = -1;
			}
		}

		if (DragonSword.experience > 0) {
			// Entity records are 6 bytes: byte 2 is the item type, and bytes 3 and 4 choose
			// whether and how the stage advances. targetIndex 127 means no target.
			DragonSword.experience -= elapsed;
			if (DragonSword.experience <= 0) {
				if (DragonSword.entityData[player.targetIndex * 6 + 3] == 1) {
					if (DragonSword.entityData[player.targetIndex * 6 + 4] == 1) {
						this.advanceStage(false);
					} else {
						this.advanceStage(true);
					}
				}
				this.setState(4);
				DragonSword.entityVisible[animIndex * 6 + player.targetIndex] = 127;
				player.targetIndex = 127;
			}
		}

		DragonSword.waitTimer -= elapsed;
		for (int i = 0; i < DragonSword.spriteCount; ++i) {
			DragonSword.sprites2[i].hit = false;
		}

		for (int i = 0; i < DragonSword.itemCount3; ++i) {
			DragonSword.monsters[i].hit = false;
		}

		DragonSword.player.tick(elapsed, DragonSword.mapTiles);

		DragonSword.delayTicks -= elapsed;

		if (DragonSword.delayTicks > 0) {
			this.changeScreen(DragonSword.delayTicks);
		}

		// Runs at most once per 150 ms, whatever the frame rate.
		if (this.fireEnabled
				&& System.currentTimeMillis() - this.lastFireTime > 150L) {
			this.lastFireTime = System.currentTimeMillis();

			try {
				this.computeTickTime();
			} catch (Exception e) {
				System.out.println("fireMagic4 error:" + e);
			}
		}

		for (int i = 0; i < DragonSword.spriteCount; ++i) {
			DragonSword.sprites2[i].tick(elapsed, DragonSword.mapTiles);
		}

		for (int i = 0; i < DragonSword.itemCount3; ++i) {
			DragonSword.monsters[i].tick(elapsed, DragonSword.mapTiles);
		}

		if (cooldown2 == 1 || DragonSword.currentTile == 17) {
			try {
				ProjectilePool.advanceAll(elapsed);
			} catch (Exception e) {
				System.out.println("Bullet.engine error:" + e);
			}

			try {
				if (DragonSword.cameraMode >= 0)
					this.updateProjectile(elapsed);
			} catch (Exception e) {
				System.out.println("processHeroLasso error:" + e);
			}
		}

		// Grows by half the elapsed time, for example +25 for 50 ms. It drops back to the
		// difficulty minimum whenever keyState is 0.
		this.actionTimer += elapsed / 2;
		if (keyState == 0)
			this.actionTimer = 8000 * this.difficulty / 7;

		try {
			this.sortSprites();
		} catch (Exception e) {
			System.out.println("sortGameObject error:" + e);
		}

		// Checked in priority order. Each flag is cleared after setState so it is handled once.
		if (player.foundTarget) {
			animIndex = player.dirCode;
			this.menuIndex = 1;
			this.cutsceneActive = true;
			this.setState(2);
			player.foundTarget = false;
		} else if (player.blocked) {
			this.messageId = 40;
			this.labels = null;
			this.setState(4);
			player.blocked = false;
		} else if (player.eventId != -1) {
			this.messageId = player.eventId;
			if (animIndex == 5)
				this.lastKey2 = this.messageId;
			this.labels = null;
			this.setState(4);
			player.eventId = -1;
		} else if (player.targetIndex != 127 && DragonSword.experience <= 0) {
			DragonSword.effectFrame = -1;
			byte itemType = DragonSword.entityData[player.targetIndex * 6 + 2];
			this.labels = null;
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
					this.magicPending = true;
					break;
				case 5:
					this.messageId = 64;
					unlockFlags[5] = 1;
					this.attackType = 1;
					this.currentSlot = 1;
					this.magicPending = true;
					break;
				case 6:
					this.messageId = 87;
					unlockFlags[6] = 1;
					this.attackType = 2;
					this.currentSlot = 2;
					this.magicPending = true;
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
				// Falls through to default. Only reward is set, and that later selects message 39
				// and adds the gold.
				case 12:
					reward = 10;
				default:
					break;
			}

			// Count the item in the first free or matching of the four slots
			if (counterId != -1) {
				for (int slot = 0; slot < 4; ++slot) {
					if (DragonSword.counters[slot] != -1) {
						if (DragonSword.counters[slot] == counterId) {
							DragonSword.counterBytes[slot]++;
							break;
						}
						continue;
					}
					DragonSword.counters[slot] = (short) counterId;
					DragonSword.counterBytes[slot] = 1;
					break;
				}
			}

			if (reward > 0) {
				String[] args = { "" + reward };
				this.messageId = 39;
				this.labels = args;
				this.gold += reward;
			}
			DragonSword.experience = 1000;
			changeScreen(1000);
		} else {
			if (player.targetId != -1) {
				if (cooldown2 == 0) {
					gameState = 8;
				} else if (!player.isAlive()) {
					if (!this.exitDone) {
						// unlockFlags[2] is used as a count, incremented on each pickup. Each
						// death with a count left restores half of maxHealth, for example 50 of
						// 100.
						if (unlockFlags[2] != 0) {
							player.heal(player.maxHealth >> 1);
							unlockFlags[2]--;
							player.cooldown = 0;
						} else {
							if (player.cooldown == 2000) {
								super.soundOptions.play(53, 1);
							}
							if (player.cooldown <= 0) {
								this.finishLevel();
							}
						}
					}
				} else if (DragonSword.keyState == 0 && DragonSword.hitPoints == 0) {
					DragonSword.hitPoints = 2000;
					this.changeScreen(2000);
					super.soundOptions.play(51, 1);
					this.musicOn = false;
				}
			} else {
				if (DragonSword.dirty) {
					if (this.cooldown <= 0) {
						try {
							this.runScript();
						} catch (Exception e) {
							System.out.println("promptDialog() error:" + e);
						}
					}
				}

				// Tiles 15 and 47 both advance the stage, clear the boss flag and send the player
				// to the boss for the current difficulty.
				if (DragonSword.currentTile == 15) {
					this.advanceStage(true);
					this.flags[tileIndex(0, bossIds[difficultyIndex], difficultyIndex)] = 0;
					DragonSword.levelSlot++;
					DragonSword.player.tileType = 0;

					DragonSword.player.foundTarget = true;
					DragonSword.player.dirCode = DragonSword.bossIds[difficultyIndex];
				} else if (DragonSword.currentTile == 17) {
					DragonSword.player.actionTimer = 0;
					if (DragonSword.delayCounter <= 0)
						this.changeScreen(16777215);

					if (!DragonSword.player.isAlive() && DragonSword.player.cooldown <= 0) {
						DragonSword.delayCounter = 0;
						this.advanceWaypoint();
					}
				}

				if (DragonSword.currentTile == 47) {
					this.advanceStage(true);
					this.flags[tileIndex(0, bossIds[DragonSword.difficultyIndex], DragonSword.difficultyIndex)] = 0;
					DragonSword.levelSlot++;

					DragonSword.player.tileType = 0;
					DragonSword.player.foundTarget = true;
					DragonSword.player.dirCode = bossIds[DragonSword.difficultyIndex];
				}

				int found = 0;

				// Find a nearby monster whose event is active for the current tile
				if (this.dialogState == 0) {
					for (int i = 0; i < itemCount3; ++i) {
						// Positions are scaled by 65536 per pixel, so this reach is 1.5 tiles. For
						// example, tileSize 16 gives 1048576 + 524288 = 1572864.
						if (Math.abs(player.worldX - DragonSword.monsters[i].worldX) <= (DragonSword.tileSize << 16)
								+ (DragonSword.tileSize << 15)
								&& Math.abs(player.worldY - DragonSword.monsters[i].worldY) <= (DragonSword.tileSize << 16)
								+ (DragonSword.tileSize << 15)) {
							// Each row holds the monster's current event index at [0], then
							// triples from [1]. Only the first two values of a triple are read
							// here: the event is active for firstTile <= currentTile < lastTile.
							// The first matching monster wins.
							byte eventIndex = DragonSword.eventTable[i][0];
							byte firstTile = DragonSword.eventTable[i][1
									+ eventIndex * 3 + 0];
							byte lastTile = DragonSword.eventTable[i][1
									+ eventIndex * 3 + 1];
							if (DragonSword.currentTile >= firstTile
									&& DragonSword.currentTile < lastTile) {
								this.lastKey3 = i;
								found = 1;
								break;
							}
						}
					}
				}

				if (found == 0) {
					this.lastKey3 = -1;
				}
			}

			try {
				this.checkEdgeExit();
			} catch (Exception e) {
				System.out.println("heroOutOfMap():" + e);
			}
		}
	}

}
