import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkillTest {
    static void charge() throws Exception {
        Harness.set("actionTimer", 8000);
        DragonSword.player.cooldown = 0;
        Harness.press(53);
        Harness.waitFor(() -> Harness.num("actionTimer") < 8000, 3000);
    }

    @Test
    public void theThreeSkillsFireOnceChargedAndStarSwitchesThem() throws Exception {
        Harness.newGame();
        DragonSword.levelScores[4] = DragonSword.levelScores[5] = DragonSword.levelScores[6] = 1;
        Harness.fight();
        assertEquals(0, Harness.num("attackType"));
        charge(); // ring
        assertTrue(Harness.num("probeRange") > 0);
        Harness.press(42);
        Harness.waitFor(() -> Harness.num("attackType") == 1, 3000);
        charge(); // lasso
        assertTrue(Harness.num("cameraMode") >= 0);
        Thread.sleep(1500);
        Harness.press(42);
        Harness.waitFor(() -> Harness.num("attackType") == 2, 3000);
        charge(); // fire ring: the player's two kind-9 projectiles fly
        assertFalse(ProjectilePool.finished[DragonSword.player.slots[0]]);
        assertEquals(9, ProjectilePool.type[DragonSword.player.slots[0]]);
    }
}
