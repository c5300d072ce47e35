/*
 * Drives the running MIDlet through its history screens by firing commands and list selections and
 * polling the current Displayable. A class-level setup logs in with keys and makes two payments
 * first. The tests run in name order and share state: each leaves the display on the screen the
 * next one starts from, and entries added, removed or deleted carry forward. The expected row
 * counts of five and three depend on that order. Helpers read a screen through shown(), which
 * flattens the title, rows, text items and command labels, and poll against 30-second deadlines.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import src.lastMIDlet;

/** History list, summary, details, removal, resend, status, receipt, balance, deletion. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HistoryTest extends MidletHarness {

    /** Two payments made through the payment screens, as a user makes them. */
    @BeforeClass
    public static void twoPayments() throws Exception {
        // setUpKeys must finish before any payment is made.
        waitFor(Strings.keyPrompt);
        setUpKeys();
        pay("9161234567", "100", Strings.confirm, Strings.paymentDone);
        pay("9167654321", "25.50", Strings.confirm, Strings.paymentDone);
    }

    /**
     * Walks the menus to the provider and passes the number, the sum twice and an empty string. It
     * then takes action on the confirmation and waits for outcome. Pressing back until the view is
     * a MenuModel returns to the main menu, so each call starts from the same place.
     */
    static void pay(String number, String sum, String action, String outcome) throws Exception {
        choose("Платежи");
        choose("Мобильная связь");
        choose("МТС");
        choose("Оплатить", number, sum, sum, "");
        choose(action);
        waitFor(outcome);
        choose(Strings.ok);
        while (!(view() instanceof MenuModel))
            back();
    }

    static Displayable current() {
        return Display.getDisplay(controller.midlet).getCurrent();
    }

    /**
     * getCommands is not public on Displayable, so reflection with setAccessible reads the
     * commands the screen holds. getDeclaredMethod throws if the Displayable class in use lacks
     * that method.
     */
    static Vector commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    /** The shown List's or Form's title, rows (one per line) and command labels. */
    static String shown() throws Exception {
        Displayable d = current();
        // The title, then one line per List row or StringItem text. Other Form items, such as a
        // ChoiceGroup, add nothing.
        StringBuffer b = new StringBuffer(d.getTitle() + "\n");
        for (int i = 0; d instanceof List && i < ((List) d).size(); i++)
            b.append(((List) d).getString(i)).append('\n');
        for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++)
            if (((Form) d).get(i) instanceof StringItem)
                b.append(((StringItem) ((Form) d).get(i)).getText()).append('\n');
        Vector v = commands(d);
        // Commands are left out for MainMenuCanvas. On other screens each label is wrapped in
        // brackets, so command() can wait for "[label]" without matching row text.
        for (int i = 0; !(d instanceof MainMenuCanvas) && i < v.size(); i++)
            b.append("[").append(((Command) v.elementAt(i)).getLabel()).append("]\n");
        return b.toString();
    }

    static void waitShown(String fragment) throws Exception {
        // Polls every 50 ms for up to 30 s. On timeout, the assertion message carries the whole
        // shown screen.
        long end = System.currentTimeMillis() + 30000;
        while (shown().indexOf(fragment) < 0) {
            assertTrue("no \"" + fragment + "\" shown:\n" + shown(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Opens History, All and waits for the list. */
    static List openAll() throws Exception {
        // The All list is ready once its summary row is shown, so current() is the List at that
        // point.
        choose(Strings.labelAll);
        waitShown(Strings.labelSummary);
        return (List) current();
    }

    /** Fires on row of the shown list, as an implicit List does. */
    static void select(int row) throws Exception {
        // Selecting a row does not notify the MIDlet, so the select command is sent to
        // commandAction by hand, and then leave waits for the screen to change.
        List list = (List) current();
        list.setSelectedIndex(row, true);
        controller.midlet.commandAction(List.SELECT_COMMAND, list);
        leave(list);
    }

    /** Waits until the host shows another screen than d. */
    static void leave(Displayable d) throws Exception {
        // Compares by identity, so a new screen of the same kind with the same content still
        // counts as leaving.
        for (long end = System.currentTimeMillis() + 30000; current() == d;) {
            assertTrue("still shown:\n" + shown(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static void command(String label) throws Exception {
        // Waits for the bracketed label, fires every command on the screen with that label, then
        // waits for the screen to change. A label that never appears fails after 30 s.
        waitShown("[" + label + "]");
        Displayable d = current();
        Vector v = commands(d);
        for (int i = 0; i < v.size(); i++)
            if (((Command) v.elementAt(i)).getLabel().equals(label))
                controller.midlet.commandAction((Command) v.elementAt(i), d);
        leave(d);
    }

    /** The back row ends the list and brings back the history menu. */
    static void leaveList() throws Exception {
        // Takes the last row of the list as the back row.
        select(((List) current()).size() - 1);
        waitFor(Strings.labelTop);
    }

    @Test
    public void a_allListsBothWithTimeTheSummaryCountsAndSumsAndAnEntryItsDetails() throws Exception {
        choose("История");
        List list = openAll();
        // The summary row, the selection row, two entries and the back row make five.
        assertEquals(5, list.size());
        // An entry row holds the date and time in year.month.day hours:minutes form and ends with
        // six digits.
        assertTrue(list.getString(2), list.getString(2).matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d \\d{6}"));
        select(0);
        // Two payments of 100 and 25.50 give a count of 2 and 125.50 in both amount columns; the
        // equal columns show that no fee was added.
        waitShown(Strings.labelRowA + "   2    125.50    125.50");
        assertTrue(shown().indexOf(Strings.labelCount + "     2") > 0);
        command(Strings.back);
        waitShown(Strings.labelHistory);
        // Row 2 holds the second payment made, so entries are listed newest first.
        select(2);
        waitShown(Strings.labelNumber + ": 9167654321");
        assertTrue(shown().indexOf(Strings.labelAmount + ": 25.50") > 0);
        assertTrue(shown().indexOf(Strings.txtStatus100) > 0);
    }

    @Test
    public void aa_theSingleDayPeriodListsTheDaysEntries() throws Exception {
        RecordCache history = SessionManager.instance.getHistory();
        // Both payments were made today, so the today period and the single-day period list the
        // same two entries.
        assertEquals(2, history.listEntries(null, -1, Strings.periodToday).size());
        assertEquals(2, history.listEntries(null, -1, Strings.periodSingleDay).size());
    }

    @Test
    public void b_confirmAsksTheGatewayForTheStatus() throws Exception {
        // Starts on the details screen that a_ left open.
        command(Strings.labelConfirm);
        waitFor(Strings.statusStage + " OK");
        assertShows(Strings.paymentDone);
        choose(Strings.ok);
        waitShown(Strings.labelNumber + ": 9167654321");
    }

    @Test
    public void c_editOpensTheReceiptInTheMessageForm() throws Exception {
        command(Strings.labelEdit);
        assertTrue(view() instanceof MessageForm);
        assertShows(Strings.labelSession + " ");
        assertShows(Strings.labelNumber + ": 9167654321");
        back();
        command(Strings.back);
        waitShown(Strings.labelHistory);
        leaveList();
        back();
    }

    @Test
    public void d_viewSendsADeferredPaymentThroughCheckPayAndStatus() throws Exception {
        // The deferred payment becomes the newest entry, so row 2 selects it.
        pay("9160000000", "20", Strings.deferAction, Strings.paymentQueued);
        choose("История");
        openAll();
        select(2);
        waitShown(Strings.txtStatus1002);
        // the gateway knows no such payment yet
        command(Strings.labelConfirm);
        waitFor(Strings.errorText11);
        choose(Strings.ok);
        // Sending runs the check, pay and status stages, and the result screen must report the pay
        // stage as OK.
        command(Strings.labelView);
        waitFor(Strings.paymentDone);
        assertShows(Strings.payStage + " OK");
        choose(Strings.ok);
        command(Strings.back);
        waitShown(Strings.labelHistory);
        select(2);
        waitShown(Strings.txtStatus100);
        // a paid entry is not offered for paying again
        assertFalse(shown().indexOf("[" + Strings.labelView + "]") > 0);
        command(Strings.back);
        waitShown(Strings.labelHistory);
    }

    @Test
    public void e_removeDeletesAnEntryAndItStaysGoneAfterARestart() throws Exception {
        // Rows 2 and 3 are remembered so the reload can show row 3 moved up into row 2.
        String removed = ((List) current()).getString(2), kept = ((List) current()).getString(3);
        select(2);
        command(Strings.labelRemove);
        waitShown(Strings.labelHistory);
        // Three entries made six rows; removing one leaves five.
        assertEquals(5, ((List) current()).size());
        leaveList();
        // a restart: the stores are closed and loaded again as SessionManager.loadDictionaries does
        SessionManager.instance.history = null;
        SessionManager.instance.dictionary = null;
        // Closing each store and nulling its static field makes the next opening of the history
        // load both stores again from storage.
        RecordCache.store.closeRecordStore();
        RecordCache.store = null;
        RecordStoreIndex.store.closeRecordStore();
        RecordStoreIndex.store = null;
        List list = openAll();
        assertEquals(5, list.size());
        assertEquals(kept, list.getString(2));
        assertFalse(shown().indexOf(removed) >= 0);
        select(2);
        // The entry now at row 2 still opens with its provider name.
        waitShown("МТС");
    }

    @Test
    public void f_theMultipleChoiceRowRemovesSeveral() throws Exception {
        command(Strings.back);
        waitShown(Strings.labelHistory);
        select(1);
        waitShown("[" + Strings.labelRemove + "]");
        // The selection form's first item is a ChoiceGroup with one choice per entry; two entries
        // remain at this point.
        ChoiceGroup choice = (ChoiceGroup) ((Form) current()).get(0);
        assertEquals(2, choice.size());
        choice.setSelectedIndex(0, true);
        choice.setSelectedIndex(1, true);
        command(Strings.labelRemove);
        waitShown(Strings.labelHistory);
        // With both entries removed, only the three fixed rows remain.
        assertEquals(3, ((List) current()).size());
        leaveList();
        back();
    }

    @Test
    public void g_balanceIsRequestedShownAddedToAndCleared() throws Exception {
        choose("История");
        choose(Strings.labelTop);
        assertShows(Strings.statusDefault);
        // an unknown signer gets the gateway's error
        Object key = server.ring.keyTable.remove(Long.toString(server.userKey));
        choose(Strings.labelPrompt);
        waitFor(Strings.errorText6);
        server.ring.keyTable.put(Long.toString(server.userKey), key);
        choose(Strings.ok);
        choose(Strings.labelPrompt);
        waitFor(Strings.statusPrefix + ":");
        assertShows(": " + server.balance);
        choose(Strings.ok);
        choose(Strings.labelPrompt);
        waitFor(Strings.statusPrefix + ":");
        // After the second request the balance appears twice, so splitting on it gives three
        // parts.
        assertEquals(3, text().split(": " + server.balance).length);
        choose(Strings.ok);
        choose(Strings.labelDone);
        choose(Strings.ok);
        assertShows(Strings.statusDefault);
        back();
        back();
    }

    @Test
    public void h_otherDeletesTheHistoryAndDictionaryStores() throws Exception {
        // A new payment gives the stores content to delete.
        pay("9161234567", "10", Strings.confirm, Strings.paymentDone);
        choose("История");
        choose(Strings.labelOther);
        choose(Strings.labelDone);
        waitFor(Strings.msgDone);
        String stores = Arrays.asList(RecordStore.listRecordStores()).toString();
        // Neither the history store nor the dictionary store may remain after the deletion.
        assertFalse(stores, stores.indexOf("st-hs") >= 0 || stores.indexOf("st-dc") >= 0);
        choose(Strings.ok);
        // Only the three fixed rows remain.
        assertEquals(3, openAll().size());
    }

    @Test
    public void i_otherDeletesTheStoresAfterAKeyResetLeftThemOpen() throws Exception {
        leaveList();
        back();
        // After this payment, a key reset and a new login, the deletion must still leave an empty
        // history.
        pay("9161234567", "10", Strings.confirm, Strings.paymentDone);
        choose(KeySetupTest.KEYS_ENTRY);
        choose(Strings.reset);
        choose(Strings.confirm);
        choose(Strings.ok);
        KeySetupTest.closeWizard();
        waitFor(Strings.keyPrompt);
        enterKey(PASSPHRASE);
        choose("История");
        choose(Strings.labelOther);
        choose(Strings.labelDone);
        waitFor(Strings.msgDone);
        choose(Strings.ok);
        assertEquals(3, openAll().size());
    }

    /** The dictionary store read back by a fresh index, as loadDictionaries reads it. */
    static RecordStoreIndex reread() throws Exception {
        // A fresh object on each call, so nothing held by the writing index can answer the reads.
        RecordStoreIndex read = new RecordStoreIndex(lastMIDlet.keyStart, lastMIDlet.keyDc);
        read.loadStore();
        return read;
    }

    @Test
    public void j_theDictionaryReadsBackANullALoneKeyAndAMapWithAnEmptyValue() throws Exception {
        RecordStoreIndex written = new RecordStoreIndex();
        // A stored null reads back as null, and a single string reads back under the key that
        // storeString returned.
        String none = written.storeString(null), number = written.storeString("NUMBER");
        assertNull(reread().getString(none));
        assertEquals("NUMBER", reread().getString(number));

        String code = new RecordStoreIndex().storeString("*100#");
        assertEquals("*100#", reread().getString(code));

        // The constructor is called only for its effect on RecordStoreIndex.store, which the next
        // line writes a raw record to.
        new RecordStoreIndex();
        byte[] map = "1=NUMBER&2=".getBytes();
        RecordStoreIndex.store.addRecord(map, 0, map.length);
        // The raw key=value record reads back as two keys: 1 maps to NUMBER, and "2=" gives an
        // empty string rather than null.
        assertEquals("NUMBER", reread().getString("1"));
        assertEquals("", reread().getString("2"));
    }
}
