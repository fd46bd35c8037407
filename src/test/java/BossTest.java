import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest {
    static void toBoss() throws Exception {
        Harness.rightDoor(6);
        Harness.gate();
        assertTrue(DragonSword.isBossMap(20));
        Harness.fight();
        assertEquals(1, Harness.num("aliveMonsters"));
        assertEquals(80, ((Actor[]) Harness.get("monsters"))[0].maxHealth); // bossHitPoints[0]
    }

    @Test
    public void theBossFightSendsALosingHeroBackToItsStageTableEntranceAndTheGateStaysOpen() throws Exception {
        Harness.newGame();
        Harness.rightDoor(6);
        Harness.at(13, 2);
        Harness.hold(50, 500); // up into the gate, shut at step 0
        Thread.sleep(1000);
        assertEquals(6, Harness.num("currentMap"));
        Harness.leftDoor(5);

        Harness.set("storyStep", 2);
        toBoss();
        Harness.die();
        Harness.closeDialog();
        assertEquals(5, Harness.num("currentMap")); // bossStages row 0: map 5, entrance 0
        assertEquals(4 * 16 + 8, DragonSword.player.pixelX); // below that entrance

        toBoss(); // the same boss again: dying moved no boss slot on
        Harness.win();
        Harness.closeDialog();
        assertEquals(3, Harness.num("storyStep")); // the boss advances the story
    }
}
