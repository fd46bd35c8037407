/*
 * Walks to a shop counter at column 3, opens the shop with key 5, buys with key 1, and checks the
 * reply together with gold and unlock flags. Message 43 comes with a sale and 41 with a refusal.
 * The potion shop charges 50 and refuses at five potions. The upgrade shop charges 150 for level 1
 * and refuses 400 gold against 500 for level 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {
    /**
     * Holds key 4 to face the counter, then waits for the state whose number is the shop's, 6 or
     * 7.
     */
    static void visit(int row, int shop) throws Exception {
        Harness.at(3, row);
        Harness.hold(52, 100);
        Harness.press(53);
        Harness.waitState(shop);
    }

    /** Presses 1 to buy and checks the shop's answer. */
    static void buy(int message) throws Exception {
        Harness.press(49);
        Harness.waitState(4);
        assertEquals(message, Harness.num("messageId"));
    }

    @Test
    public void shopsSellForGoldWithinTheirLimits() throws Exception {
        Harness.newGame();
        Harness.set("gold", 300);
        visit(6, 6); // potion shop
        buy(43);
        assertEquals(250, Harness.num("gold"));
        assertEquals(1, DragonSword.unlockFlags[2]);
        Harness.closeDialog();
        DragonSword.unlockFlags[2] = 5;
        visit(6, 6);
        buy(41); // five potions at most
        assertEquals(250, Harness.num("gold"));
        Harness.closeDialog();

        visit(9, 7); // upgrade shop
        buy(43);
        assertEquals(100, Harness.num("gold")); // 150 at level 1
        assertEquals(2, DragonSword.unlockFlags[0]);
        Harness.closeDialog();
        Harness.set("gold", 400);
        visit(9, 7);
        buy(41); // not enough gold for the 500 of level 2
        assertEquals(2, DragonSword.unlockFlags[0]);
    }
}
