import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {
    static void visit(int row, int shop) throws Exception {
        Harness.at(3, row);
        Harness.hold(52, 100);
        Harness.press(53);
        Harness.waitState(shop);
    }

    @Test
    public void shopsSellForGoldWithinTheirLimits() throws Exception {
        Harness.newGame();
        Harness.set("gold", 300);
        visit(6, 6); // potion shop
        Harness.press(49);
        Harness.waitState(4);
        assertEquals(43, Harness.num("messageId"));
        assertEquals(250, Harness.num("gold"));
        assertEquals(1, DragonSword.levelScores[2]);
        Harness.closeDialog();
        DragonSword.levelScores[2] = 5;
        visit(6, 6);
        Harness.press(49);
        Harness.waitState(4);
        assertEquals(41, Harness.num("messageId")); // five potions at most
        assertEquals(250, Harness.num("gold"));
        Harness.closeDialog();

        visit(9, 7); // upgrade shop
        Harness.press(49);
        Harness.waitState(4);
        assertEquals(43, Harness.num("messageId"));
        assertEquals(150, Harness.num("gold"));
        assertEquals(2, DragonSword.levelScores[0]);
        Harness.closeDialog();
        Harness.set("gold", 50);
        visit(9, 7);
        Harness.press(49);
        Harness.waitState(4);
        assertEquals(41, Harness.num("messageId")); // not enough gold
        assertEquals(2, DragonSword.levelScores[0]);
    }
}
