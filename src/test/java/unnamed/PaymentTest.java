package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import src.lastMIDlet;

/** Payments through the gateway stand-in, deferred payments, favourites, operator settings, recent numbers. */
public class PaymentTest extends MidletHarness {

    static final String MOBILE = "Мобильная связь", HOME = "Коммунальные услуги и интернет";
    /**
     * Static for the same reason as the harness state: one MIDlet per JVM, a new test instance per
     * method.
     */
    static boolean keysReady;

    /** Shadows the harness's start so that the key card carries an admin password. */
    @BeforeClass
    public static void startMidlet() throws Exception {
        // Must be set before the harness start, which passes it to StandInServer.start; JUnit runs
        // only this shadowing method, not the superclass's own.
        adminPassword = "adm1n";
        MidletHarness.startMidlet();
    }

    /** Keys once, then every test starts on the main menu. */
    @Before
    public void mainMenu() throws Exception {
        if (!keysReady) {
            waitFor(Strings.keyPrompt);
            setUpKeys();
            keysReady = true;
        }
        // Screens are removed until the menu is on top; the menu is then refreshed, and in every
        // case shown again.
        if (!(view() instanceof MenuModel)) {
            while (!(view() instanceof MenuModel))
                controller.removeScreen(view());
            view().refresh(); // as when the last screen closes itself
        }
        controller.showCurrentScreen();
    }

    static void open(String directory, String operator) {
        choose("Платежи");
        choose(directory);
        choose(operator);
    }

    static lastMIDlet midlet() {
        return (lastMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** The phone's next screen of the given kind other than previous, as the user sees it. */
    static Displayable shown(Class kind, Displayable previous) throws InterruptedException {
        // Polls for up to 200 × 25 ms = 5 seconds.
        for (int i = 0; i < 200; i++) {
            Displayable d = Display.getDisplay(midlet()).getCurrent();
            // Skipping previous returns only a newly shown screen; with null any screen of the
            // kind counts.
            if (d != previous && kind.isInstance(d))
                return d;
            Thread.sleep(25);
        }
        fail("no " + kind.getName() + " shown");
        return null;
    }

    /** The command labelled label on d, as the phone offers it. */
    static Command command(Displayable d, String label) throws Exception {
        // MIDP's Displayable has no public way to list its commands, so the emulator's method is
        // read through reflection with access checks off.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++)
            if (((Command) commands.elementAt(i)).getLabel().equals(label))
                return (Command) commands.elementAt(i);
        fail("no command " + label);
        return null;
    }

    /**
     * Returns the first match in history order; records lacking the key give null, which never
     * equals value.
     */
    static HistoryRecord record(String key, String value) {
        Vector all = SessionManager.instance.getHistory().listEntries(null, -1, Strings.historyFilter);
        for (int i = 0; i < all.size(); i++)
            if (value.equals(((HistoryRecord) all.elementAt(i)).fields.get(key)))
                return (HistoryRecord) all.elementAt(i);
        fail("no history record with " + key + "=" + value);
        return null;
    }

    /** From an operator's form: its settings, the admin password, then the rate setup saved. */
    static void setRate(int type, String fee) {
        choose(Strings.extraAction);
        choose(Strings.rateSetup);
        choose(Strings.ok, adminPassword);
        // choose sends counts[i][1] for type-2 rows, so writing it here picks the rate type sent
        // with Save.
        view().getCounts()[1][1] = type;
        choose(Strings.save, fee);
        assertShows(Strings.settingsSaved);
        choose(Strings.ok);
        // After the saved notice, Back leaves the rate screen for the operator's form.
        back();
    }

    @Test
    public void paymentWalksCheckPayAndStatusAndIsDoneInHistory() throws Exception {
        open(HOME, "Квартплата");
        // Set before choose reads it, because choose copies this slot into its input.
        view().getCounts()[1][1] = 1; // tariff "Льготный", value 2
        choose(Strings.primaryAction, "123456", "250", "");
        choose(Strings.confirm);
        waitFor(Strings.paymentDone);
        assertShows(Strings.checkStage + " OK\n" + Strings.payStage + " OK\n" + Strings.statusStage + " OK");
        HistoryRecord record = record("ACCOUNT", "123456");
        assertEquals(100, record.type);
        assertEquals("2", record.fields.get("TARIFF"));
        assertEquals("250.00", record.getAmount());
    }

    @Test
    public void numberIsRefusedByTheFormWhenEmptyAndByTheServerWhenWrong() throws Exception {
        open(MOBILE, "МТС");
        choose(Strings.primaryAction, "", "100", "");
        assertShows(Strings.invalidFieldPrefix);
        choose(Strings.ok);
        choose(Strings.primaryAction, "916123456*", "100", "");
        choose(Strings.confirm);
        waitFor(Strings.errorText8);
        assertShows(Strings.retry + " " + Strings.paymentLabel);
        // The number the server refused is still kept in history, with type 8.
        assertEquals(8, record("NUMBER", "916123456*").type);
    }

    @Test
    public void amountRules() throws Exception {
        open(MOBILE, "МегаФон");
        choose(Strings.primaryAction, "9031112233", "0", "0");
        assertShows(Strings.missingField);
        choose(Strings.ok);
        choose(Strings.primaryAction, "9031112233", "20000", "");
        choose(Strings.confirm);
        waitFor(Strings.errorText21);
        choose(Strings.ok);
        // Rate type 1 takes a percentage: 2.5% of 200 is 5, so 195.00 is paid on; with 100 in the
        // third field the total is 100 + 2.5 = 102.50.
        setRate(1, "2.5");
        choose(Strings.primaryAction, "9031112233", "200", "");
        assertShows(Strings.amountLabel + ": 195.00");
        back();
        choose(Strings.primaryAction, "9031112233", "0", "100");
        assertShows(Strings.amountAllLabel + ": 102.50");
        back();
        // A fixed fee of 300 exceeds the amount of 200, which leaves a negative sum.
        setRate(0, "300");
        choose(Strings.primaryAction, "9031112233", "200", "");
        assertShows(Strings.negativeAmount);
    }

    @Test
    public void deferredPaymentIsQueuedIntoHistory() throws Exception {
        open(MOBILE, "МТС");
        choose(Strings.primaryAction, "9167770000", "30", "");
        choose(Strings.deferAction);
        assertShows(Strings.paymentQueued);
        HistoryRecord record = record("NUMBER", "9167770000");
        assertEquals(1002, record.type);
        assertEquals(2, record.categoryIndex);
    }

    /** Favourites, then their editing, then the first directory's operators. */
    static List editFavourites() throws InterruptedException {
        // Leaves the DataView screens for LCDUI lists: selects the first directory and waits for
        // its operators, a list other than the directory list.
        choose("Платежи");
        choose(Strings.favorites);
        choose(Strings.favoritesEdit);
        List directories = (List) shown(List.class, null);
        directories.setSelectedIndex(0, true);
        midlet().commandAction(List.SELECT_COMMAND, directories);
        return (List) shown(List.class, directories);
    }

    @Test
    public void favouritesAreTickedSavedAndOpened() throws Exception {
        List operators = editFavourites();
        // The operators' list holds three entries; the first is unticked and the other two ticked,
        // which the checks below show as МТС gone and Билайн listed.
        operators.setSelectedFlags(new boolean[] { false, true, true });
        midlet().commandAction(command(operators, Strings.save), operators);
        // Saving goes back to the directory list, and Back there returns to the DataView screens.
        List directories = (List) shown(List.class, operators);
        midlet().commandAction(command(directories, Strings.back), directories);
        choose(Strings.favorites);
        assertShows("Билайн");
        assertFalse(text().indexOf("МТС") >= 0);
        choose("МегаФон");
        assertEquals("МегаФон", view().getItems()[0][0]);
        assertShows(Strings.primaryAction);
    }

    @Test
    public void favouritesStartEmptyWhenTheirRecordIsUnreadable() throws Exception {
        KeyFile file = new KeyFile(lastMIDlet.keyStart, "FAVORITES_DATA");
        file.write(new byte[] { 0, 0, 0, 1 }); // a total with no groups after it
        file.close();
        DataRepository.getInstance().allOperations = null; // the list is read anew, as after a start
        List operators = editFavourites();
        // getSelectedFlags returns how many entries are ticked; zero means the unreadable record
        // gave an empty set.
        assertEquals(0, operators.getSelectedFlags(new boolean[operators.size()]));
        midlet().commandAction(command(operators, Strings.back), operators);
        List directories = (List) shown(List.class, operators);
        midlet().commandAction(command(directories, Strings.back), directories);
    }

    @Test
    public void commissionSetupNeedsTheAdminPasswordAndIsUsedInTheNextConfirmation() throws Exception {
        open(MOBILE, "Билайн");
        choose(Strings.extraAction);
        choose(Strings.rateSetup);
        choose(Strings.ok, "wrong");
        assertShows(Strings.wrongPassword);
        choose(Strings.ok);
        back();
        back();
        setRate(0, "5");
        // Reads the operator settings back from storage, so the test checks what was saved, not
        // only what is shown.
        QueryString stored = new QueryString(new KeyFile(lastMIDlet.keyStart, lastMIDlet.keyOp).read(), 3);
        assertEquals("5.00", new QueryString(stored.get("102")).get("dk")); // kept under the service id
        mainMenu();
        open(MOBILE, "Билайн");
        choose(Strings.primaryAction, "9031112233", "100", "");
        // Rate type 0 is a fixed fee: the total stays 100.00 and 100 − 5 = 95.00 is paid on.
        assertShows(Strings.amountAllLabel + ": 100.00");
        assertShows(Strings.amountLabel + ": 95.00");
    }

    @Test
    public void testReportShowsProviderServerAndUrl() throws Exception {
        open(MOBILE, "МТС");
        choose(Strings.extraAction);
        choose(Strings.testReport);
        Form report = (Form) shown(Form.class, null);
        // The URL is the server address followed by the provider code and the check script's path.
        assertEquals(Strings.providerLabel + ": mt\n" + Strings.serverLabel + ": http://127.0.0.1:8765/\n"
                + Strings.urlLabel + ": http://127.0.0.1:8765/mt/mt_pay_check.cgi", ((TextField) report.get(0)).getString());
    }

    @Test
    public void recentNumbersListFillsThePhoneField() throws Exception {
        open(MOBILE, "МТС");
        choose(Strings.primaryAction, "9165550001", "10", "");
        choose(Strings.confirm);
        waitFor(Strings.paymentDone);
        choose(Strings.ok);
        // FIRE on the canvas opens the number field's text box, which handleInput alone does not.
        controller.screen.keyPressed(controller.screen.getKeyCode(Canvas.FIRE)); // the number field
        TextBox box = (TextBox) shown(TextBox.class, null);
        midlet().commandAction(command(box, Strings.backLabel), box); // the box's second command
        List numbers = (List) shown(List.class, box);
        int i = 0;
        // The list is expected to hold the number just paid; if it is missing, getString throws
        // once the index passes its end.
        while (!numbers.getString(i).equals("9165550001"))
            i++;
        numbers.setSelectedIndex(i, true);
        midlet().commandAction(command(numbers, Strings.selectLabel), numbers);
        assertEquals("9165550001", view().getDetails()[0][0]);
    }
}
