/*
 * Opens help and about from the main menu, reading the first laid-out line of DialogScreen's
 * pageLines to tell the screens apart, and checks that -7 returns to menu screen 1 each time. open
 * presses down from wherever the cursor is, so reaching about from help takes one press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {
    static void open(int downs, int menu) throws Exception {
        Harness.waitFor(Harness::menuReady, 5000);
        for (int i = 0; i < downs; i++) {
            Harness.press(56);
        }
        Harness.press(53);
        Harness.waitFor(() -> SettingsStore.menuScreen == menu, 5000);
    }

    static String firstLine() throws Exception {
        return ((String[][]) Harness.read(DialogScreen.class, null, "pageLines"))[0][0];
    }

    @Test
    public void helpPagesAndAboutOpenAndGoBack() throws Exception {
        Harness.startToMenu();
        open(2, 2); // 帮助
        assertTrue(firstLine().startsWith("2,4,6,8"));
        assertTrue(DialogScreen.isAtLastPage());
        Harness.press(-7);
        Harness.waitFor(() -> SettingsStore.menuScreen == 1, 5000);
        open(1, 3); // 关于, the cursor stayed on 帮助
        assertTrue(firstLine().startsWith("发行"));
        Harness.press(-7);
        Harness.waitFor(() -> SettingsStore.menuScreen == 1, 5000);
        // Selection 3 shows the cursor stays on the last item opened.
        assertEquals(3, SettingsStore.menuSelection);
    }
}
