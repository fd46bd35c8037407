/*
 * Sets gold, goes through the right door to map 6, and reads record 1 of the "DragonSword" store
 * to find the map stored first. It then clears gold and map in memory and calls the private
 * loadGame by reflection. Both values must come back from the save written when the map loaded.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class SaveTest {
    @Test
    public void everyMapLoadSavesTheGame() throws Exception {
        Harness.newGame();
        Harness.set("gold", 321);
        Harness.rightDoor(6);
        DataInputStream save = SettingsStore.openReader("DragonSword", 1);
        assertEquals(6, save.readByte()); // currentMap leads the record
        Harness.set("gold", 0);
        Harness.set("currentMap", 0);
        java.lang.reflect.Method load = DragonSword.class.getDeclaredMethod("loadGame");
        load.setAccessible(true);
        load.invoke(Harness.game);
        assertEquals(321, Harness.num("gold"));
        assertEquals(6, Harness.num("currentMap"));
    }
}
