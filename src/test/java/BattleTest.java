/*
 * Runs one battle from map 5: the 16 by 15 arena with three monsters, a wait until the first one
 * moves, a win, and the victory and level-up texts. Afterwards the hero is level 1 with 7 gold and
 * 33 maximum health, back on map 5 in field mode, with no monster left there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
    @Test
    public void touchingAMonsterLeadsToTheArenaAndVictoryPaysAndLevelsUp() throws Exception {
        Harness.newGame();
        Harness.fight();
        assertEquals(16, DragonSword.mapCols); // arena map30
        assertEquals(15, DragonSword.mapRows);
        assertEquals(3, Harness.num("aliveMonsters"));
        Actor monster = ((Actor[]) Harness.get("monsters"))[0];
        int x = monster.worldX, y = monster.worldY;
        DragonSword.player.setWorldPosition(10 << 16, 3 << 16);
        Harness.waitFor(() -> monster.worldX != x || monster.worldY != y, 10000); // monsters move
        Harness.win();
        assertEquals(0, Harness.num("resultStep")); // victory text 33
        Harness.press(53);
        Harness.waitFor(() -> Harness.num("resultStep") == 1, 5000); // level-up text 34
        Harness.closeDialog();
        assertEquals(1, Harness.num("heroLevel"));
        assertEquals(7, Harness.num("gold"));
        assertEquals(33, DragonSword.player.maxHealth);
        assertEquals(5, Harness.num("currentMap"));
        assertEquals(0, Harness.num("battleMode"));
        assertEquals(0, Harness.num("monsterCount")); // the beaten monster is gone from map 5
    }
}
