/*
 * Loads map 5 again through the private loadMap and checks one value from each kind of record it
 * fills: the door and its target map, entrances, the event area, three NPCs with their kinds and
 * schedules, the items, a trigger's text number, the monster, and the tile codes marking solid
 * tiles. The fields are static on DragonSword or read by name, so they describe whichever map was
 * loaded last.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class LoadMapTest {
    @Test
    public void eachRecordTypeLandsInItsTable() throws Exception {
        Harness.newGame();
        Method load = DragonSword.class.getDeclaredMethod("loadMap", int.class);
        load.setAccessible(true);
        load.invoke(Harness.game, 5);
        assertEquals(16, DragonSword.mapCols);
        assertEquals(14, DragonSword.mapRows);
        assertEquals(1, Harness.num("doorCount"));
        assertEquals(6, ((byte[]) Harness.get("doorData"))[4]); // its target map
        assertEquals(2, DragonSword.entranceCount); // entrances
        assertEquals(-1, DragonSword.entranceData[6 + 5]);
        assertEquals(1, Harness.num("gateCount")); // event area
        assertEquals(3, DragonSword.npcCount); // NPCs, the first with dialog row 1
        assertEquals(1, DragonSword.npcs[1].kind); // potion shop
        assertEquals(2, DragonSword.npcs[2].kind); // upgrade shop
        assertEquals(1 + 9 + 2, DragonSword.npcSchedules[0].length);
        assertEquals(0, DragonSword.npcSchedules[1][0]);
        assertEquals(3, DragonSword.entityCount); // items
        assertEquals(12, DragonSword.entityData[2]);
        // & 255 reads the byte as unsigned, since a text number above 127 would come back negative
        // otherwise.
        assertEquals(101, DragonSword.triggerData[5] & 255); // trigger text
        assertEquals(1, Harness.num("monsterCount")); // the monster
        // glyph codes 1 and 5: tiles 0-5 open, 6-9 solid, 10-11 open
        assertEquals(0, DragonSword.tileCodes[5]);
        assertEquals(1, DragonSword.tileCodes[6]);
        assertEquals(1, DragonSword.tileCodes[9]);
        assertEquals(0, DragonSword.tileCodes[10]);
    }
}
