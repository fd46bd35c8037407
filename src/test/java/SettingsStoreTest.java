/*
 * Checks the "settings" record. setSetting writes keys 11, 10, 9 and 12 as four ints, and
 * loadSettings reads them back. Key 16 stays out of the record and keeps its in-memory value
 * across a reload. A second test checks that setOption ignores an unknown key.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class SettingsStoreTest {
    @Test
    public void theFirstFourSettingsAreStoredAsIntsAndReadBackAsBytes() throws Exception {
        Harness.start();
        SettingsStore.setSetting(11, 300); // held as a byte: 300 & 255 = 44
        SettingsStore.setSetting(12, 7);
        SettingsStore.setSetting(16, 1); // key 16 lives in memory only
        DataInputStream record = SettingsStore.openReader("settings", 1);
        assertEquals(44, record.readInt()); // keys 11, 10, 9, 12 in that order
        assertEquals(0, record.readInt());
        assertEquals(SettingsStore.getSetting(9), record.readInt());
        assertEquals(7, record.readInt());
        // Nothing follows the four ints, so key 16 was not written.
        assertEquals(0, record.available());

        SettingsStore.setSetting(11, 0);
        SettingsStore.setSetting(12, 0);
        // Each setSetting rewrote the record, so it now holds 0 for keys 11 and 12; key 16 is not
        // in it and keeps its value of 1.
        SettingsStore.loadSettings();
        assertEquals(0, SettingsStore.getSetting(11));
        assertEquals(1, SettingsStore.getSetting(16));
    }

    @Test
    public void unknownOptionKeysAreIgnoredAndKey12UsesItsLastEntry() throws Exception {
        Harness.start();
        SettingsStore.setOption(99, 1);
        SettingsStore.setOption(12, 3);
        assertEquals(3, SettingsStore.getOption(12));
        // optionsTable is private, so it is read by reflection.
        assertEquals(0, ((byte[][]) Harness.read(SettingsStore.class, null, "optionsTable"))[1][3]);
    }
}
