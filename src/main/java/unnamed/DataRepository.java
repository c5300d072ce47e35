/*
 * Reads the bundled XML resources with a kXML pull parser: the dir, out and names lists from
 * main.xml, the operation names of one folder from data<N>.xml, and the server link list from
 * links.xml. getInstance creates the one instance lazily, and the constructor parses main right
 * away. Operation names are cached in two ways: operationCache holds one folder's names at a time,
 * and allOperations holds the combined filtered list once it is built. Every parse method uses the
 * shared loaded, tagType and tagName fields as its loop flag and current token, so each one sets
 * loaded back to true before its loop.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Giris ekranlari veri okumaları
 */
public final class DataRepository {

    /**
     * Loop flag for every parse loop. END_DOCUMENT sets it to false, so each parse method must set
     * it to true again before it starts.
     */
    boolean loaded = true;
    int tagType;
    String tagName;
    private String[] dirNames;
    private String[] operationCache;
    String[] allOperations;
    /**
     * Starts at -1 so that the first call for a folder index of 0 or above reads the file instead
     * of using the empty cache.
     */
    private int cachedIndex = -1;
    Vector linkVector = new Vector();
    Vector pathVector = new Vector();
    Vector resultVector = new Vector();
    String[] outNames;
    String[] optionNames;
    String providerCode;
    int serviceId;
    String serviceName;
    private static DataRepository instance = null;

    /**
     * Parses main before storing itself as the instance, so a new instance already has its name
     * arrays filled.
     */
    private DataRepository() {
        loadMain();
        instance = this;
        System.gc();
    }

    private void loadMain() {
        int i;
        // Parsing is skipped only when both the out and names lists are present; the dir list
        // plays no part in this check.
        if (this.outNames != null && this.optionNames != null) {
            return;
        }
        KXmlParser parser = new KXmlParser();
        // The reader is null when neither resource path exists, and a setInput failure is ignored
        // here.
        InputStreamReader reader = openResource("main");
        this.loaded = true;
        try {
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
        }
        while (this.loaded) {
            try {
                this.tagType = parser.next();
                this.tagName = parser.getName();
                // Tag type 1 is XmlPullParser.END_DOCUMENT, 2 is START_TAG and 3 is END_TAG. The
                // whole file is read, and each dir, out or names element fills its own array
                // wherever it appears.
                if (this.tagType == 1) {
                    this.loaded = false;
                    close(reader);
                    return;
                } else if ((this.tagType == 2) && (this.tagName.equals("ver"))) {
                    Integer.parseInt(parser.getAttributeValue(0));
                } else if ((this.tagType == 2) && (this.tagName.equals("dir"))) {
                    // The first attribute gives the item count, and each p child's text fills the
                    // next slot, so the count must be at least the number of p children.
                    this.dirNames = new String[Integer.parseInt(parser.getAttributeValue(0))];
                    boolean parsingItems = true;
                    i = 0;
                    while (parsingItems) {
                        this.tagType = parser.next();
                        this.tagName = parser.getName();
                        if ((this.tagType == 2) && (this.tagName.equals("p"))) {
                            // Moves from the p start tag to its text token, which getText then
                            // returns.
                            parser.next();
                            this.dirNames[i] = parser.getText();
                            i++;
                        } else if ((this.tagType == 3) && (this.tagName.equals("dir"))) {
                            parsingItems = false;
                        }
                    }
                } else if ((this.tagType == 2) && (this.tagName.equals("out"))) {
                    this.outNames = new String[Integer.parseInt(parser.getAttributeValue(0))];
                    boolean parsingItems = true;
                    int i2 = 0;
                    while (parsingItems) {
                        this.tagType = parser.next();
                        this.tagName = parser.getName();
                        if ((this.tagType == 2) && (this.tagName.equals("p"))) {
                            parser.next();
                            this.outNames[i2] = parser.getText();
                            i2++;
                        } else if ((this.tagType == 3) && (this.tagName.equals("out"))) {
                            parsingItems = false;
                        }
                    }
                } else if ((this.tagType == 2) && (this.tagName.equals("names"))) {
                    this.optionNames = new String[Integer.parseInt(parser.getAttributeValue(0))];
                    boolean parsingItems = true;
                    i = 0;
                    while (parsingItems) {
                        this.tagType = parser.next();
                        this.tagName = parser.getName();
                        if ((this.tagType == 2) && (this.tagName.equals("p"))) {
                            parser.next();
                            this.optionNames[i] = parser.getText();
                            i++;
                        } else if ((this.tagType == 3) && (this.tagName.equals("names"))) {
                            parsingItems = false;
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                close(reader);
                return;
            } catch (IOException ie) {
                close(reader);
                return;
            }
        }
    }

    /**
     * Returns the stored dir list, and calls loadMain again only while that list is null.
     */
    public final String[] getDirNames() {
        if (this.dirNames != null) {
            return this.dirNames;
        }
        loadMain();
        System.gc();
        return this.dirNames;
    }

    /**
     * Islem adlarini yukler
     */
    public final String[] loadOperations(int folderIndex, ResultCallback callback) {
        String[] opers;
        // A cache hit needs both the same folder index and a non-null array, so a folder whose
        // last read failed is read again.
        if (this.cachedIndex == folderIndex) {
            if (this.operationCache != null) {
                opers = this.operationCache;
                return opers;
            }
        }
        if (callback != null) {
            callback.onProgress(5);
        }
        this.cachedIndex = folderIndex;
        // Dropped until this folder is read, so that a failed read is not later answered with the
        // names of another folder.
        this.operationCache = null;
        KXmlParser parser = new KXmlParser();
        // Folder N comes from data<N>.xml through openResource; for example, index 2 reads
        // data2.xml.
        InputStreamReader reader = openResource(new StringBuffer().append("data").append(folderIndex).toString());
        this.loaded = true;
        String[] operNames = null;
        int operCount = 0;
        try {
            parser.setInput(reader);
            if (callback != null) {
                callback.onProgress(10);
            }
        } catch (XmlPullParserException e) {
        }
        while (this.loaded) {
            try {
                this.tagType = parser.next();
                this.tagName = parser.getName();
                if (this.tagType == 1) {
                    this.loaded = false;
                    break;
                } else if ((this.tagType == 2) && (this.tagName.equals("oper"))) {
                    if (operCount == 0) {
                        // The array size comes from attribute 3 of the first oper element, and
                        // each name is taken from attribute 1. The count attribute of later oper
                        // elements is never read.
                        operNames = new String[Integer.parseInt(parser.getAttributeValue(3))];
                    }
                    operNames[operCount] = parser.getAttributeValue(1);
                    operCount++;
                    // While names are still missing, progress is reported on every fifth name as
                    // operCount + 10, capped at 95. For example, 10 names reports 20 and 90 names
                    // reports 95.
                    if (operCount < operNames.length) {
                        if (callback != null && operCount % 5 == 0) {
                            int progress = operCount;
                            if (operCount > 85) {
                                progress = 85;
                            }
                            callback.onProgress(progress + 10);
                        }
                        // Skips the oper element's children, so the next START_TAG seen is the
                        // next oper or some other element.
                        parser.skipSubTree();
                    } else {
                        // Once the declared count is reached, the file is closed early and the
                        // full array is cached and returned.
                        this.operationCache = operNames;
                        if (callback != null) {
                            callback.onProgress(100);
                        }
                        close(reader);
                        opers = operNames;
                        return opers;
                    }
                }
            } catch (XmlPullParserException e) {
                close(reader);
                return null;
            } catch (IOException ie) {
                close(reader);
                return null;
            }
        }
        // Reached when END_DOCUMENT comes before the declared count. In that case the array is
        // cached and returned with null in its unfilled slots, or null is cached and returned if
        // no oper element was seen.
        close(reader);
        if (callback != null) {
            callback.onProgress(100);
        }
        this.operationCache = operNames;
        opers = operNames;
        return opers;
    }

    /**
     * Opens name.xml at the classpath root, then under /src/, as UTF-8. For a missing resource,
     * getResourceAsStream gives null and the InputStreamReader constructor then throws; that
     * exception is caught. The result is null when both paths fail.
     */
    final InputStreamReader openResource(String name) {
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".xml").toString()), "UTF-8");
        } catch (Exception e) {
        }
        if (reader != null) {
            return reader;
        }
        try {
            reader = new InputStreamReader(getClass().getResourceAsStream(new StringBuffer().append("/src/").append(name).append(".xml").toString()), "UTF-8");
            return reader;
        } catch (Exception e) {
            return reader;
        }
    }

    /**
     * Closes a reader from openResource, which may be null; a failed close is ignored.
     */
    static void close(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Filtre gore islem listesi
     */
    public final String[] loadAllOperations(int[][] selectedIndices, ResultCallback callback) {
        int i;
        // The list is built only once. After the first result is stored, every later call returns
        // it whatever its arguments are.
        if (this.allOperations != null) {
            return this.allOperations;
        }
        if (callback != null) {
            callback.onProgress(5);
        }
        // selectedIndices[0][0] is the slot where the two extra operations go, and each row i from
        // 1 on holds ascending operation positions in folder i - 1. Rows are copied in order
        // starting at slot 0, so [0][0] must equal the sum of the row lengths. For example,
        // {{3},{0,2},{},{4}} gives 5 slots: two names from data0, one from data2, then the two
        // extras.
        String[] result = new String[(selectedIndices[0][0] + 2)];
        int resultIndex = 0;
        for (i = 1; i < selectedIndices.length; i++) {
            if (callback != null) {
                // The integer division happens first. With four rows the step is 90 / 3 = 30,
                // which reports 35, 65 and 95.
                callback.onProgress((90 / (selectedIndices.length - 1) * i) + 5);
            }
            int operIndex = 0;
            String[] opers = null;
            // A null or empty row skips its folder without opening the file.
            if (!(selectedIndices[i] == null || selectedIndices[i].length == 0)) {
                operIndex = selectedIndices[i].length;
                opers = loadFilteredOperations(i - 1, selectedIndices[i]);
            }
            for (int j = 0; j < operIndex; j++) {
                result[resultIndex + j] = opers[j];
            }
            resultIndex += operIndex;
        }
        result[selectedIndices[0][0]] = Strings.extraOperationFirst;
        result[selectedIndices[0][0] + 1] = Strings.extraOperationSecond;
        this.allOperations = result;
        if (callback != null) {
            callback.onProgress(100);
        }
        return result;
    }

    /**
     * Walks one folder's oper elements in file order, counting them in totalCount, and takes
     * attribute 1 of each oper whose position equals the next wanted index. The indices must be
     * ascending. For example, {1, 3} skips oper 0, takes oper 1, skips oper 2, takes oper 3 and
     * then stops.
     */
    private String[] loadFilteredOperations(int folderIndex, int[] selectedIndices) {
        KXmlParser parser = new KXmlParser();
        InputStreamReader reader = openResource(new StringBuffer().append("data").append(folderIndex).toString());
        this.loaded = true;
        String[] selectedNames = new String[selectedIndices.length];
        int totalCount = 0;
        int selectedIndex = 0;
        try {
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
        }
        while (this.loaded) {
            try {
                this.tagType = parser.next();
                this.tagName = parser.getName();
                if (this.tagType == 1) {
                    this.loaded = false;
                    break;
                } else if ((this.tagType == 2) && (this.tagName.equals("oper"))) {
                    if (totalCount != selectedIndices[selectedIndex]) {
                        totalCount++;
                        parser.skipSubTree();
                    } else {
                        selectedNames[selectedIndex] = parser.getAttributeValue(1);
                        totalCount++;
                        selectedIndex++;
                        // This break leaves the while loop once every wanted name has been found,
                        // so the rest of the file is not read.
                        if (selectedIndex >= selectedNames.length) {
                            break;
                        }
                        parser.skipSubTree();
                    }
                }
            } catch (XmlPullParserException e) {
                close(reader);
                return null;
            } catch (IOException ie) {
                close(reader);
                return null;
            }
        }
        // If the file ends before every wanted index is reached, the unfilled slots stay null.
        close(reader);
        return selectedNames;
    }

    /**
     * Creates the instance on the first call, and that construction also parses main.
     */
    public static DataRepository getInstance() {
        if (instance == null) {
            instance = new DataRepository();
        }
        return instance;
    }

    /**
     * Sevice links.xml server adreslerini okur
     */
    final String[] loadLinks() {
        // Reads links.xml. The first attribute of the links element sizes the array, and each p
        // text fills the next slot. Returns null when setInput or parsing fails, and also when no
        // links element is found.
        String[] linkArray = null;
        KXmlParser parser = new KXmlParser();
        InputStreamReader reader = openResource("links");
        this.loaded = true;
        try {
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        }
        while (this.loaded) {
            try {
                this.tagType = parser.next();
                this.tagName = parser.getName();
                if (this.tagType == 1) {
                    this.loaded = false;
                    break;
                } else if ((this.tagType == 2) && (this.tagName.equals("links"))) {
                    linkArray = new String[Integer.parseInt(parser.getAttributeValue(0))];
                    boolean parsingItems = true;
                    int i = 0;
                    while (parsingItems) {
                        this.tagType = parser.next();
                        this.tagName = parser.getName();
                        if ((this.tagType == 2) && (this.tagName.equals("p"))) {
                            parser.next();
                            linkArray[i] = parser.getText();
                            i++;
                        } else if ((this.tagType == 3) && (this.tagName.equals("links"))) {
                            parsingItems = false;
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                return null;
            } catch (IOException ie) {
                return null;
            }
        }
        return linkArray;
    }
}
