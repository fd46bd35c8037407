/*
 * Gives the hero two potions at 5 health and presses key 9, then waits for full health with one
 * potion left. A second press at full health must leave the count at 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PotionTest {
    @Test
    public void nineDrinksAPotion() throws Exception {
        Harness.newGame();
        DragonSword.unlockFlags[2] = 2;
        DragonSword.player.health = 5;
        Harness.press(57);
        Harness.waitFor(() -> DragonSword.player.health == DragonSword.player.maxHealth, 3000);
        assertEquals(1, DragonSword.unlockFlags[2]);
        Harness.press(57); // at full health none is used
        Thread.sleep(300);
        assertEquals(1, DragonSword.unlockFlags[2]);
    }
}
