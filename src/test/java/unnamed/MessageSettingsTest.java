package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Signed messages (MessageForm) and SettingsScreen. */
public class MessageSettingsTest extends MidletHarness {

    /**
     * Static because JUnit makes a new instance for each test, while the unlocked MIDlet lives on
     * for the whole class in one JVM.
     */
    private static boolean unlocked;

    /** Keys once for the class; every test starts on the main menu. */
    @Before
    public void mainMenu() throws Exception {
        if (!unlocked) {
            waitFor(Strings.keyPrompt);
            setUpKeys();
            unlocked = true;
        }
        // At most ten Back presses, so a screen that never leads back ends in the failed assertion
        // below rather than in an endless loop.
        for (int i = 0; i < 10 && !(view() instanceof MenuModel); i++) {
            back();
        }
        assertTrue(view() instanceof MenuModel);
    }

    @Test
    public void sentMessageReachesTheRecipientWhoIsOfferedNextTime() throws Exception {
        choose("Сообщение");
        send("Ann@Example.org", "first");
        assertDelivered("Ann@Example.org", "first");
        choose(Strings.ok);
        choose(Strings.ok);
        choose("Сообщение");
        // The recipient was typed in mixed case and reached the server that way, but the form
        // offers it next time in lower case.
        assertEquals("ann@example.org", view().getDetails()[0][0]);
        send("bob@example.org", "second");
        choose(Strings.ok);
        choose(Strings.ok);

        choose("Сообщение");
        assertEquals("bob@example.org", view().getDetails()[0][0]);
        // The send action lists earlier recipients; picking ann replaces bob, the most recent one,
        // in the recipient field.
        choose(Strings.sendAction);
        assertShows("ann@example.org");
        choose("ann@example.org");
        assertEquals("ann@example.org", view().getDetails()[0][0]);
        send(view().getDetails()[0][0], "third");
        assertDelivered("ann@example.org", "third");
    }

    @Test
    public void receiptOfAPaymentIsSentAsMessage() throws Exception {
        // A payment of 20000 is expected to fail, so the retry screen with the payment's details
        // comes up, and the receipt is sent from there.
        pay("20000");
        waitFor(Strings.retry + " " + Strings.paymentLabel);
        choose(Strings.retry + " " + Strings.paymentLabel);
        // Taken as the payment just made: the first entry of the filtered history list.
        HistoryRecord record = (HistoryRecord) SessionManager.instance.getHistory()
                .listEntries(null, -1, Strings.historyFilter).firstElement();
        assertShows(record.toDetailedString().trim());
        send("carol@example.com");
        assertDelivered("carol@example.com", record.toReceiptText().trim());
    }

    @Test
    public void minorUnitChoiceIsSavedAndShapesThePaymentFormAndTheVersionIsShown() throws Exception {
        choose("Настройки");
        assertShows("Ver: 1.0.0 ");
        for (int choice = 0; choice < 2; choice++) {
            // Sent as choose would send it: "1" for OK, the choice in row 0, and index 1 picked in
            // row 1.
            controller.handleInput(new String[] { "1", Integer.toString(choice), "1" });
            assertShows(Strings.settingsSaved);
            choose(Strings.ok);
            assertEquals(choice, view().getCounts()[0][1]);
            choose(Strings.ok);
            choose("Платежи");
            choose("Мобильная связь");
            choose("МТС");
            // With choice 0 the payment form shows the minor-unit field; with choice 1 it does
            // not.
            assertEquals(choice == 0, text().indexOf(Strings.minorUnitLabel()) >= 0);
            mainMenu();
            choose("Настройки");
        }
    }

    @Test
    public void clearingStorageAsksFirstThenReportsItDoneEachTime() throws Exception {
        for (int round = 0; round < 2; round++) {
            // Each round pays first so that the history store "st-hs" exists again; round two
            // proves clearing works a second time.
            pay("1");
            waitFor(Strings.paymentDone);
            mainMenu();
            choose("Настройки");
            choose(Strings.infoTitle);
            assertShows(Strings.infoTitle + "?");
            choose(Strings.no);
            assertTrue(exists("st-hs"));
            choose(Strings.infoTitle);
            choose(Strings.ok);
            assertShows(Strings.storageCleared);
            assertFalse(exists("st-hs"));
            mainMenu();
        }
    }

    @Test
    public void recipientWithoutAtIsRefused() throws Exception {
        // A refused recipient must leave the server's message count unchanged.
        int delivered = server.messages.size();
        choose("Сообщение");
        send("nobody", "hi");
        waitFor(Strings.failedMessage);
        assertEquals(delivered, server.messages.size());
    }

    /** Fills the form's fields (the recipient, then the text) and sends. */
    private static void send(String... fields) throws InterruptedException {
        // Fields go into the form's text rows in order; waiting for OK waits for the result
        // screen.
        choose(Strings.editAction, fields);
        waitFor(Strings.ok);
    }

    private static void assertDelivered(String recipient, String text) throws InterruptedException {
        waitFor(Strings.sentPrefix + ": " + recipient);
        String[] last = (String[]) server.messages.lastElement();
        assertEquals(recipient, last[0]);
        assertEquals(text, last[2]);
    }

    private static void pay(String amount) {
        choose("Платежи");
        choose("Мобильная связь");
        choose("МТС");
        // Only the number and amount are given; choose fills the remaining text row with its
        // current value.
        choose(Strings.primaryAction, "9161234567", amount);
        choose(Strings.confirm);
    }

    private static boolean exists(String store) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when the suite has no record stores at all, hence the null
        // check.
        return names != null && Arrays.asList(names).contains(store);
    }
}
