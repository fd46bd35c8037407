import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryTest {
    @Test
    public void storyStep3ChangesTheWorldAndStep49EndsTheGame() throws Exception {
        Harness.newGame();
        Harness.set("currentTile", 3); // past bossTable's first threshold
        Harness.waitState(4);
        assertEquals(42, Harness.num("messageId")); // the world card
        Harness.closeDialog();
        Harness.waitFor(() -> Harness.num("frameIndex") == 1, 10000);
        assertEquals(0, Harness.num("animIndex"));
        assertEquals(19 * 16 + 8, DragonSword.player.tileX);
        assertEquals(20 * 16, DragonSword.player.tileY);

        Harness.set("currentTile", 49);
        Harness.press(35); // any message closed on step 49 leads to the ending
        Harness.waitState(4);
        Harness.press(35);
        Harness.waitState(12);
        assertEquals(109, Harness.num("messageId"));
        Harness.press(53);
        Harness.waitState(9); // the statistics
        Harness.press(-7); // its way out
        Harness.waitFor(Harness::menuReady, 5000);
    }
}
