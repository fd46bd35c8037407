/*
 * Plays the map 6 battle to its end through key presses: each round it caps one living monster at
 * 2 hit points, refills the hero and holds the number key that heads toward that monster,
 * asserting on every pass that each monster stays inside the band one tile in from the edges. It
 * then waits for the victory state 5, closes the dialog and expects map 6 in field mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArenaTest {
    @Test
    public void theMapSixBattleIsWonByWalkingIntoEachMonster() throws Exception {
        Harness.newGame();
        Harness.rightDoor(6);
        Harness.fight();
        assertEquals(4, Harness.num("aliveMonsters")); // battleGroups row 1: two of type 0, two of type 1
        Actor[] monsters = (Actor[]) Harness.get("monsters");
        int width = DragonSword.mapCols * 16, height = DragonSword.mapRows * 16;
        // A two-minute cap; if monsters remain past it, the loop ends and waitState(5) fails by
        // timeout.
        long end = System.currentTimeMillis() + 120000;
        while (Harness.state() == 2 && System.currentTimeMillis() < end) {
            Actor target = null;
            for (int i = 0; i < Harness.num("monsterCount"); i++) {
                Actor m = monsters[i];
                // inside the arena's walls: no monster may wander into or past them
                assertTrue("monster at " + (m.worldX >> 16) + "," + (m.worldY >> 16), m.worldX >> 16 >= 16
                        && m.worldX >> 16 < width - 16 && m.worldY >> 16 >= 16 && m.worldY >> 16 < height - 16);
                // Monsters in mode 4 or not alive are never chosen; the last one that qualifies
                // becomes the target.
                if (m.mode != 4 && m.isAlive()) {
                    m.health = Math.min(m.health, 2);
                    target = m;
                }
            }
            DragonSword.player.health = DragonSword.player.maxHealth;
            if (target != null) {
                // the hero walks into it with the number keys, as a player would
                int dx = (target.worldX >> 16) - DragonSword.player.pixelX;
                int dy = (target.worldY >> 16) - DragonSword.player.pixelY;
                // Codes 54, 52, 56 and 50 are the keys 6, 4, 8 and 2, used as right, left, down
                // and up; the larger distance picks the axis.
                Harness.hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 54 : 52) : (dy > 0 ? 56 : 50), 150);
            } else {
                Thread.sleep(100);
            }
        }
        Harness.waitState(5);
        assertEquals(0, Harness.num("aliveMonsters"));
        Harness.closeDialog();
        assertEquals(6, Harness.num("currentMap"));
        assertEquals(0, Harness.num("battleMode"));
    }
}
