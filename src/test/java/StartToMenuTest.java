/*
 * Presses keys through splash and logo and expects the main menu within 5 seconds. It then reads
 * private fields by reflection to check five menu items and the two command labels. Finally it
 * needs more than a thousand screen pixels in the title colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class StartToMenuTest {
    @Test
    public void keysSkipSplashAndLogoToTheAnimatedMenu() throws Exception {
        Harness.start();
        long begin = System.currentTimeMillis();
        Harness.startToMenu();
        // Splash and logo last three seconds each unless a key skips them.
        assertTrue(System.currentTimeMillis() - begin < 5000);
        assertEquals(1, SettingsStore.menuScreen);
        assertEquals(5, Harness.read(MainMenuScreen.class, Harness.game.mainMenu, "itemCount"));
        assertEquals("确定", ((Command) Harness.read(GameScreen.class, Harness.game.screen, "leftCommand")).getLabel());
        assertEquals("退出", ((Command) Harness.read(GameScreen.class, Harness.game.screen, "rightCommand")).getLabel());
        int[] pixels = Harness.screenPixels();
        int title = 0;
        for (int p : pixels) {
            // The mask drops the alpha byte so only the RGB value is compared.
            if ((p & 0xffffff) == 0xC8AA78) {
                title++;
            }
        }
        assertTrue("title image drawn", title > 1000);
    }
}
