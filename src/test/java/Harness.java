import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet in MicroEmulator's headless device (record stores in memory), presses keys on
 * its GameScreen as a player would and reads the game's own fields.
 */
public class Harness {
    static DragonSword game;

    static DragonSword start() throws Exception {
        if (game != null) {
            return game;
        }
        Thread host = new Thread(() -> org.microemu.app.Headless.main(
                new String[] { "--rms", "memory", "--appclassloader", "system", "DragonSword" }));
        host.setDaemon(true);
        host.start();
        waitFor(() -> GameMIDlet.getInstance() != null && GameMIDlet.getInstance().screen != null
                && GameMIDlet.getInstance().mainMenu != null, 20000);
        game = (DragonSword) GameMIDlet.getInstance();
        return game;
    }

    /** From a fresh start: skips the splash and logo and waits for the main menu's keys. */
    static DragonSword startToMenu() throws Exception {
        start();
        for (int i = 0; i < 40 && !menuReady(); i++) {
            press(53);
        }
        waitFor(Harness::menuReady, 20000);
        return game;
    }

    static boolean menuReady() {
        try {
            return SettingsStore.getActiveState() == 0 && (((Integer) read(MainMenuScreen.class, game.mainMenu, "animFlags")) & 16) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    static void press(int key) throws Exception {
        hold(key, 120);
    }

    /** Holds a key at least until a frame of the game has taken it, then for the time given. */
    static void hold(int key, int ms) throws Exception {
        game.screen.keyPressed(key);
        waitFor(() -> !(Boolean) get("actionPending"), 5000);
        Thread.sleep(ms);
        game.screen.keyReleased(key);
        Thread.sleep(120);
    }

    /** Holds a key until the check holds, as a player walks until he gets there. */
    static void walk(int key, Check there) throws Exception {
        game.screen.keyPressed(key);
        try {
            waitFor(there, 10000);
        } finally {
            game.screen.keyReleased(key);
        }
        Thread.sleep(120);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    static Object read(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static Field field(String name) throws Exception {
        Field f = DragonSword.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(game);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    static int state() throws Exception {
        return num("gameState");
    }

    /** Waits until the game settles in the given state (the loader, state 1, has finished). */
    static void waitState(int s) throws Exception {
        waitFor(() -> state() == s, 20000);
    }

    /** From a fresh start: 新的旅程 with no save, through the intro text, onto map 5. */
    static DragonSword newGame() throws Exception {
        startToMenu();
        press(53);
        waitState(12);
        press(53);
        waitState(2);
        Thread.sleep(300);
        return game;
    }

    /** Puts the player's feet on a tile. */
    static void at(int col, int row) {
        DragonSword.player.setPixelPosition(col * 16 + 8, row * 16 + 16);
    }

    /** Waits until the given map has loaded and play goes on. */
    static void arrive(int map) throws Exception {
        waitFor(() -> num("currentMap") == map && state() == 2, 10000);
    }

    /** Walks out through the door on the right edge (rows 6-8 on every field map). */
    static void rightDoor(int map) throws Exception {
        at(DragonSword.mapCols - 2, 7);
        walk(54, () -> num("currentMap") == map);
        arrive(map);
    }

    /** Walks out through the door on the left edge. */
    static void leftDoor(int map) throws Exception {
        at(1, 7);
        walk(52, () -> num("currentMap") == map);
        arrive(map);
    }

    /** Walks up through the gate in map 6's top wall into map 20 (its marker opens it at step 2 only). */
    static void gate() throws Exception {
        at(13, 2);
        walk(50, () -> num("currentMap") == 20);
        arrive(20);
    }

    /** Stands beside the map's NPC with that index and presses 5 to talk to him. */
    static void talkTo(int npc) throws Exception {
        Actor figure = DragonSword.npcs[npc];
        DragonSword.player.setPixelPosition(figure.pixelX - 16, figure.pixelY);
        waitFor(() -> num("nearbyNpc") == npc, 5000);
        press(53);
    }

    /** Presses 5 until the dialog closes and play goes on. */
    static void closeDialog() throws Exception {
        for (int i = 0; i < 10 && state() != 2; i++) {
            press(53);
            Thread.sleep(200);
        }
        waitState(2);
        waitFor(() -> num("inputDelay") <= 0, 5000);
    }

    /** Walks into the first field monster and waits for the arena. */
    static void fight() throws Exception {
        Actor monster = ((Actor[]) get("monsters"))[0];
        for (int i = 0; i < 20 && state() == 2; i++) {
            DragonSword.player.setWorldPosition(monster.worldX - (10 << 16), monster.worldY);
            hold(54, 300);
        }
        waitFor(() -> num("battleMode") == 1 && state() == 2 && num("inputDelay") <= 0, 20000);
    }

    /** Runs into each monster of the arena, weakened to 2 hit points, until none is left. */
    static void win() throws Exception {
        Actor[] monsters = (Actor[]) get("monsters");
        for (int round = 0; round < 60 && num("aliveMonsters") > 0; round++) {
            for (int i = 0; i < num("monsterCount"); i++) {
                Actor m = monsters[i];
                if (m.mode != 4) {
                    m.health = Math.min(m.health, 2);
                    DragonSword.player.health = DragonSword.player.maxHealth;
                    DragonSword.player.setWorldPosition(m.worldX - (12 << 16), m.worldY);
                    hold(54, 200);
                }
            }
        }
        waitState(5);
    }

    /** With no potion left, keeps the hero at 1 hit point until a monster fells him. */
    static void die() throws Exception {
        DragonSword.unlockFlags[2] = 0;
        waitFor(() -> {
            DragonSword.player.health = Math.min(DragonSword.player.health, 1);
            return state() != 2;
        }, 30000);
        waitState(5);
    }

    static int track() throws Exception {
        return (Integer) read(MidiMusicPlayer.class, game.midiPlayer, "currentTrack");
    }

    /** Paints one frame of the game into an image and returns its pixels. */
    static int[] screenPixels() throws Exception {
        int w = GameMIDlet.screenWidth, h = GameMIDlet.screenHeight;
        Image image = Image.createImage(w, h);
        Field repainting = GameMIDlet.class.getDeclaredField("repainting");
        repainting.setAccessible(true);
        repainting.set(game, true);
        game.paintGame(image.getGraphics());
        repainting.set(game, false);
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }
}
