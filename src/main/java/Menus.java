/*
 * Saves and finds per-difficulty records in an RMS record store. submit packs the ints after a
 * difficulty byte and adds or overwrites the record that find locates, and isNewPlayer asks find
 * whether Campaign.difficulty has one. Each call opens the store, creating it when absent, and
 * closes it again.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The player's records: a record store with one record per difficulty, its first byte the
 * difficulty and then the record's ints.
 */
public final class Menus {

    private static final String STORE = "records";

    /** True while there is no record for Campaign.difficulty: a new player. */
    public static boolean isNewPlayer() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            int id = find(store, Campaign.difficulty);
            store.closeRecordStore();
            // RMS record ids start at 1, so find's 0 means there is no record for this difficulty.
            return id == 0;
        } catch (RecordStoreException e) {
            // A store that can't be opened or read counts as a new player.
            return true;
        }
    }

    public static void submit(int[] record, int difficulty) {
        byte[] data = new byte[1 + record.length * 4];
        data[0] = (byte) difficulty;
        for (int i = 0; i < record.length; i++) {
            for (int b = 0; b < 4; b++) {
                // Most significant byte first: 258 is stored as 0, 0, 1, 2 after the difficulty
                // byte.
                data[1 + i * 4 + b] = (byte) (record[i] >> (24 - b * 8));
            }
        }
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            int id = find(store, difficulty);
            // The first save adds a record and later saves overwrite it, so each difficulty keeps
            // one record.
            if (id == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(id, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            MessageLog.addLine(e.toString(), false);
        }
    }

    private static int find(RecordStore store, int difficulty) throws RecordStoreException {
        // Walks the record ids in no set order and returns the first whose first byte equals the
        // difficulty.
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            if (store.getRecord(id)[0] == difficulty) {
                return id;
            }
        }
        return 0;
    }
}
