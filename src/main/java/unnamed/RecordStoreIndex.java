package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Maps strings to decimal index strings, one record per string, so index i is record id i. All
 * instances share one static store.
 */
final class RecordStoreIndex {

    private Hashtable indexByKey = new Hashtable();
    private Vector keysByIndex = new Vector();
    static RecordStore store = null;
    private static String storeName = null;

    /**
     * Record ids start at 1, so this null keeps keysByIndex positions equal to record ids.
     */
    private void reserveIndex() {
        // Reserve the zero index, non-indexed keys will use it.
        keysByIndex.addElement(null);
    }

    public RecordStoreIndex(String prefix, String baseName) throws Exception {
    	reserveIndex();
        // Opened only once; later instances reuse the first store and its name.
        if (store == null) {
            try {
                storeName = KeyFile.buildName(prefix, baseName);
                store = RecordStore.openRecordStore(storeName, true);
            } catch (Exception e) {
                new StringBuffer("S0901:").append(e.getMessage());
                Dialogs.reset();
                throw e;
            }
        }
    }

    /**
     * Recreates the store empty. It needs storeName from the other constructor, else it throws
     * IOException. The store is closed before the delete because RMS will not delete an open
     * store.
     */
    public RecordStoreIndex() throws Exception {
        reserveIndex();
        if (storeName == null) {
            throw new IOException("S0902:");
        }
        try {
            if (store != null) {
                store.closeRecordStore();
                store = null;
                RecordStore.deleteRecordStore(storeName);
            }
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            store = null;
            new StringBuffer("S0903:").append(e.getMessage());
            Dialogs.reset();
            throw e;
        }
    }

    public final String storeString(String key) {
        Object o;
        // Hashtable takes no null key, so null is never looked up or cached; each null gets a
        // record of its own.
        if (key != null && (o = indexByKey.get(key)) != null) {
            return (String)o;
        }

        // The next record id, assuming ids were handed out without gaps.
        int index = keysByIndex.size();
        try {
            // null is written as the byte -1 and "" as a single 0, so loadStore can tell them
            // apart from each other and from text.
            byte[] data = (key == null ? new byte[] { -1 }
                          : key.equals("") ? new byte[1]
                          : key.getBytes());
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            new StringBuffer("S0904:").append(e.getMessage());
            Dialogs.reset();
            // Nothing was written, so no index is handed out for it.
            return null;
        }

        String indexString = Integer.toString(index, 10);
        if (key != null)
            indexByKey.put(key, indexString);
        keysByIndex.addElement(key);

        return indexString;
    }

    public final String getString(String indexString) {
        return (String)keysByIndex.elementAt(Integer.parseInt(indexString, 10));
    }

    /**
     * Expects a fresh instance, since loaded keys are appended after the reserved slot. Returns 1
     * if the record count cannot be read, 2 when a single record holds a serialized map, -1 after
     * loading one key per record.
     */
    public final int loadStore() {
        String key;
        int numRecords;
        try {
            numRecords = store.getNumRecords();
        } catch (Exception e) {
            return 1;
        }
        if (numRecords == 1) {
            try {
                byte[] data = store.getRecord(1);
                Hashtable table = (new QueryString(data, 0)).map;
                if (table != null) {
                    keysByIndex = new Vector();
                    // table.size() + 1 empty slots, so indices up to table.size() can be set while
                    // slot 0 stays empty.
                    for (int i = 0; i <= table.size(); i++)
                        keysByIndex.addElement(null);

                    for (Enumeration e = table.keys(); e.hasMoreElements() ;) {
                        // Put in the indexByKey hashtable the original
                        // key/index pairs.
                        if ((key = (String)e.nextElement()) != null) {
                            // Map keys are index strings and values the stored strings; values
                            // starting with '*' are skipped. A key that is no index throws, so a
                            // record holding one stored string is loaded below.
                            String value = (String)table.get(key);
                            int slot = Integer.parseInt(key);
                            if (value != null && (value.length() == 0 || value.charAt(0) != '*')) {
                                indexByKey.put(value, key);
                                keysByIndex.setElementAt(value, slot);
                            }
                        }
                    }
                    return 2;
                }
                return 2;
            } catch (Exception e) {
                new StringBuffer("S0905:").append(e.getMessage());
                Dialogs.reset();
                // Whatever the map put in is dropped, leaving only the reserved slot.
                keysByIndex.setSize(1);
                indexByKey.clear();
            }
            // Fall through and load all the keys
        }
        for (int i = 1; i <= numRecords; i++) {
            String indexString = Integer.toString(i, 10);
            try {
                byte[] data = store.getRecord(i);
                if (data == null || (data.length == 1 && data[0] == -1)) { // NULL
                    key = null;
                } else if (data.length == 1 && data[0] == 0) { // ""
                    key = "";
                } else {
                    // Decoded with the same default charset that getBytes used in storeString.
                    key = new String(data);
                }
                if (key != null)
                    indexByKey.put(key, indexString);
                keysByIndex.addElement(key);
            } catch (Exception e) {
                new StringBuffer("S0906:").append(i).append(" ").append(e.getMessage());
                Dialogs.reset();
            }
        }
        return -1;
    }
}
