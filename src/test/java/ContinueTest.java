/*
 * Checks the menu's continue item twice: mid-dialog, where play resumes in dialog state 4, and
 * after gameLoaded is cleared, where the save written on arrival at map 6 must be read back. Gold
 * and unlock flag 2 change after that save, so 0 gold, flag 2 at 1 and the hero's saved position
 * prove the stored values returned.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    static void backAndContinue() throws Exception {
        Harness.press(-7);
        Harness.waitFor(Harness::menuReady, 5000);
        Harness.press(53); // 继续冒险, listed first once a game runs
    }

    @Test
    public void continueReopensTheDialogAndRestoresTheSave() throws Exception {
        Harness.newGame();
        Harness.talkTo(0); // the villager
        Harness.waitState(4);
        backAndContinue();
        Harness.waitFor(() -> SettingsStore.getActiveState() == 1, 5000);
        assertEquals(4, Harness.state());
        Harness.closeDialog();

        Harness.at(6, 7);
        Harness.hold(56, 300); // the potion
        Harness.waitState(4);
        Harness.closeDialog();
        Harness.rightDoor(6); // door to map 6, saved on arrival
        int x = DragonSword.player.pixelX, y = DragonSword.player.pixelY;
        Harness.set("gold", 999);
        DragonSword.unlockFlags[2] = 0;
        Harness.set("gameLoaded", false); // as after a restart of the MIDlet
        backAndContinue();
        // Waiting on the flag as well as state 2 makes sure the reloaded save is in place before
        // the fields are compared.
        Harness.waitFor(() -> Harness.state() == 2 && DragonSword.unlockFlags[2] == 1, 10000);
        assertEquals(6, Harness.num("currentMap"));
        assertEquals(1, Harness.num("storyStep"));
        assertEquals(0, Harness.num("gold"));
        assertEquals(x, DragonSword.player.pixelX);
        assertEquals(y, DragonSword.player.pixelY);
    }
}
