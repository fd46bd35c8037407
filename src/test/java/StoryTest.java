import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StoryTest {
    /** Closes every message on the way until the story rests at the step, no world change under way; returns the texts shown. */
    static List<Integer> reach(int step) throws Exception {
        List<Integer> shown = new ArrayList<>();
        long end = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 3) {
            assertTrue("stalled before step " + step + " at " + Harness.num("storyStep"), System.currentTimeMillis() < end);
            int s = Harness.state();
            if (s == 4 || s == 5) {
                shown.add(Harness.num("messageId"));
                Harness.press(53);
                quiet = 0;
            } else {
                quiet = s == 2 && Harness.num("storyStep") == step && Harness.num("transitionStep") == 0 ? quiet + 1 : 0;
                Thread.sleep(300);
            }
        }
        return shown;
    }

    /** Talks to the map's first NPC, the guide. */
    static List<Integer> talk(int step) throws Exception {
        Harness.talkTo(0);
        return reach(step);
    }

    /** Talks to the guide for the step (15 or 47) that sends the hero straight to a boss map. */
    static void sentTo(int map) throws Exception {
        Harness.talkTo(0);
        Harness.waitState(4);
        Harness.press(53);
        Harness.arrive(map);
    }

    static List<Integer> walkTo(int col, int row, int step) throws Exception {
        Harness.at(col, row);
        return reach(step);
    }

    static void world(int map, int worldIndex, int step) throws Exception {
        Harness.waitFor(() -> Harness.num("currentMap") == map && Harness.num("currentWorld") == worldIndex, 20000);
        reach(step);
    }

    @Test
    public void aNewGameIsPlayedThroughEveryWorldToTheEnding() throws Exception {
        Harness.newGame();
        assertEquals(100, (int) talk(1).get(0)); // the villager, then the trigger east of him
        walkTo(12, 3, 2);
        Harness.rightDoor(6);
        Harness.gate();
        Harness.fight();
        Harness.win();
        assertTrue(reach(3).contains(42)); // the world card
        world(0, 1, 3);
        assertEquals(19 * 16 + 8, DragonSword.player.pixelX);

        walkTo(17, 17, 4); // the lasso
        walkTo(14, 17, 5); // the fire ring
        walkTo(11, 17, 6); // a dragon scale
        talk(8);
        walkTo(18, 2, 9);
        talk(11);
        talk(13);
        walkTo(3, 18, 14);
        sentTo(21); // whose boss's shot fells the hero at step 17
        assertTrue(reach(18).contains(99));
        world(7, 2, 18);

        talk(20);
        walkTo(18, 2, 21);
        talk(23);
        walkTo(16, 18, 24);
        talk(26);
        talk(27);
        walkTo(2, 2, 28);
        talk(29);
        world(0, 3, 29);
        talk(31);
        talk(32);
        world(0, 4, 32);
        talk(34);
        walkTo(18, 2, 35);
        talk(37);
        talk(38);
        world(0, 5, 38);
        talk(40);
        talk(41);
        world(23, 6, 41);
        talk(43);
        walkTo(12, 2, 44);
        talk(45);
        walkTo(13, 18, 46);
        sentTo(22); // the last boss
        assertEquals(48, Harness.num("storyStep"));
        Harness.fight();
        Harness.win();
        Harness.waitFor(() -> Harness.state() == 12 || Harness.state() == 4 || Harness.state() == 5, 10000);
        for (int i = 0; i < 10 && Harness.state() != 12; i++) {
            Harness.press(53);
            Thread.sleep(300);
        }
        Harness.waitState(12);
        assertEquals(109, Harness.num("messageId"));
        assertEquals(49, Harness.num("storyStep"));
        Harness.press(53);
        Harness.waitState(9); // the statistics
        Harness.press(-7); // its way out
        Harness.waitFor(Harness::menuReady, 5000);

        Harness.press(56); // 新的旅程, below 继续冒险
        Harness.press(53); // a new game in the same session
        Harness.waitState(12);
        Harness.press(53);
        Harness.waitState(2);
        assertEquals(0, Harness.num("storyStep"));
        assertEquals(5, Harness.num("currentMap"));
    }
}
