/*
 * Starts a new game and checks its map, its starting position and that a "DragonSword" record
 * store exists. Then it chooses a new journey again from the menu. The warning screen leads to
 * message 47 with the store already deleted, and the fresh game resets gold, set to 77 beforehand,
 * to 0 on map 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NewGameTest {
    /**
     * True only when the list is non-null and names "DragonSword"; listRecordStores gives null
     * when the MIDlet owns no stores.
     */
    static boolean saved() {
        String[] stores = RecordStore.listRecordStores();
        return stores != null && Arrays.asList(stores).contains("DragonSword");
    }

    @Test
    public void newJourneyWarnsDeletesTheSaveAndStartsOnMap5() throws Exception {
        Harness.newGame();
        assertEquals(5, Harness.num("currentMap"));
        assertEquals(72, DragonSword.player.pixelX);
        assertEquals(64, DragonSword.player.pixelY);
        assertTrue(saved());
        Harness.set("gold", 77);

        Harness.press(-7);
        Harness.waitFor(Harness::menuReady, 5000);
        Harness.press(56); // 继续冒险 is listed first now
        Harness.press(53);
        Harness.waitFor(() -> SettingsStore.menuScreen == 6, 5000); // 注意
        Harness.press(53);
        Harness.waitState(12);
        assertEquals(47, Harness.num("messageId"));
        assertFalse(saved());
        Harness.press(53);
        Harness.waitState(2);
        assertEquals(0, Harness.num("gold"));
        assertEquals(5, Harness.num("currentMap"));
    }
}
