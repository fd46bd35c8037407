import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SceneTest {
    @Test
    public void theStepSeventeenShotFellsEvenAHeroOfTheLastLevelInArmour() throws Exception {
        Harness.newGame();
        DragonSword.player.maxHealth = 30 + 29 * 3; // the last level of the tables
        DragonSword.player.health = DragonSword.player.maxHealth;
        DragonSword.unlockFlags[1] = 1; // armour halves every hit
        Harness.field("currentWorld").setInt(null, 1);
        Harness.field("bossIndex").setInt(null, 1);
        Harness.set("storyStep", 15); // sends him to map 21, whose line at 16 starts the scene
        Harness.arrive(21);
        Harness.waitState(4);
        assertEquals(99, Harness.num("messageId"));
        Harness.press(53);
        // input stays locked until the boss's shot has felled him; then the story goes on
        Harness.waitFor(() -> Harness.num("storyStep") == 18, 60000);
    }
}
