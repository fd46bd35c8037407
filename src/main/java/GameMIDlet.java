/*
 * Runs the game: the constructor builds the canvas, music player and main menu and loads settings
 * and images, and startApp starts a thread that loops over run(). Each pass takes a smoothed frame
 * time, picks the active GameState from SettingsStore.getActiveState(), calls prepareFrame and
 * update on it, then repaints synchronously. While running is true, selectState yields null and
 * the loop steps the startup stages in runStage instead (-1 setup, 1 item list, 2 sound question,
 * 3 splash). Key and command callbacks arrive on the event thread and go to the current state, or
 * are queued in pendingCommand for runStage. Drawing happens only inside repaintNow.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet: runs the game loop on its own thread, times the frames and
 * drives the startup stages (item selection, sound question) before the game.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable, CommandListener, GameState {

    /**
     * Set once in the constructor from the canvas size and read by GameScreen for soft key layout
     * and by the startup dialogs.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    /**
     * Set to the most recently constructed MIDlet at the start of its constructor.
     */
    private static GameMIDlet instance = null;

    public static GameMIDlet getInstance() {
        return instance;
    }

    /**
     * Sum of raw, uncapped frame durations in ms since the last resetTiming; passed to update as
     * its second argument.
     */
    private int elapsedTime;
    /**
     * Time of the previous averageFrameTime call; resumeFromBreak sets it to now so the hidden
     * interval is not counted.
     */
    private long lastTickTime;
    /**
     * Ring buffer of the last eight capped frame durations, its write index (0..7) and the running
     * sum of its entries.
     */
    private int frameIndex;
    private int[] frameTimes;
    private int frameTimeSum;
    /**
     * Null during the startup stages; otherwise the state that receives update, render and input.
     */
    private GameState currentState;
    protected GameScreen screen;
    protected MidiMusicPlayer midiPlayer;
    protected MainMenuScreen mainMenu;
    /**
     * Volatile because destroyApp sets it on another thread while the loop thread polls it.
     */
    private volatile boolean exitRequested;
    private boolean wasStarted;
    private boolean destroyCalled;
    private boolean stopped;
    /**
     * Makes shutdownGame run once, whether it is reached from run or from destroyApp.
     */
    private boolean cleanedUp;
    private boolean fullRedraw;
    /**
     * True only inside repaintNow; paintGame draws nothing when it is false.
     */
    private boolean repainting;
    /**
     * True from the first startApp until the splash stage ends; while true, selectState returns
     * null and runStage drives each frame.
     */
    private boolean running;
    public int stage;
    /**
     * Written by the event thread from soft keys or FIRE, consumed and cleared by runStage on the
     * loop thread; only the latest command is kept.
     */
    private Command pendingCommand;
    private boolean soundQuestionShown;
    private Command okCommand;
    private Command backCommand;
    /**
     * Index into languageLabels; held within 0..languageCount-1 by handleStageKey.
     */
    private int selectedLanguage;
    private int languageCount;
    public String[] languageLabels;
    private boolean languagesListed;
    private Thread gameThread;

    public GameMIDlet() {
        elapsedTime = -1;
        lastTickTime = -1L;
        frameIndex = -1;
        frameTimes = null;
        frameTimeSum = -1;
        currentState = null;
        screen = null;
        midiPlayer = null;
        mainMenu = null;
        exitRequested = false;
        wasStarted = false;
        destroyCalled = false;
        stopped = false;
        cleanedUp = false;
        fullRedraw = false;
        repainting = false;
        running = false;
        stage = -1;
        pendingCommand = null;
        soundQuestionShown = false;
        okCommand = null;
        backCommand = null;
        selectedLanguage = 0;
        languageCount = 0;
        languageLabels = null;
        languagesListed = false;
        gameThread = null;

        // Published before anything else, so getInstance works for code the constructor calls.
        instance = this;
        try {
            // The buffer must exist before resetTiming fills it.
            frameTimes = new int[8];
            resetTiming();
            screen = new GameScreen();
            screenWidth = screen.getWidth();
            screenHeight = screen.getHeight();
            midiPlayer = new MidiMusicPlayer();
            try {
                SettingsStore.setOption(10, 1);
            } catch (Exception e) {
                System.out.println("GameMIDlet DataStore.setMenuRecordsBuffer(10, 1) error:" + e);
            }
            mainMenu = new MainMenuScreen(screen);
            SettingsStore.loadSettings();
            ImageLoader.load();
            // When only one language name is available, option 12 is set.
            if (ImageLoader.getLanguageNames().length == 1) {
                try {
                    SettingsStore.setOption(12, 1);
                } catch (Exception e) {
                    System.out.println("GameMIDlet DataStore.setMenuRecordsBuffer(12, 1) error:" + e);
                }
            }
            DialogScreen.setColors(mainMenu.getPalette());
        } catch (Throwable t) {
            System.out.println("GameMIDlet error:" + t);
        }
    }

    /**
     * Guarded by cleanedUp, so subclass cleanup and image release happen only once.
     */
    private void shutdownGame() {
        if (!cleanedUp) {
            releaseResources();
            ImageLoader.release();
            cleanedUp = true;
        }
    }

    protected void startApp() {
        try {
            // A repeat call, after pauseApp, only advances the clock: the paused interval is added
            // to elapsedTime and enters the ring buffer as one sample capped at 500 ms.
            if (wasStarted) {
                averageFrameTime();
            } else {
                running = true;
                SettingsStore.setOption(11, 1);
                screen.setGame(this);
                // setActive(true) sets ignoreNextShow, so the showNotify caused by making the
                // canvas current does not call resumeFromBreak.
                screen.setActive(true);
                if (gameThread == null) {
                    gameThread = new Thread(this);
                    gameThread.start();
                }
                wasStarted = true;
            }
        } catch (Throwable t) {
            System.out.println("startApp error:" + t);
        }
    }

    protected void pauseApp() {
        try {
            pauseGame();
        } catch (Throwable t) {
            System.out.println("pauseApp error:" + t);
        }
    }

    /**
     * Called from showNotify after the canvas was hidden. A new thread starts only if gameThread
     * is null, which only happens after destroyApp. The dialog call is skipped when stage is -1,
     * which holds before setup and again after the splash ends.
     */
    protected void resumeFromBreak() {
        try {
            SettingsStore.redrawDialog = true;
            lastTickTime = System.currentTimeMillis();
            stopped = false;
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
            if (stage != -1) {
                DialogScreen.scrollPage(0);
            }
        } catch (Throwable t) {
            System.out.println("returnFromMIDletBreak error:" + t);
        }
    }

    /**
     * Sets both flags before joining, so the loop exits; destroyCalled keeps run from calling
     * shutdownGame and notifyDestroyed itself. The join makes resources be released only after the
     * loop has stopped touching them.
     */
    protected void destroyApp(boolean unconditional) {
        try {
            destroyCalled = true;
            exitRequested = true;
            midiPlayer.stop();
            if (gameThread != null) {
                try {
                    // Wakes the loop if it waits in serviceRepaints for the thread that runs this.
                    gameThread.interrupt();
                    gameThread.join();
                    gameThread = null;
                } catch (InterruptedException e) {
                    System.out.println("destroyApp join error:" + e);
                }
            }
            shutdownGame();
        } catch (Throwable t) {
            System.out.println("destroyApp error:" + t);
        }
    }

    public void run() {
        try {
            while (!exitRequested && !stopped) {
                // Computed before the state is chosen, so a frame that switches states still uses
                // the pre-switch dt.
                int dt = averageFrameTime();
                currentState = selectState();
                if (currentState != null) {
                    // prepareFrame may change the active state, so the state is selected again
                    // right after it.
                    currentState.prepareFrame();
                    GameState nextState = selectState();
                    if (currentState != nextState) {
                        if (nextState != null) {
                            // On a switch the entering state gets onEnter and the clock restarts,
                            // so its first update sees elapsedTime 0 and the default 40 ms
                            // average.
                            nextState.onEnter();
                            resetTiming();
                        }
                        // When the next state is null (active state 4), exitRequested is already
                        // true, so the guard below skips update on the null state.
                        currentState = nextState;
                    } else if (currentState == mainMenu) {
                        // Called on every frame the main menu stays current, not only when it is
                        // entered.
                        startMenuMusic();
                    }
                    if (!exitRequested && !stopped) {
                        try {
                            currentState.update(dt, elapsedTime);
                        } catch (Exception e) {
                            System.out.println("GameMIDlet.run() engine():" + e);
                        }
                        repaintNow();
                    }
                } else if (running) {
                    // runStage returns false on the frame the splash ends, and no repaint is done
                    // for that frame.
                    boolean shouldRepaint = runStage(dt, elapsedTime);
                    if (!exitRequested && !stopped && shouldRepaint) {
                        repaintNow();
                    }
                }
                Thread.yield();
            }
            // Exit requested through active state 4 rather than destroyApp: the loop cleans up and
            // tells the platform itself.
            if (exitRequested && !destroyCalled) {
                shutdownGame();
                notifyDestroyed();
            }
        } catch (Throwable t) {
            System.out.println("GameMIDlet.run error:" + t);
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so the repainting flag is true exactly while
     * that paint executes.
     */
    public void repaintNow() {
        repainting = true;
        screen.repaint();
        screen.serviceRepaints();
        repainting = false;
    }

    /**
     * Paints the system triggers outside repaintNow return here, leaving only the soft keys that
     * GameScreen.paint draws afterwards.
     */
    public void paintGame(Graphics g) {
        if (!repainting) {
            return;
        }
        if (currentState != null) {
            // The overlay is drawn once after stage 1 sets SettingsStore.overlayPending, and never while
            // this MIDlet is the state.
            if (currentState != this && SettingsStore.overlayPending) {
                renderOverlay(g);
                SettingsStore.overlayPending = false;
                SettingsStore.redrawDialog = true;
            }
            try {
                currentState.render(g, fullRedraw);
            } catch (Exception e) {
                System.out.println("draw error:" + e);
            }
        } else if (running) {
            renderStage(g);
        }
    }

    /**
     * The game action comes from the canvas mapping of the key code; during startup keys go to
     * handleStageKey.
     */
    public void onKeyPressed(int keyCode) {
        if (currentState != null) {
            currentState.keyPressed(keyCode, screen.getGameAction(keyCode));
        } else if (running) {
            handleStageKey(keyCode, screen.getGameAction(keyCode));
        }
    }

    /**
     * Repeats and releases are ignored during the startup stages.
     */
    public void onKeyRepeated(int keyCode) {
        if (currentState != null) {
            currentState.keyRepeated(keyCode, screen.getGameAction(keyCode));
        } else if (running) {
            // no-op
        }
    }

    public void onKeyReleased(int keyCode) {
        if (currentState != null) {
            currentState.keyReleased(keyCode, screen.getGameAction(keyCode));
        } else if (running) {
            // no-op
        }
    }

    /**
     * During startup the command is only queued; runStage acts on it on the loop thread.
     */
    public void commandAction(Command c, Displayable d) {
        if (currentState != null) {
            currentState.handleCommand(c);
        } else if (running) {
            pendingCommand = c;
        }
    }

    protected abstract void releaseResources();
    protected abstract void pauseGame();
    protected abstract void setupGame();
    protected abstract boolean updateSplash(int dt, int elapsed);
    protected abstract void renderSplash(Graphics g);
    protected abstract void renderOverlay(Graphics g);
    protected abstract void startMenuMusic();
    /**
     * Serves both as the GameState key handler when this MIDlet is the active state and as the key
     * handler of the splash stage.
     */
    public abstract void keyPressed(int keyCode, int gameAction);

    private void initialize() {
        setupGame();
    }

    /**
     * In stage 1, UP/DOWN move the selection within bounds, stepping SettingsStore.menuSelection
     * and the dialog scroll, and rebuild the left soft key so it carries the selected label. FIRE
     * queues the OK command as if that soft key were pressed. Stage 2 reacts only to soft keys.
     */
    private void handleStageKey(int keyCode, int gameAction) {
        switch (stage) {
            case 1:
                if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                    if (selectedLanguage < languageCount - 1) {
                        SettingsStore.menuSelection++;
                        DialogScreen.scrollPage(1);
                        selectedLanguage++;
                        okCommand = new Command(languageLabels[selectedLanguage], Command.OK, 1);
                        screen.setSoftKey(okCommand, null);
                    }
                } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                    if (selectedLanguage > 0) {
                        SettingsStore.menuSelection--;
                        DialogScreen.scrollPage(-1);
                        selectedLanguage--;
                        okCommand = new Command(languageLabels[selectedLanguage], Command.OK, 1);
                        screen.setSoftKey(okCommand, null);
                    }
                } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                    pendingCommand = okCommand;
                }
                break;
            default:
                break;
            case 3:
                keyPressed(keyCode, gameAction);
                break;
        }
    }

    /**
     * Returns whether the frame should be repainted. From -1, setup and the first splash update
     * run in the same frame through the recursive call.
     */
    private boolean runStage(int dt, int elapsed) {
        boolean result = true;
        switch (stage) {
            case -1:
                initialize();
                stage = 3;
                result = runStage(dt, elapsed);
                break;
            case 1:
                // With askLanguage false, item selection is skipped entirely.
                if (!SettingsStore.askLanguage) {
                    stage = 2;
                    break;
                }
                // First frame of the stage: each label is text 1 loaded after selecting that
                // language. Example: with three names and a saved selection of -1, the list opens
                // on index 0 with labels[0] on the left soft key.
                if (!languagesListed) {
                    String[] names = ImageLoader.getLanguageNames();
                    languageCount = names.length;
                    languageLabels = new String[languageCount];
                    for (int i = 0; i < languageCount; i++) {
                        ImageLoader.selectLanguage(i);
                        languageLabels[i] = ImageLoader.loadText(1);
                    }
                    selectedLanguage = ImageLoader.getSavedSelection();
                    if (selectedLanguage == -1) {
                        selectedLanguage = 0;
                    }
                    okCommand = new Command(languageLabels[selectedLanguage], Command.OK, 1);
                    screen.setSoftKey(okCommand, null);
                    DialogScreen.showItemList(names.length, null, null, 1, 0, 0, screenWidth, screenHeight, true);
                    for (int i = 0; i < names.length; i++) {
                        DialogScreen.setItem(i, null, names[i], 0);
                    }
                    // SettingsStore.menuSelection mirrors selectedLanguage from here on and is stepped
                    // along with it on each move.
                    SettingsStore.menuSelection = selectedLanguage;
                    languagesListed = true;
                } else if (pendingCommand != null) {
                    if (pendingCommand == okCommand) {
                        ImageLoader.selectLanguage(selectedLanguage);
                        DialogScreen.clearScreen();
                        screen.removeSoftKey(okCommand);
                        okCommand = null;
                        stage = 2;
                    }
                    pendingCommand = null;
                }
                break;
            case 2:
                // First frame builds OK and Cancel soft keys from texts 15 and 5 and shows text 19
                // as paged dialog text.
                if (!soundQuestionShown) {
                    okCommand = new Command(ImageLoader.loadText(15), Command.OK, 1);
                    backCommand = new Command(ImageLoader.loadText(5), Command.CANCEL, 1);
                    screen.setSoftKey(okCommand, null);
                    screen.setSoftKey(backCommand, null);
                    DialogScreen.showMessage(null, null, 1, 0, 0, screenWidth, screenHeight);
                    DialogScreen.showPages(ImageLoader.loadText(19));
                    SettingsStore.redrawDialog = true;
                    soundQuestionShown = true;
                } else if (pendingCommand != null) {
                    // OK stores 0 in setting 9 and enables music; Cancel stores 1 and disables it.
                    if (pendingCommand == okCommand) {
                        SettingsStore.setSetting(9, 0);
                        if (midiPlayer != null) {
                            midiPlayer.setEnabled(true);
                        }
                    } else if (pendingCommand == backCommand) {
                        SettingsStore.setSetting(9, 1);
                        if (midiPlayer != null) {
                            midiPlayer.setEnabled(false);
                        }
                    }
                    // Any pending command ends the stage; one that is neither OK nor Cancel leaves
                    // setting 9 unchanged.
                    DialogScreen.clearScreen();
                    screen.removeSoftKey(okCommand);
                    screen.removeSoftKey(backCommand);
                    okCommand = null;
                    backCommand = null;
                    stage = 3;
                    // Cleared so that a later pass through stage 1 goes straight to stage 2.
                    SettingsStore.askLanguage = false;
                }
                break;
            case 3:
                // When updateSplash reports the end, active state 0 makes the next frame switch to
                // the main menu. Stage -1 makes the next run call setupGame again.
                if (!updateSplash(dt, elapsed)) {
                    stage = -1;
                    running = false;
                    result = false;
                    SettingsStore.setActiveState(0);
                }
                break;
        }
        return result;
    }

    /**
     * Stage 1 raises overlayPending on every paint, so paintGame draws the overlay once on the
     * first paint after a state other than this MIDlet becomes current.
     */
    private void renderStage(Graphics g) {
        switch (stage) {
            case 1:
                SettingsStore.overlayPending = true;
                SettingsStore.redrawDialog = true;
                DialogScreen.paint(g);
                break;
            case 2:
                DialogScreen.paint(g);
                break;
            case 3:
                renderSplash(g);
                break;
        }
    }

    /**
     * Fills the buffer with 40 ms and sets the sum to 8 * 40 = 320, so the average reads 40 until
     * real samples replace the defaults.
     */
    protected void resetTiming() {
        elapsedTime = 0;
        lastTickTime = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 40;
        }
        frameTimeSum = 320;
    }

    // Returns the average duration of the last eight frames, each capped at 500 ms.
    private int averageFrameTime() {
        // Example: eight samples of 40 and a frame of 800 ms: elapsedTime grows by 800, the sample
        // is capped to 500, the sum becomes 320 - 40 + 500 = 780, and 780 >> 3 returns 97.
        long now = System.currentTimeMillis();
        int dt = (int) (now - lastTickTime);
        elapsedTime += dt;
        lastTickTime = now;
        if (dt > 500) {
            dt = 500;
        }
        frameTimeSum -= frameTimes[frameIndex];
        frameTimeSum += dt;
        frameTimes[frameIndex] = dt;
        // Masking with 7 wraps the index after slot 7 back to 0.
        frameIndex = (frameIndex + 1) & 7;
        return frameTimeSum >> 3;
    }

    /**
     * Active state 0 selects the main menu, 1 this MIDlet, 4 requests exit and yields null, and
     * any other value keeps the current state.
     */
    private GameState selectState() {
        if (running) {
            return null;
        }
        switch (SettingsStore.getActiveState()) {
            case 0:
                return mainMenu;
            case 1:
                return this;
            case 2:
            case 3:
                return currentState;
            case 4:
                exitRequested = true;
                return null;
            default:
                return currentState;
        }
    }
}
