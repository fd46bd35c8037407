/*
 * Keeps two small byte tables of settings and options in memory and stores the first four settings
 * in a record store named "settings", as four ints in record 1. In each table row 0 holds the keys
 * and row 1 the values, and indexOf maps a key to its column. A write goes through openWriter,
 * which opens the store and a memory buffer, and then closeStores, which replaces the store's
 * contents with the buffer. A read goes through openReader, which copies the record into a stream.
 * The store, buffer and streams are shared static fields, so each write must be closed before the
 * next one starts. Storage errors are caught and ignored.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {

    public static void loadSettings() {
        try {
            recordStore = RecordStore.openRecordStore("settings", true);
            // A new store is seeded with the current in-memory values of the four persisted
            // settings.
            if (recordStore.getNumRecords() == 0) {
                // The store is closed first because openWriter opens it again into the shared
                // field.
                recordStore.closeRecordStore();
                DataOutputStream stream = openWriter("settings", 1);
                for(int index = 0; index < 4; ++index) {
                    stream.writeInt(settingsTable[1][index]);
                }

                stream = null;
                closeStores();
            } else {
                DataInputStream stream = openReader("settings", 1);
                for(int index = 0; index < 4; ++index) {
                    // Each stored int is truncated to a byte.
                    settingsTable[1][index] = (byte)stream.readInt();
                }

                stream = null;
                closeStores();
            }
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Scans every column and keeps the last match, or -1 if there is none. optionsTable lists key
     * 12 twice, so 12 maps to column 5.
     */
    private static int indexOf(int key, byte[][] table) {
        int found = -1;

        for(int index = 0; index < table[0].length; ++index) {
            if (table[0][index] == key) {
                found = index;
            }
        }

        return found;
    }

    public static void setSetting(int key, int value) {
        int index = indexOf(key, settingsTable);
        // The key must be present; -1 throws ArrayIndexOutOfBoundsException before anything is
        // saved.
        settingsTable[1][index] = (byte)value;
        // Only columns 0..3 are persisted. Keys 8 and 16 live in memory only.
        if (index < 4) {
            try {
                DataOutputStream stream = openWriter("settings", 1);

                for(int i = 0; i < 4; ++i) {
                    stream.writeInt(settingsTable[1][i]);
                }

                stream = null;
                closeStores();
            } catch (Exception e) {
                ;
            }
        }

    }

    public static int getSetting(int key) {
        int index = indexOf(key, settingsTable);
        return settingsTable[1][index];
    }

    public static void setOption(int key, int value) throws Exception {
        int index = indexOf(key, optionsTable);
        // Unknown keys are ignored here, unlike setSetting.
        if (index < 0) {
            return;
        }

        optionsTable[1][index] = (byte)value;
    }

    public static int getOption(int key) {
        int index = indexOf(key, optionsTable);
        return optionsTable[1][index];
    }

    public static void setActiveState(int index) {
        activeState = index;
    }

    public static int getActiveState() {
        return activeState;
    }

    public static DataInputStream openReader(String name, int recordId) {
        try {
            // Opens without creating, so a missing store returns null. getRecord returns the
            // bytes, so the store can close at once while reader stays open for closeStores.
            RecordStore store = RecordStore.openRecordStore(name, false);
            reader = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
        	reader = null;
        }

        return reader;
    }

    public static DataOutputStream openWriter(String name, int recordId) {
        try {
        	// If opening fails, the previous writer value is returned.
        	recordStore = RecordStore.openRecordStore(name, true);
        	byteBuffer = new ByteArrayOutputStream();
        	writer = new DataOutputStream(byteBuffer);
        } catch (Exception e) {
            ;
        }

        return writer;
    }

    public static void closeStores() {
        try {
            if (byteBuffer != null) {
                // The buffer is flushed before the streams and store are closed.
                flushToRecord();
            }

            if (writer != null) {
            	writer.close();
            	writer = null;
            }

            if (reader != null) {
            	reader.close();
            	reader = null;
            }

            if (recordStore != null) {
            	recordStore.closeRecordStore();
            	recordStore = null;
            }
        } catch (Exception e) {
        }

    }

    // Replaces the store's contents with the buffered bytes as a single record.
    private static void flushToRecord() {
        try {
            byte[] data = byteBuffer.toByteArray();
            byteBuffer.close();
            byteBuffer = null;
            String name = recordStore.getName();
            // The store is closed first because deleteRecordStore fails on an open store.
            recordStore.closeRecordStore();
            
            // Recreating the store restarts record IDs, so this single record is record 1, the one
            // openReader reads.
            RecordStore.deleteRecordStore(name);
            recordStore = RecordStore.openRecordStore(name, true);
           recordStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
            ;
        }

    }

    public static int menuScreen = 0;
    public static int activeState = 0;
    public static int menuSelection = 0;
    public static int [] menuSelections = null;
    public static boolean redrawDialog = false;
    public static boolean overlayPending = false;
    public static boolean saving = false;
    public static int version = 0;
    public static boolean askLanguage = false;
    private static RecordStore recordStore  = null;
    private static ByteArrayOutputStream byteBuffer = null;
    private static DataOutputStream writer = null;
    private static DataInputStream reader = null;
    /**
     * Row 0 holds the keys and row 1 the values. Columns 0..3 are the ones persisted.
     */
    private static byte [][] settingsTable = new byte[][]{{11, 10, 9, 12, 8, 16}, {0, 0, 0, 0, 0, 0}};
    private static byte [][] optionsTable = new byte[][]{{9, 10, 11, 12, 15, 12}, {0, 0, 0, 0, 0, 0}};
}
