/*
 * Calls DragonSword's private canLevelUp and levelUp by reflection after setting experience and
 * battleExp, whose sum is checked against the threshold: 10 + 6 = 16 falls short of level 1, 10 +
 * 7 = 17 reaches it. Level 1 raises health to a full 33 with attack 2 and defense 1; level 2
 * raises defense to 2 and leaves attack at 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class LevelTablesTest {
    static Object call(String name) throws Exception {
        Method m = DragonSword.class.getDeclaredMethod(name);
        m.setAccessible(true);
        // Runs on the shared game, so newGame must have started it first.
        return m.invoke(Harness.game);
    }

    @Test
    public void experienceThresholdsAreCumulativeAndEachLevelRaisesTheHero() throws Exception {
        Harness.newGame();
        Harness.set("experience", 10);
        Harness.set("battleExp", 6);
        assertFalse((Boolean) call("canLevelUp"));
        Harness.set("battleExp", 7); // 17 reaches level 1
        assertTrue((Boolean) call("canLevelUp"));
        call("levelUp");
        assertEquals(1, Harness.num("heroLevel"));
        assertEquals(33, DragonSword.player.maxHealth);
        assertEquals(33, DragonSword.player.health);
        assertEquals(2, DragonSword.player.attack);
        assertEquals(1, Harness.num("defense"));
        assertFalse((Boolean) call("canLevelUp")); // level 2 needs 46
        Harness.set("experience", 46);
        assertTrue((Boolean) call("canLevelUp"));
        call("levelUp");
        assertEquals(2, DragonSword.player.attack);
        assertEquals(2, Harness.num("defense"));
    }
}
