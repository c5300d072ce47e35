/*
 * Keeps one byte array in an RMS record store that the constructor opens, creating it if needed.
 * read and write use only record 1, and data holds the bytes last read or written, which
 * openStream serves. Each RecordStoreException is rethrown as an IOException with its message, and
 * close releases the store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A one-record RMS store named buildName(prefix, name).
 */
public final class KeyFile {

    public String name;
    public byte[] data = null;
    private RecordStore store;

    public KeyFile(String prefix, String baseName) throws IOException {
        name = buildName(prefix, baseName);
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
    }

    public static String buildName(String prefix, String baseName) {
        // Lowercasing makes names that differ only in case share one store: buildName("Ring",
        // "Main") gives "ring-main".
        return (prefix + "-" + baseName).toLowerCase();
    }

    public static boolean exists(String prefix, String baseName) {
        String wanted = buildName(prefix, baseName);
        // listRecordStores returns null when the MIDlet owns no stores, hence the null check in
        // the loop.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    /** Reads the record into data; null when nothing was written yet. */
    public byte[] read() throws IOException {
        try {
            // Record IDs in a new store start at 1, so the single record added by write is always
            // ID 1.
            data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
        return data;
    }

    public void write(byte[] bytes) throws IOException {
        try {
            // Overwriting instead of adding keeps the store at one record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            data = bytes;
        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
    }

    public InputStream openStream() {
        // Reads whatever data the last read or write left.
        return new ByteArrayInputStream(data);
    }

    public void close() throws IOException {
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
    }
}
