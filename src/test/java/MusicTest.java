/*
 * Drives the game from the menu into the field, a fight, a win, a level-up, a defeat and back to
 * the menu, checking after each step which music track the harness reports. Sound is then switched
 * off in the settings and the adventure continued, and a fight must leave the track at -1. Each
 * step starts from the screen the previous one left, so the order matters.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicTest {
    /**
     * Polls for up to ten seconds, so a track that changes a little after the screen does still
     * passes.
     */
    static void track(int track) throws Exception {
        Harness.waitFor(() -> Harness.track() == track, 10000);
    }

    @Test
    public void eachPartPlaysItsTrackAndNoneWithSoundOff() throws Exception {
        Harness.startToMenu();
        track(49);
        Harness.press(53);
        Harness.waitState(12);
        Harness.press(53);
        Harness.waitState(2);
        track(49);
        Harness.fight();
        track(52);
        Harness.win();
        track(51);
        Harness.press(53);
        track(50); // level up
        Harness.closeDialog();
        track(49);

        Harness.rightDoor(6); // map 6 and its monster
        Harness.fight();
        Harness.die();
        assertEquals(53, Harness.track());
        Harness.closeDialog();

        Harness.press(-7);
        Harness.waitFor(Harness::menuReady, 5000);
        Harness.press(56);
        Harness.press(56);
        Harness.press(53); // 设置
        Harness.waitFor(() -> SettingsStore.menuScreen == 4, 5000);
        Harness.press(53); // 声音 关
        track(-1);
        Harness.press(-7);
        Harness.waitFor(() -> SettingsStore.menuScreen == 1, 5000);
        Harness.press(50);
        Harness.press(50);
        Harness.press(53); // 继续冒险
        Harness.waitFor(() -> SettingsStore.getActiveState() == 1, 5000);
        Harness.fight();
        // The pause gives the fight time to start music; waiting for -1 would pass at once, since
        // -1 is already the value.
        Thread.sleep(500);
        assertEquals(-1, Harness.track());
    }
}
