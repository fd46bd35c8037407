/*
 * Talks to the first NPC and checks text 100 with portrait 5, with storyStep moved to 1. From
 * another tile, key # reopens the same text, and a second # closes it back to state 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TalkTest {
    @Test
    public void talkingShowsTheLineAdvancesTheStoryAndHashRecallsIt() throws Exception {
        Harness.newGame();
        Harness.talkTo(0); // the villager
        Harness.waitState(4);
        assertEquals(100, Harness.num("messageId"));
        assertEquals(5, Harness.num("portrait")); // the portrait listed for text 100
        assertEquals(1, Harness.num("storyStep"));
        Harness.closeDialog();
        Harness.at(10, 6);
        Harness.press(35); // quest info
        Harness.waitState(4);
        assertEquals(100, Harness.num("messageId"));
        Harness.press(35);
        Harness.waitState(2);
    }
}
