import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
    @Test
    public void wallsStopTheHeroDoorsEntrancesAndTriggersWork() throws Exception {
        Harness.newGame();
        Harness.at(8, 2);
        Harness.walk(50, () -> DragonSword.player.pixelY <= 32); // up to the wall row 0
        Harness.hold(50, 600); // and into it
        assertTrue(DragonSword.player.pixelY > 16 && DragonSword.player.pixelY <= 32); // stopped below row 0
        int y = DragonSword.player.pixelY;
        Harness.hold(56, 300);
        assertTrue(DragonSword.player.pixelY > y);

        Harness.at(11, 3); // the trigger at stage 1 shows text 101 and advances the story
        Harness.set("storyStep", 1);
        Harness.walk(54, () -> Harness.state() == 4);
        assertEquals(101, Harness.num("messageId"));
        assertEquals(2, Harness.num("storyStep"));
        Harness.closeDialog();

        Harness.at(4, 1); // closed entrance
        Harness.walk(50, () -> Harness.state() == 4);
        assertEquals(40, Harness.num("messageId"));
        Harness.closeDialog();

        Harness.at(10, 1); // entrance up into map 6
        Harness.walk(50, () -> Harness.num("currentMap") == 6);
        Harness.arrive(6);
        assertEquals(8 * 16 + 8, DragonSword.player.pixelX); // below its arrival entrance

        Harness.leftDoor(5); // back to map 5, arriving at its right door
        assertTrue(DragonSword.player.pixelX > 14 * 16);
        // the event area opened for stage 1 and later when map 5 loaded again
        assertEquals(0, DragonSword.mapTiles[10 * 16 + 12]);
    }
}
