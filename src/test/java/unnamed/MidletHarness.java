package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the stand-in server and the real MIDlet in MicroEmulator's Headless host (memory RMS)
 * inside the test JVM, and drives the screens as MainMenuCanvas does: through
 * ScreenController.handleInput and the current DataView's arrays. Each test class runs in a JVM
 * of its own (surefire reuseForks=false), since the MIDlet keeps singletons.
 */
public abstract class MidletHarness {

    static final String USER = "10001";
    static final String PASSWORD = "2024";
    static final String PASSPHRASE = "phrase123";

    static StandInServer server;
    static ScreenController controller;
    static FileLock portLock;

    /** The admin password the stand-in hands out with the key card; null for none. */
    static String adminPassword = null;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // links.xml names one port: test JVMs that run side by side take turns
        portLock = new RandomAccessFile(new File(System.getProperty("java.io.tmpdir"), "lastMIDlet-8765.lock"), "rw")
                .getChannel().lock();
        server = StandInServer.start(8765, USER, PASSWORD, adminPassword);
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad",
                "target/lastMIDlet.jad", "src.lastMIDlet" });
        long end = System.currentTimeMillis() + 30000;
        while ((controller = ScreenController.getInstance(null)) == null || controller.screen == null) {
            if (System.currentTimeMillis() > end) {
                fail("the main screen did not come up");
            }
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static DataView view() {
        return controller.currentScreen();
    }

    /** Every heading, caption and entry of the current screen, one per line. */
    static String text() {
        StringBuffer b = new StringBuffer();
        String[][] items = view().getItems(), details = view().getDetails();
        for (int i = 0; items != null && i < items.length; i++) {
            for (int j = 0; items[i] != null && j < items[i].length; j++) {
                b.append(items[i][j]).append('\n');
            }
            for (int j = 0; details != null && i < details.length && details[i] != null && j < details[i].length; j++) {
                b.append(details[i][j]).append('\n');
            }
        }
        return b.toString();
    }

    static void waitFor(String fragment) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (text().indexOf(fragment) < 0) {
            if (System.currentTimeMillis() > end) {
                fail("no \"" + fragment + "\" on the screen:\n" + text());
            }
            Thread.sleep(50);
        }
    }

    static void assertShows(String fragment) {
        assertTrue("no \"" + fragment + "\" on the screen:\n" + text(), text().indexOf(fragment) >= 0);
    }

    /**
     * Fire on the menu entry labelled entry, with the fields (rows of type 3 and 4) filled in order
     * with fields, as MainMenuCanvas sends it: {"1", v0, v1, ...}.
     */
    static void choose(String entry, String... fields) {
        int[][] counts = view().getCounts();
        String[][] details = view().getDetails();
        String[] values = new String[counts.length + 1];
        values[0] = "1";
        int field = 0;
        boolean found = false;
        for (int i = 0; i < counts.length; i++) {
            switch (counts[i][0]) {
            case 1:
                int index = 0;
                for (int j = 0; details[i] != null && j < details[i].length; j++) {
                    if (!found && details[i][j].equals(entry)) {
                        index = j;
                        found = true;
                    }
                }
                values[i + 1] = Integer.toString(index);
                break;
            case 2:
                values[i + 1] = Integer.toString(counts[i].length > 1 ? counts[i][1] : 0);
                break;
            case 3:
            case 4:
                values[i + 1] = field < fields.length ? fields[field++] : details[i][0];
                break;
            default:
                values[i + 1] = "";
            }
        }
        assertTrue("no entry \"" + entry + "\" on the screen:\n" + text(), found);
        controller.handleInput(values);
    }

    /** The Back command. */
    static void back() {
        controller.handleInput(new String[] { "2" });
    }

    /** OK on the key field of the key screen: the key is submitted with 999999 in the menu slot. */
    static void enterKey(String key) {
        controller.handleInput(new String[] { "1", key, "999999" });
    }

    /**
     * Key setup as a first-time user does it: key card, key generation, upload, then back to the
     * main menu with the key loaded.
     */
    static void setUpKeys() throws InterruptedException {
        choose(Strings.firstChoiceLabel);
        choose(Strings.getKeyCard);
        choose(Strings.ok, USER, PASSWORD);
        waitFor(Strings.finished);
        choose(Strings.yes);
        choose(Strings.ok, PASSPHRASE, PASSPHRASE);
        waitFor(Strings.proceed);
        choose(Strings.proceed);
        choose(Strings.ok, USER, PASSWORD);
        waitFor(Strings.uploadResult);
        choose(Strings.yes);
    }
}
