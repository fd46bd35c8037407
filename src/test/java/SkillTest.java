import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkillTest {
    static void charge() throws Exception {
        Harness.set("skillCharge", 8000);
        DragonSword.player.cooldown = 0;
        Harness.press(53);
        Harness.waitFor(() -> Harness.num("skillCharge") < 8000, 3000);
    }

    @Test
    public void theThreeSkillsFireOnceChargedAndStarSwitchesThem() throws Exception {
        Harness.newGame();
        // after 3 s in the field the skill box slides down and comes to rest
        Harness.waitFor(() -> Harness.num("boxShownTime") > 3000 && !(Boolean) Harness.get("boxesSliding"), 10000);
        DragonSword.unlockFlags[4] = DragonSword.unlockFlags[5] = DragonSword.unlockFlags[6] = 1;
        Harness.fight();
        assertEquals(0, Harness.num("attackType"));
        charge(); // ring: it strikes the tile in front of the hero
        assertTrue(Harness.num("quakeX") + Harness.num("quakeY") > 0);
        Harness.press(42);
        Harness.waitFor(() -> Harness.num("attackType") == 1, 3000);
        charge(); // lasso: thrown the way the hero faces, and back
        assertEquals(8192, Math.abs(Harness.num("lassoSpeedX")) + Math.abs(Harness.num("lassoSpeedY")));
        Harness.waitFor(() -> Harness.num("lassoX") < 0, 5000);
        Harness.press(42);
        Harness.waitFor(() -> Harness.num("attackType") == 2, 3000);
        int shot = DragonSword.player.slots[0];
        ProjectilePool.dirX[shot] = ProjectilePool.dirY[shot] = 0;
        charge(); // fire ring: the player's kind-9 projectiles are sent flying
        Harness.waitFor(() -> ProjectilePool.dirX[shot] != 0 || ProjectilePool.dirY[shot] != 0, 3000);
        assertEquals(9, ProjectilePool.type[shot]);
    }
}
