/*
 * Moves four items down from the menu's first entry to exit and selects it, then expects
 * exitRequested set, active state 4 and the game thread ended within five seconds.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitItemAndExitSoftKeyEndTheMidlet() throws Exception {
        Harness.startToMenu();
        for (int i = 0; i < 4; i++) {
            Harness.press(56);
        }
        Harness.press(53); // 退出
        Harness.waitFor(() -> (Boolean) Harness.read(GameMIDlet.class, Harness.game, "exitRequested"), 5000);
        assertEquals(4, SettingsStore.getActiveState());
        Harness.waitFor(() -> !((Thread) Harness.read(GameMIDlet.class, Harness.game, "gameThread")).isAlive(), 5000);
    }
}
