import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class LevelTablesTest {
    static Object call(String name) throws Exception {
        Method m = DragonSword.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(Harness.game);
    }

    @Test
    public void experienceThresholdsAreCumulativeAndEachLevelRaisesTheHero() throws Exception {
        Harness.newGame();
        Harness.set("killCount", 10);
        Harness.set("battleExp", 6);
        assertFalse((Boolean) call("canAdvanceStage"));
        Harness.set("battleExp", 7); // 17 reaches level 1
        assertTrue((Boolean) call("canAdvanceStage"));
        call("nextStage");
        assertEquals(1, Harness.num("heroLevel"));
        assertEquals(33, DragonSword.player.maxHealth);
        assertEquals(33, DragonSword.player.health);
        assertEquals(2, DragonSword.player.attack);
        assertEquals(1, Harness.num("defense"));
        assertFalse((Boolean) call("canAdvanceStage")); // level 2 needs 46
        Harness.set("killCount", 46);
        assertTrue((Boolean) call("canAdvanceStage"));
        call("nextStage");
        assertEquals(2, DragonSword.player.attack);
        assertEquals(2, Harness.num("defense"));
    }
}
