/*
 * Checks losing a fight with no potion: the death text, then map 5 in field mode with half the
 * maximum health and the gold held before the fight, changed to 12345 meanwhile to prove it is
 * reloaded.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathTest {
    @Test
    public void dyingWithoutPotionShowsTheMessageAndReloadsTheSave() throws Exception {
        Harness.newGame();
        Harness.set("gold", 500);
        Harness.fight();
        Harness.die();
        assertEquals(4, Harness.num("resultStep")); // text 38
        Harness.set("gold", 12345);
        Harness.closeDialog();
        assertEquals(5, Harness.num("currentMap"));
        assertEquals(0, Harness.num("battleMode"));
        assertEquals(500, Harness.num("gold")); // as saved when the hero fell
        assertEquals(DragonSword.player.maxHealth / 2, DragonSword.player.health);
    }
}
