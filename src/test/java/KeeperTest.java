import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeeperTest {
    @Test
    public void theTreasureKeeperAnswersByWhatTheHeroHolds() throws Exception {
        Harness.newGame();
        Harness.rightDoor(6);
        Harness.rightDoor(0);
        assertEquals(3, DragonSword.npcs[1].kind);
        Harness.talkTo(1); // map 0's second NPC; the talk is handled before the key comes up
        assertEquals(58, Harness.num("messageId")); // no dragon scale yet
        Harness.closeDialog();

        Harness.at(2, 2); // a dragon scale
        Harness.waitState(4);
        assertEquals(113, Harness.num("messageId"));
        Harness.closeDialog();
        Harness.talkTo(1);
        assertEquals(2, Harness.state()); // one to seven scales: he says nothing

        Harness.rightDoor(7);
        Harness.rightDoor(23);
        Harness.at(2, 20); // the armour
        Harness.waitState(4);
        Harness.closeDialog();
        assertEquals(1, DragonSword.unlockFlags[1]);
        Harness.leftDoor(7);
        Harness.leftDoor(0);
        Harness.talkTo(1);
        assertEquals(60, Harness.num("messageId"));
    }
}
