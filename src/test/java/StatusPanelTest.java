/*
 * Opens the status panel with key 0, moves between tabs with keys 3 and 1, and closes it with 0,
 * ending back in state 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatusPanelTest {
    @Test
    public void zeroOpensThePanelWithItsTabsAndClosesIt() throws Exception {
        Harness.newGame();
        DragonSword.unlockFlags[4] = DragonSword.unlockFlags[5] = 1;
        Harness.press(48);
        Harness.waitState(3);
        assertEquals(0, Harness.num("selectedTab"));
        Harness.press(51);
        Harness.press(51);
        assertEquals(2, Harness.num("selectedTab")); // 技能
        // Key 6 moves the slot within the tab; three presses of 1 then go from tab 2 to 1, 0 and
        // wrap round to 3.
        Harness.press(54);
        assertEquals(1, Harness.num("currentSlot"));
        Harness.press(49);
        Harness.press(49);
        Harness.press(49);
        assertEquals(3, Harness.num("selectedTab")); // wraps to 地图
        // Key 5 focuses the skill list; it is pressed again before key 0 closes the panel.
        Harness.press(53);
        assertEquals(true, Harness.get("skillFocused"));
        Harness.press(53);
        Harness.press(48);
        Harness.waitState(2);
    }
}
