/*
 * Checks that key -7 and a platform pause each bring up menu screen 1, and that the first item
 * returns to play with the hero still on column 10, pixelX 168.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BackToMenuTest {
    @Test
    public void rightSoftKeyAndPauseGoToTheMenuAndContinueResumes() throws Exception {
        Harness.newGame();
        Harness.at(10, 5);
        Harness.press(-7);
        Harness.waitFor(Harness::menuReady, 5000);
        assertEquals(1, SettingsStore.menuScreen);
        Harness.press(53); // 继续冒险
        Harness.waitFor(() -> SettingsStore.getActiveState() == 1, 5000);
        assertEquals(2, Harness.state());
        assertEquals(10 * 16 + 8, DragonSword.player.pixelX);

        Harness.game.pauseApp(); // the phone pauses the MIDlet
        Harness.waitFor(Harness::menuReady, 5000);
    }
}
