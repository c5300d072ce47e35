/*
 * Reads the layout of one screen from data.xml into parallel arrays indexed by item: itemTypes,
 * optionLabels, itemValues and itemTexts, plus elementCount and baseUrl. loadScreen finds the
 * ekran element whose first attribute matches the requested number, skips every other ekran
 * subtree, and parses the matched screen's children until its end tag. It returns -100 when the
 * loop ends normally. Codes 1 to 3 report a failure to open the file or start the parser, and a
 * parse error returns the step reached, which is held in currentStep.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Ekran xml verilerini okumak icin
 */
public final class ScreenDataParser {

    private boolean firstLoad = true;
    private int tagType;
    private String tagName;
    /**
     * Counts passes of the main loop in the last loadScreen call. It starts at -100 and is reset
     * to 0 at each call.
     */
    int screenIndex = -100;
    /**
     * Name of the last token read in the main loop, still in place after a failure.
     */
    String lastTag = "none";
    int elementCount;
    String[][] optionLabels;
    int[] itemTypes;
    int[][] itemValues;
    String[][] itemTexts;
    String baseUrl;
    /**
     * When true, list elements take their size from attribute 1 instead of attribute 2, and also
     * keep p options whose attribute 1 is 1.
     */
    private boolean useAltCount = false;

    public ScreenDataParser(boolean useAltCount) {
        this.useAltCount = useAltCount;
    }

    /**
     * Xml'den ekran verileri yukleme
     */
    public final int loadScreen(int screen) {
        KXmlParser parser = new KXmlParser();
        InputStreamReader reader = null;
        try {
            // Tries /data.xml first, then /src/data.xml. A missing resource makes the reader
            // constructor throw, and that is caught. If the second attempt fails it returns 1 for
            // an encoding error or 2 for any other error; a setInput failure returns 3.
            reader = new InputStreamReader(getClass().getResourceAsStream("/data.xml"), "UTF-8");
        } catch (Exception e) {
            reader = null;
        }
        if (reader == null) {
            try {
                reader = new InputStreamReader(getClass().getResourceAsStream("/src/data.xml"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return 1;
            } catch (Exception e) {
                return 2;
            }
        }
        try {
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            DataRepository.close(reader);
            return 3;
        }
        System.currentTimeMillis();
        boolean foundScreen = false;
        int listIndex = 0;
        // currentStep records the last stage reached, so a parse error can be located. For
        // example, it is 5 when the main loop's next() fails, 16 while reading a list's options,
        // and 24 to 26 while reading a cho's options.
        int currentStep = -100;
        this.screenIndex = 0;
        // Set again on every call, since the loop below clears it when it ends.
        this.firstLoad = true;
        while (this.firstLoad) {
            this.screenIndex++;
            try {
                currentStep = 5;
                this.tagType = parser.next();
                currentStep = 6;
                this.tagName = parser.getName();
                currentStep = 7;
                this.lastTag = this.tagName;
                // Type 1 is END_DOCUMENT: the file has ended, whether or not the requested screen
                // was found.
                if (this.tagType == 1) {
                    this.firstLoad = false;
                } else {
                    currentStep = 8;
                    if ((this.tagType == 2) && (this.tagName.equals("ekran"))) {
                        // Attribute 0 is the screen number. For the matching screen, attribute 1
                        // gives elementCount and attribute 3 gives the number of items, which
                        // sizes all four item arrays.
                        int index = Integer.parseInt(parser.getAttributeValue(0));
                        currentStep = 9;
                        if (screen == index) {
                            currentStep = 10;
                            this.elementCount = Integer.parseInt(parser.getAttributeValue(1));
                            currentStep = 11;
                            int optionCount = Integer.parseInt(parser.getAttributeValue(3));
                            currentStep = 12;
                            this.itemTypes = new int[optionCount];
                            this.itemValues = new int[optionCount][];
                            this.itemTexts = new String[optionCount][];
                            this.optionLabels = new String[optionCount][];
                            foundScreen = true;
                        } else {
                            currentStep = 91;
                            try {
                                // Skipping the whole subtree of every other screen means their
                                // children never reach the item branches below. An error during
                                // the skip is ignored and reading goes on.
                                parser.skipSubTree();
                            } catch (XmlPullParserException e) {
                            }
                            currentStep = 92;
                        }
                    } else if ((this.tagType != 3) || (!this.tagName.equals("ekran")) || (!foundScreen)) {
                        if ((this.tagType != 2) || (!this.tagName.equals("list")) || (!foundScreen)) {
                            // in and inn items (types 3 and 4) take two labels from attributes 0
                            // and 1, two numbers from attributes 2 and 3, and the text token that
                            // follows. A null text is stored as an empty string.
                            if ((this.tagType == 2) && ((this.tagName.equals("inn")) || (this.tagName.equals("in")))) {
                                currentStep = 18;
                                if (this.tagName.equals("in")) {
                                    this.itemTypes[listIndex] = 3;
                                } else {
                                    this.itemTypes[listIndex] = 4;
                                }
                                this.optionLabels[listIndex] = new String[]{parser.getAttributeValue(0), parser.getAttributeValue(1)};
                                this.itemValues[listIndex] = new int[]{Integer.parseInt(parser.getAttributeValue(2)), Integer.parseInt(parser.getAttributeValue(3))};
                                currentStep = 19;
                                parser.next();
                                String text = parser.getText();
                                currentStep = 21;
                                if (text == null) {
                                    text = "";
                                }
                                this.itemTexts[listIndex] = new String[]{text};
                                currentStep = 22;
                                listIndex++;
                            } else if ((this.tagType == 2) && (this.tagName.equals("cho"))) {
                                // A cho item (type 2) has two labels, one number from attribute 2,
                                // and the option count from attribute 3. Each p child adds its
                                // text in order.
                                int optionCount = Integer.parseInt(parser.getAttributeValue(3));
                                currentStep = 23;
                                this.itemTypes[listIndex] = 2;
                                this.optionLabels[listIndex] = new String[]{parser.getAttributeValue(0), parser.getAttributeValue(1)};
                                this.itemValues[listIndex] = new int[]{Integer.parseInt(parser.getAttributeValue(2))};
                                String[] options = new String[optionCount];
                                boolean parsingOptions = true;
                                int k = 0;
                                currentStep = 24;
                                while (parsingOptions) {
                                    this.tagType = parser.next();
                                    this.tagName = parser.getName();
                                    currentStep = 25;
                                    if ((this.tagType == 2) && (this.tagName.equals("p"))) {
                                        parser.next();
                                        options[k] = parser.getText();
                                        currentStep = 26;
                                        k++;
                                    } else if ((this.tagType == 3) && (this.tagName.equals("cho"))) {
                                        parsingOptions = false;
                                    }
                                }
                                this.itemTexts[listIndex] = options;
                                listIndex++;
                            } else if ((this.tagType == 2) && (this.tagName.equals("base"))) {
                                parser.next();
                                this.baseUrl = parser.getText();
                            }
                        } else {
                            // A list item (type 1) keeps one label, and its size comes from
                            // attribute 2, or from attribute 1 with useAltCount. Only p children
                            // whose attribute 1 is 0, or 1 with useAltCount, are stored, as
                            // attribute 0 for the value and the text. For example, size 3 with p
                            // flags 0, 1, 0 and no useAltCount fills two slots and leaves the
                            // third at 0 and null.
                            int optionCount = Integer.parseInt(parser.getAttributeValue(2));
                            if (this.useAltCount) {
                                optionCount = Integer.parseInt(parser.getAttributeValue(1));
                            }
                            currentStep = 15;
                            this.itemTypes[listIndex] = 1;
                            this.optionLabels[listIndex] = new String[]{parser.getAttributeValue(0)};
                            currentStep = 16;
                            if (optionCount > 0) {
                                int[] values = new int[optionCount];
                                String[] options = new String[optionCount];
                                boolean parsingOptions = true;
                                int k = 0;
                                while (parsingOptions) {
                                    this.tagType = parser.next();
                                    this.tagName = parser.getName();
                                    if ((this.tagType == 2) && (this.tagName.equals("p"))) {
                                        if ((parser.getAttributeValue(1).equals("0")) || ((parser.getAttributeValue(1).equals("1")) && (this.useAltCount))) {
                                            values[k] = Integer.parseInt(parser.getAttributeValue(0));
                                            parser.next();
                                            options[k] = parser.getText();
                                            k++;
                                        }
                                    } else if ((this.tagType == 3) && (this.tagName.equals("list"))) {
                                        parsingOptions = false;
                                    }
                                }
                                this.itemValues[listIndex] = values;
                                this.itemTexts[listIndex] = options;
                            } else {
                                // With a size of 0 or less, no p children are read here, and the
                                // single value is the number in attribute 2.
                                this.itemValues[listIndex] = new int[]{Integer.parseInt(parser.getAttributeValue(2))};
                            }
                            currentStep = 17;
                            listIndex++;
                        }
                    } else {
                        // End of the matched ekran: parsing stops and the method returns success.
                        currentStep = 13;
                        this.firstLoad = false;
                    }
                }
            } catch (XmlPullParserException e) {
                DataRepository.close(reader);
                return currentStep;
            } catch (IOException e) {
                DataRepository.close(reader);
                return currentStep;
            }
        }
        DataRepository.close(reader);
        // -100 means the loop ended normally, whether or not the screen was found.
        return -100;
    }
}
