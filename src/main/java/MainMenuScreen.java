import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MainMenuScreen implements GameState {
    private static int[] palette = new int[]{-1, -1, 5258276, 6697728, 0, 10190150, 16768256, 15453850, 5136016, 16777215};
    private static int itemCount = 0;
    private static boolean rebuildPending = false;
    private static boolean selectPending = false;
    private static boolean backPending = false;
    private static int scrollDelta = 0;
    private static GameScreen gameScreen = null;
    private static Command[] commands = null;
    private final String[] commandLabels = new String[]{"确定", "返回", "退出", "取消", "选择"};
    private final int[][] commandTable = new int[][]{{0, 4, 2, 7}, {1, 2}, {1, 2}, {4, 4, 1, 2}, new int[0], {0, 4, 1, 2}, new int[0], new int[0]};
    private static final String[] helpText = new String[]{"操作说明", "2,4,6,8 - 移动\\n5 - 使用特技\\n9 - 使用血瓶\\n* - 切换技能\\n1,3 - 购买物品\\n0 - 开/关 状态栏\\n5/8 - 翻页/关闭对话\\n# - 显示当前任务信息"};
    private static final String[] aboutText = new String[]{"关于", "发行：\\n示例发行公司\\n客服电话：\\n000-00000000\\n客服信箱：\\nsupport@publisher.example"};
    private static final String[] noticeText = new String[]{"注意", "新游戏将删除原来的游戏记录！"};
    private final int stateNewJourney = 0;
    private final int stateContinue = 1;
    private final int stateSettings = 3;
    private final int stateHelp = 2;
    private final int stateHighScores = 4;
    private final int stateExit = 6;
    private final int stateAbout = 5;
    private final int stateSoundOn = 7;
    private final int stateSoundOff = 8;
    private static int nextActiveState = 0;
    private final String[] itemLabels = new String[]{"新的旅程", "继续冒险", "帮  助", "设  置", "高 分 榜", "关  于", "退  出", "声音 开", "声音 关"};
    private int[] mainMenuOrder = new int[]{1, 0, 3, 2, 5, 6};
    private int[] soundLabelIndex = new int[]{7, 8};

    public static Image[] coverImages = null;
    public static int[][] coverPositions = null;
    // animState[4], [5] and [9]..[12] hold fixed-point positions with 7 fractional bits
    public static int[] animState = null;

    private static boolean stateChangePending = false;
    private int animFlags;
    private long animStartTime;
    private int frameDelta;
    private int[] visibleMenu;


    public MainMenuScreen(GameScreen screen) {
        animFlags = 0;
        animStartTime = 0L;
        frameDelta = 0;
        visibleMenu = null;
        visibleMenu = null;
        animFlags |= 1;
        animStartTime = 0L;
        frameDelta = 0;
        gameScreen = screen;
        int menuCount = 8;
        screen.setTextColor(palette[0]);
        SettingsStore.menuSelections = new int[menuCount];
        //图片
        coverImages = new Image[6];
        try {
            for (int i = 0; i < 6; ++i) {
                if (coverImages[i] == null) {
                    coverImages[i] = Image.createImage("/cover" + i + ".png");
                }
            }
            int offsetY = 0;

            if (GameMIDlet.screenHeight > 208) {
                offsetY = GameMIDlet.screenHeight - 208 >> 1;
            }

            coverPositions = new int[5][2];
            animState = new int[20];
            coverPositions[0][0] = 0;
            coverPositions[0][1] = GameMIDlet.screenHeight - coverImages[0].getHeight();
            coverPositions[1][0] = GameMIDlet.screenWidth - coverImages[1].getWidth() >> 1;
            coverPositions[1][1] = 4 + offsetY;
            coverPositions[2][0] = GameMIDlet.screenWidth - coverImages[2].getWidth() >> 1;
            coverPositions[2][1] = 40 + offsetY;
            coverPositions[3][0] = GameMIDlet.screenWidth - coverImages[3].getWidth() >> 1;
            coverPositions[3][1] = 75 + offsetY;
            coverPositions[4][0] = GameMIDlet.screenWidth >> 1;
            coverPositions[4][1] = 75 + offsetY;

            this.buildCloudLayout();
        } catch (Exception e) {
            System.out.println("load mainMenuImg error:" + e);
        }

        this.setState(1);

    }

    private void buildCloudLayout() {
        animState[0] = GameMIDlet.screenHeight;
        animState[1] = '\u0000' - coverImages[2].getHeight();
        animState[2] = coverPositions[3][0] - GameMIDlet.screenWidth / 2;
        animState[3] = coverPositions[4][0] + GameMIDlet.screenWidth / 2;
        animState[4] = '\u0000' - coverImages[1].getHeight() << 7;
        animState[5] = GameMIDlet.screenWidth << 7;
        int dx = animState[5] - coverPositions[1][0];
        int dy = animState[4] - coverPositions[1][1];
        int dist = DragonSword.octagonalDistance(dx, dy);
        int scale = 4096;
        try {
            animState[6] = dx * scale / dist;
            animState[7] = dy * scale / dist;

        } catch (Exception exception) {
            System.out.println(exception);
        }
        animState[8] = 3;
        animState[9] = GameMIDlet.screenWidth / 2 - coverImages[4].getWidth() / 6 << 7;
        animState[10] = GameMIDlet.screenHeight << 7;
        animState[11] = GameMIDlet.screenWidth / 2 << 7;
        animState[12] = GameMIDlet.screenHeight << 7;
    }

    public int[] getPalette() {
        return palette;
    }

    public void setState(int state) {
        if (commands != null) {
            for (int i = 0; i < commands.length; ++i) {
                if (commands[i] != null) {
                    gameScreen.removeSoftKey(commands[i]);
                }
            }
        }
        commands = null;
        if (state == 8) {
            if (SettingsStore.getSetting(8) == 1) {
                this.setState(6);
            } else {
                this.setState(5);
            }
        } else {
            switch (state) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                    nextActiveState = 0;
                    rebuildPending = true;
                    break;
                case 5:
                    nextActiveState = 1;
                    break;
            }

            if (SettingsStore.getActiveState() != nextActiveState) {
                stateChangePending = true;
            }
            SettingsStore.menuScreen = state;
        }

    }

    private void buildMenu(int menu) {
        int commandCount = commandTable[menu - 1].length >> 1;
        commands = new Command[commandCount];

        for (int i = 0; i < commandCount; ++i) {
            commands[i] = new Command(commandLabels[commandTable[menu - 1][i * 2 + 0]], commandTable[menu - 1][i * 2 + 1], 1);
        }

        Image image = null;
        String title = null;
        Object tag = null;
        int iconIndex = 0;
        int offset = 0;
        Image itemImage = null;
        Object itemTag = null;
        switch (menu) {
            case 1:
                int listStyle = 1;
                visibleMenu = null;
                if (SettingsStore.getOption(15) == 0) {
                    visibleMenu = mainMenuOrder;
                } else {
                    visibleMenu = new int[mainMenuOrder.length - 1];
                    for (int i = 0; i < visibleMenu.length; ++i) {
                        visibleMenu[i] = mainMenuOrder[i + 1];
                    }
                }
                int visibleCount = visibleMenu.length;
                itemCount = 0;
                int count = visibleCount;

                DialogScreen.showItemList(count, image, title, listStyle, 0, GameMIDlet.screenHeight - 75, -1, 30, false);

                for (int i = 0; i < count; ++i) {
                    String label = itemLabels[visibleMenu[i]];
                    DialogScreen.setItem(itemCount, itemImage, label, 0);
                    ++itemCount;
                }
                break;
            case 2:
                String helpTitle = helpText[0];
                String helpBody = helpText[1];
                DialogScreen.showMessage(image, helpTitle, iconIndex, 0, 0, -1, -1);
                DialogScreen.showPages(helpBody);
                break;
            case 3:
                String aboutTitle = aboutText[0];
                String aboutBody = aboutText[1];
                DialogScreen.showMessage(image, aboutTitle, iconIndex, 0, 0, -1, -1);
                DialogScreen.showPages(aboutBody);
                break;
            case 4:
                int settingsCount = 1;
                String settingsTitle = "游戏设置";
                DialogScreen.showItemList(settingsCount, image, settingsTitle, iconIndex, 0, GameMIDlet.screenHeight / 3, -1, -1, true);
                String soundLabel;
                if (SettingsStore.getSetting(9) == 0) {
                    soundLabel = itemLabels[soundLabelIndex[0]];
                } else {
                    soundLabel = itemLabels[soundLabelIndex[1]];
                }

                itemCount = 0;
                DialogScreen.setItem(itemCount, itemImage, soundLabel, 0);
                ++itemCount;
                break;
            case 6:
                String noticeTitle = noticeText[0];
                String noticeBody = noticeText[1];
                DialogScreen.showMessage(image, noticeTitle, iconIndex, 0, 0, -1, -1);
                DialogScreen.showPages(noticeBody);
        }

        SettingsStore.menuSelection = SettingsStore.menuSelections[SettingsStore.menuScreen - 1];

        for (int i = 0; i < commandCount; ++i) {
            gameScreen.setSoftKey(commands[i], null);
        }

        DialogScreen.scrollPage(0);
    }

    public void onMenuAction(int action) {
        SettingsStore.setActiveState(0);
        switch (action) {
            case 2:
                this.setState(1);
            default:
        }
    }

    public void prepareFrame() {
        if (stateChangePending) {
            DialogScreen.clearScreen();
            SettingsStore.setActiveState(nextActiveState);
            stateChangePending = false;
        }

    }

    public void onEnter() {
        try {
            for (int i = 0; i < 6; ++i) {
                if (coverImages[i] == null) {
                    coverImages[i] = Image.createImage("/cover" + i + ".png");
                }
            }
        } catch (Exception e) {
            System.out.println("load mainMenuImg error:" + e);
        }

    }

    public void update(int frame, int delta) {
        frameDelta = delta;

        if (rebuildPending) {
            this.buildMenu(SettingsStore.menuScreen);
            rebuildPending = false;
            scrollDelta = 0;
            selectPending = false;
        }
        switch (SettingsStore.menuScreen) {
            case 1:
                if (scrollDelta != 0) {
                    if (SettingsStore.menuSelection + scrollDelta >= 0 && SettingsStore.menuSelection + scrollDelta < itemCount) {
                        SettingsStore.menuSelection += scrollDelta;
                        DialogScreen.scrollPage(scrollDelta);
                        SettingsStore.menuSelections[SettingsStore.menuScreen - 1] = SettingsStore.menuSelection;
                    }

                    scrollDelta = 0;
                }

                if (selectPending) {
                    selectPending = false;
                    int selected = visibleMenu[SettingsStore.menuSelection];
                    switch (selected) {
                        case 0:
                            SettingsStore.setSetting(16, 0);
                            int newGameState = 8;
                            SettingsStore.menuSelections[newGameState - 1] = 0;
                            this.setState(newGameState);
                            break;
                        case 1:
                            SettingsStore.setSetting(16, 1);
                            int continueState = 5;
                            SettingsStore.menuSelections[continueState - 1] = 0;
                            this.setState(continueState);
                            break;
                        case 2:
                            int helpState = 2;
                            SettingsStore.menuSelections[helpState - 1] = 0;
                            this.setState(helpState);
                            break;
                        case 3:
                            int settingsState = 4;
                            SettingsStore.menuSelections[settingsState - 1] = 0;
                            this.setState(settingsState);
                            break;
                        case 5:
                            int aboutState = 3;
                            SettingsStore.menuSelections[aboutState - 1] = 0;
                            this.setState(aboutState);
                            break;
                        case 6:
                            nextActiveState = 4;
                            stateChangePending = true;
                    }
                }
                break;
            case 2:
            case 3:
                if (scrollDelta != 0) {
                    DialogScreen.scrollPage(scrollDelta);
                    scrollDelta = 0;
                }

                if (backPending) {
                    backPending = false;
                    this.setState(1);
                }
                break;
            case 4://点击设置后
                if (scrollDelta != 0) {
                    if (SettingsStore.menuSelection + scrollDelta >= 0 && SettingsStore.menuSelection + scrollDelta < itemCount) {
                        SettingsStore.menuSelection += scrollDelta;
                        DialogScreen.scrollPage(scrollDelta);
                        SettingsStore.menuSelections[SettingsStore.menuScreen - 1] = SettingsStore.menuSelection;
                    }

                    scrollDelta = 0;
                }

                if (selectPending) {
                    selectPending = false;
                    int soundSetting = (SettingsStore.getSetting(9) + 1) % 2;

                    try {
                        SettingsStore.setSetting(9, soundSetting);
                    } catch (Exception e) {
                        System.out.println("setting error:" + e);
                    }

                    DialogScreen.setItem(SettingsStore.menuSelection, null, itemLabels[soundLabelIndex[soundSetting]], 0);
                    DialogScreen.scrollPage(0);
                }

                if (backPending) {
                    backPending = false;
                    this.setState(1);
                }
                break;
            case 6:
                if (scrollDelta != 0) {
                    DialogScreen.scrollPage(scrollDelta);
                    scrollDelta = 0;
                }

                if (selectPending) {
                    selectPending = false;
                    int nextState = 5;
                    SettingsStore.menuSelections[nextState - 1] = 0;
                    this.setState(nextState);
                }

                if (backPending) {
                    backPending = false;
                    this.setState(1);
                }
                break;
            case 7:
                if (scrollDelta != 0) {
                    DialogScreen.scrollPage(scrollDelta);
                    scrollDelta = 0;
                }
        }

    }

    public void render(Graphics graphics, boolean repaintAll) {
        if (SettingsStore.menuScreen == 1 && (animFlags & 16) == 0) {
            try {
                this.drawBackground(graphics);
            } catch (Exception e) {
                System.out.println("drawMainmenuScreen error:" + e);
            }
        } else {
            if (SettingsStore.menuScreen == 1) {
                this.drawBackground(graphics);
            }

            DialogScreen.paint(graphics);
        }

    }

    private void drawClouds(Graphics graphics) {
        int speed = 5;
        // 云彩
        animState[9] -= 24 * speed;
        animState[10] -= 48 * speed;
        int x = animState[9] >> 7;
        int y = animState[10] >> 7;
        if (x < '\u0000' - coverImages[4].getWidth() / 3) {
            animState[9] = GameMIDlet.screenWidth / 2 - coverImages[4].getWidth() / 6 << 7;
            animState[10] = GameMIDlet.screenHeight << 7;
        }
        int drawX = x - 4 * y / GameMIDlet.screenHeight * coverImages[4].getWidth() / 3;
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.clipRect(x, y, coverImages[4].getWidth() / 3, coverImages[4].getHeight());
        graphics.drawImage(coverImages[4], drawX, y, Graphics.TOP | Graphics.LEFT);
        animState[11] += 24 * speed;
        animState[12] -= 48 * speed;
        x = animState[11] >> 7;
        y = animState[12] >> 7;
        if (x > GameMIDlet.screenWidth) {
            animState[11] = GameMIDlet.screenWidth / 2 - coverImages[4].getWidth() / 6 << 7;
            animState[12] = GameMIDlet.screenHeight << 7;
        }

        int index = 4 * y / GameMIDlet.screenHeight;
        if (index < 0) {
            index = 0;
        }
        if (index > 2) {
            index = 2;
        }

        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        try {
            graphics.drawRegion(coverImages[4], index * (coverImages[4].getWidth() / 3), 0, coverImages[4].getWidth() / 3, coverImages[4].getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception ex1) {
            System.out.println("cloud.drawRegion error:" + ex1);
        }
    }

    private void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setColor(0x9bc8fa);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        //开场画面
        if ((animFlags & 1) != 0) {
            animState[0] -= frameDelta >> 7;
            if (animState[0] < coverPositions[0][1]) {
                animState[0] = coverPositions[0][1];
                animFlags |= 2;
            }

            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.clipRect(coverPositions[0][0], animState[0], coverImages[0].getWidth() >> 1, coverImages[0].getHeight());
            graphics.drawImage(coverImages[0], coverPositions[0][0], animState[0], Graphics.TOP | Graphics.LEFT);

            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.clipRect(GameMIDlet.screenWidth - (coverImages[0].getWidth() >> 1), animState[0], coverImages[0].getWidth() >> 1, coverImages[0].getHeight());
            graphics.drawImage(coverImages[0], GameMIDlet.screenWidth - coverImages[0].getWidth(), animState[0], Graphics.TOP | Graphics.LEFT);

            try {
                this.drawClouds(graphics);
            } catch (Exception e) {
                System.out.println("drawCloud error:" + e);
            }
        }

        if ((animFlags & 8) != 0) {
            if (System.currentTimeMillis() - animStartTime > 100L) {
                animState[5] -= animState[6];
                animState[4] -= animState[7];
                if (animState[4] > coverPositions[1][1] << 7 && animState[8] > 0) {
                    animState[4] = (coverPositions[1][1] << 7) + 640 * animState[8];
                    animState[7] >>= 1;
                    --animState[8];
                }
                if (animState[8] < 1) {
                    animState[5] = coverPositions[1][0] << 7;
                    animState[4] = coverPositions[1][1] << 7;
                }
                if (animState[5] < coverPositions[1][0] << 7) {
                    animState[5] = coverPositions[1][0] << 7;
                }

                if (animState[4] == coverPositions[1][1] << 7 && animState[5] == coverPositions[1][0] << 7) {
                    animFlags |= 16;
                }

                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.clipRect(animState[5] >> 7, animState[4] >> 7, coverImages[1].getWidth(), coverImages[1].getHeight());
                graphics.drawImage(coverImages[1], animState[5] >> 7, animState[4] >> 7, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            }
        }
        if ((animFlags & 2) != 0) {
            animState[1] += frameDelta >> 7;
            if (animState[1] > coverPositions[2][1]) {
                animState[1] = coverPositions[2][1];
                animFlags |= 4;
            }

            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.clipRect(coverPositions[2][0], animState[1], coverImages[2].getWidth(), coverImages[2].getHeight());
            graphics.drawImage(coverImages[2], coverPositions[2][0], animState[1], Graphics.TOP | Graphics.LEFT);
        }

        if ((animFlags & 4) != 0) {
            animState[2] += frameDelta >> 7;
            animState[3] -= frameDelta >> 7;
            if (animState[2] > coverPositions[3][0]) {
                animState[2] = coverPositions[3][0];
            }

            if (animState[3] < coverPositions[4][0]) {
                animState[3] = coverPositions[4][0];
            }

            if (animState[2] == coverPositions[3][0] && animState[3] == coverPositions[4][0]) {
                animFlags |= 8;
                if (animStartTime == 0L) {
                    animStartTime = System.currentTimeMillis();
                }
            }

            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.clipRect(animState[2], coverPositions[3][1], coverImages[3].getWidth() >> 1, coverImages[3].getHeight());
            graphics.drawImage(coverImages[3], animState[2], coverPositions[3][1], Graphics.TOP | Graphics.LEFT);

            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.clipRect(animState[3], coverPositions[4][1], coverImages[3].getWidth() >> 1, coverImages[3].getHeight());
            graphics.drawImage(coverImages[3], animState[3] - (coverImages[3].getWidth() >> 1), coverPositions[4][1], Graphics.TOP | Graphics.LEFT);
        }

    }

    public void keyPressed(int keyCode, int gameAction) {
        if ((animFlags & 16) == 0) {
            return;
        }
        if (keyCode != Canvas.KEY_NUM2 && gameAction != Canvas.UP) {
            if (keyCode != Canvas.KEY_NUM8 && gameAction != Canvas.DOWN) {
                if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                    selectPending = true;
                }
            } else {
                scrollDelta = 1;
            }
        } else {
            scrollDelta = -1;

        }
    }

    public void keyRepeated(int keyCode, int gameAction) {
    }

    public void keyReleased(int keyCode, int gameAction) {
    }

    public void handleCommand(Command command) {
        switch (command.getCommandType()) {
            case Command.BACK:
            case Command.CANCEL:
                backPending = true;
                break;
            case Command.OK:
                selectPending = true;
                break;
            case Command.EXIT:
                nextActiveState = 4;
                stateChangePending = true;
        }
    }
}
