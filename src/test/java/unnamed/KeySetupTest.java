package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Key card, key generation and upload through the wizard, then unlocking with the
 * passphrase. The tests run in name order on one MIDlet: b_ sets up the keys that c_ to e_ use.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeySetupTest extends MidletHarness {

    static final String MAIN_MENU = "Главное меню", KEYS_ENTRY = "Ключи";

    static void closeWizard() {
        while (view() instanceof SetupWizard) {
            back();
        }
    }

    /** A restart as the key screen sees it: no key card loaded, so the next screen asks for the key. */
    static void restart() throws InterruptedException {
        SessionManager.instance.keyCard = null;
        back();
        waitFor(Strings.keyPrompt);
    }

    /** True only when ring accepts the signed text. */
    static boolean verifies(KeyRing ring, String signed) {
        try {
            return ring.checkSignature(TextUtil.hexToDataStream(signed), new SignedEnvelope());
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void a_wizardFormsRefuseAShortUserIdAWrongPasswordAndMismatchedPassphrases() throws Exception {
        waitFor(Strings.keyPrompt);
        choose(Strings.firstChoiceLabel);
        choose(Strings.getKeyCard);
        choose(Strings.ok, "demo", PASSWORD);
        assertShows(Strings.minLengthMessage + " 5");
        choose(Strings.ok);
        choose(Strings.ok, USER, "wrong-password");
        waitFor(Strings.failed);
        assertShows("[1 Неверное имя пользователя или пароль]");
        choose(Strings.ok);
        choose(Strings.ok, USER, PASSWORD);
        waitFor(Strings.finished);
        choose(Strings.yes);
        choose(Strings.ok, PASSPHRASE, PASSPHRASE + "4");
        assertShows(Strings.passphraseMismatch);
        choose(Strings.ok);
        assertShows(Strings.repeatLabel);
        closeWizard();
        waitFor(Strings.keyPrompt);
    }

    @Test
    public void b_wizardRegistersKeysAndThePassphraseUnlocksAfterARestart() throws Exception {
        waitFor(Strings.keyPrompt);
        setUpKeys();
        assertShows(MAIN_MENU);

        restart();
        enterKey(PASSPHRASE);
        assertShows(MAIN_MENU);
        // the key read back from RMS is the one the server registered, and it holds the server's key
        KeyRing card = SessionManager.instance.keyCard;
        byte[] text = Codec.decode("SD=" + StandInServer.SD + "\r\n");
        assertTrue(verifies(server.ring, Codec.encode(card.signData(text, text.length))));
        assertTrue(verifies(card, Codec.encode(server.ring.signData(text, text.length))));
    }

    @Test
    public void c_showKeyShowsTheCodesAndTheKeyText() throws Exception {
        choose(KEYS_ENTRY);
        choose(Strings.showKey);
        Display display = Display.getDisplay(controller.midlet);
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof Form); i++) {
            Thread.sleep(50);
        }
        Form form = (Form) display.getCurrent();
        String shown = ((TextField) form.get(0)).getString();
        assertTrue(shown, shown.startsWith(Strings.sdLabel + ": " + StandInServer.SD + "\n" + Strings.apLabel + ": "
                + StandInServer.AP + "\n" + Strings.opLabel + ": " + StandInServer.OP + "\n"));
        assertTrue(shown, shown.endsWith(Codec.encode(SessionManager.instance.keyCard.exportOwnKey())));
        controller.midlet.commandAction(UiFactory.createCommands()[0], form);
        assertShows(Strings.setupTitle);
        closeWizard();
        assertShows(MAIN_MENU);
    }

    @Test
    public void d_aWrongPassphraseShowsTheRejectedKeyScreen() throws Exception {
        restart();
        enterKey("wrong-phrase");
        assertShows(Strings.keyRejectedText);
        assertNull(SessionManager.instance.keyCard);
        choose(Strings.backLabel);
        enterKey(PASSPHRASE);
        assertShows(MAIN_MENU);
    }

    @Test
    public void e_resetClearsTheLoadedKeyCardAndReloadsSettings() throws Exception {
        QueryString settings = SessionManager.instance.settings;
        choose(KEYS_ENTRY);
        choose(Strings.reset);
        choose(Strings.confirm);
        assertShows(Strings.resetDone);
        assertNull(SessionManager.instance.keyCard);
        assertNotSame(settings, SessionManager.instance.settings);
        assertEquals(StandInServer.SD, SessionManager.instance.getSetting("SD"));
        choose(Strings.ok);
        closeWizard();
        waitFor(Strings.keyPrompt);
    }

    @Test
    public void f_tamperedKeyCardsAndSignedMessagesAreRejected() throws Exception {
        // the key card's checksum is the OpenPGP CRC-24 of its header
        Base64State crc = new Base64State();
        crc.update(Codec.decode("123456789"), 0, 9);
        assertEquals(0x21CF02, crc.value);
        String head = "Version: 1\r\nUser ID: " + USER + "\r\nUser Key: 12345678\r\n";
        crc = new Base64State();
        crc.update(Codec.decode(head), 0, head.length());
        byte[] sum = new byte[4];
        Base64Codec.encodeBlock(ByteUtil.intToBytes(crc.value), 0, 3, sum, 0);
        String card = head + "=" + Codec.encode(sum);
        HeaderParser parser = new HeaderParser();
        parser.parse(Codec.decode(card));
        assertEquals(12345678L, parser.userKey);
        try {
            new HeaderParser().parse(Codec.decode(card.replace("12345678", "12345679")));
            assertTrue("a changed user key passed the checksum", false);
        } catch (Exception e) {
            assertEquals("408", e.getMessage());
        }

        KeyRing ring = new KeyRing(PASSPHRASE), other = new KeyRing("other-phrase");
        ring.generateKeys(12345678L, USER);
        other.generateKeys(12345678L, USER);
        byte[] text = Codec.decode("SD=17031\r\nAP=17032\r\n");
        String signed = Codec.encode(ring.signData(text, text.length));
        assertTrue(verifies(ring, signed));
        assertFalse(verifies(ring, signed.replace("SD=17031", "SD=17039")));
        // same serial and name, another key: only the RSA check can tell
        assertFalse(verifies(other, signed));

        // the own key as the key server gets it, once signed and once formatted without a signature
        byte[] key = ring.exportOwnKey();
        SignedEnvelope named = new SignedEnvelope(new DataInputStream(new ByteArrayInputStream(key)), new byte[1],
                new Hashtable());
        byte[] unsigned = new SignedEnvelope(SignedEnvelope.typeNameSigned, USER, "12345678", USER, "12345678",
                new EncodedPayload(named.getPayload(), (byte) 0), null).toBytes();
        try {
            new SignedEnvelope(new DataInputStream(new ByteArrayInputStream(unsigned)), new byte[1], new Hashtable());
            assertTrue("a name-signed key without a signature passed", false);
        } catch (Exception e) {
            assertEquals("213", e.getMessage());
        }
    }

    @Test
    public void g_keyCodecsReadPlainInput() throws Exception {
        // an element with a one-byte header holds the rest of the data
        Vector elements = TlvElement.parseAll(new byte[] { (byte) 0x87, 1, 2 }, USER, new byte[1]);
        assertEquals(1, elements.size());
        assertArrayEquals(new byte[] { 1, 2 }, ((TlvElement) elements.elementAt(0)).getBody());

        // a key entry of blanks only is empty
        assertEquals(0, new Message(USER).copyTrimmed(new byte[] { 13, 10 }, 0, 2).length);

        // a checksum running past 16 bits folds its carry in: 4 + 128 * 255 + 40000 = 65536 + 7108
        byte[] ones = new byte[128];
        Arrays.fill(ones, (byte) -1);
        assertEquals(7109, new FixedNumber(ones).computeChecksum(40000));
        // a number packet whose bit count runs past its bytes is refused
        try {
            new FixedNumber(new byte[] { 0, 32, 1, 2 }, 0, null);
            assertTrue("a short number packet was read", false);
        } catch (Exception e) {
            assertEquals("103", e.getMessage());
        }

        // a block run of fewer bytes than a block reads only those (exponent 1: the input comes back)
        BlockProcessor identity = new BlockProcessor(new BigInteger(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 1 }),
                new BigInteger(new byte[] { 1 }), false);
        assertArrayEquals(new byte[] { 1, 2 }, identity.processBlocks(new byte[] { 1, 2, 3, 4, 5 }, 0, 2));

        // the URL decoder counts each escape as its three bytes
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(5, UrlCodec.urlDecode(Codec.decode("a%41b"), 5, out));
        assertEquals("aAb", Codec.encode(out.toByteArray()));
    }
}
