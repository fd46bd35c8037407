/*
 * Steps the hero down onto items on row 7 and checks each item's message and its effect on gold or
 * an unlock flag. Stepping onto column 4 again must open no dialog and add no gold.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PickupTest {
    /**
     * Places the hero above the item, holds key 8 to walk onto it, and closes the dialog, so the
     * next pick starts in the field.
     */
    static void pick(int col, int message) throws Exception {
        Harness.at(col, 7);
        Harness.hold(56, 300);
        Harness.waitState(4);
        assertEquals(message, Harness.num("messageId"));
        Harness.closeDialog();
    }

    @Test
    public void goldPotionAndSkillArePickedUpOnce() throws Exception {
        Harness.newGame();
        pick(4, 39);
        assertEquals(10, Harness.num("gold"));
        pick(6, 110);
        assertEquals(1, DragonSword.unlockFlags[2]);
        pick(8, 52);
        assertEquals(1, DragonSword.unlockFlags[4]);
        Harness.at(4, 7);
        Harness.hold(56, 300);
        Thread.sleep(1500);
        assertEquals(2, Harness.state());
        assertEquals(10, Harness.num("gold"));
    }
}
