// A stand-in for the key server and the payment gateway, which cannot be had: a small HTTP server
// on this machine's loopback, at the addresses of src/main/resources/links.xml (port 8765). It
// issues key cards, registers public keys, checks, pays and reports payments, answers the balance
// and takes signed messages, using the project's own classes. Its state lives in memory only.
// Run with the MIDlet: bash stubs/run.sh [user password]; alone: mvn test-compile exec:exec@standin.
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Addresses: /keys.cgi (query=getcard, query=putpublickey), /balance.cgi and /car_balance.cgi,
 * /message.cgi, and any path whose script ends in _pay_check.cgi, _pay.cgi or _pay_status.cgi.
 * <p>
 * Payment rules (the gateway error codes of Strings.errorTextN):
 * the signed inputmessage must verify against a registered key (else ERROR=6);
 * SD, AP, OP must be the ones the key card was issued with (2, 3, 4); SESSION is 1 to 20
 * digits (5); NUMBER is exactly 10 digits, the phone field of the first data file (8); without
 * NUMBER, ACCOUNT is 3 to 20 characters without blanks (9); neither (10); AMOUNT is a positive
 * sum with at most two decimals (7) and not above the balance (21). A check answers a new TRANSID,
 * or RESULT=1 ERROR=1 with the TRANSID already given to that SESSION; pay needs the TRANSID of a
 * check of the same signer and SESSION (11) with the same AMOUNT (7), paid only once (32), and
 * lowers the balance; status answers RESULT=7 for a paid TRANSID (or SESSION), RESULT=1 for one
 * only checked, and an empty RESULT with ERROR=11 for an unknown one. Check and pay errors come as
 * RESULT=1 ERROR=code, status errors as an empty RESULT. Every gateway and balance answer is
 * signed with the server's key.
 */
public final class StandInServer implements HttpHandler {

    /** Dealer, acceptance point and operator codes written into every key card answer. */
    static final String SD = "17031", AP = "17032", OP = "17034";
    /** Serial and name of the server's own key. */
    static final long SERIAL = 99999999L;
    static final String NAME = "stand-in";

    private final String user, password, adminPassword;
    /** The User Key of the issued key card: the serial of the user's key. */
    final long userKey;
    final KeyRing ring;
    Amount balance = new Amount("10000.00");
    /** TRANSID to {TRANSID, signer, SESSION, AMOUNT, "paid"/"checked"}; by signer/SESSION too. */
    private final Hashtable byId = new Hashtable(), bySession = new Hashtable();
    private int nextTransId = 1000;
    /** Delivered messages as {recipient, signer, text}. */
    final Vector messages = new Vector();
    private HttpServer http;

    private StandInServer(String user, String password, String adminPassword) {
        this.user = user;
        this.password = password;
        this.adminPassword = adminPassword;
        SecureRandom random = new SecureRandom();
        userKey = 10000000L + random.nextInt(89999999);
        ring = new KeyRing(KeyRing.hashName(Long.toString(random.nextLong())));
        ring.generateKeys(SERIAL, NAME);
    }

    public static StandInServer start(int port, String user, String password, String adminPassword)
            throws IOException {
        StandInServer server = new StandInServer(user, password, adminPassword);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: StandInServer user password [adminPassword]");
            System.exit(2);
        }
        start(8765, args[0], args[1], args.length > 2 ? args[2] : null);
        System.out.println("stand-in server on http://127.0.0.1:8765/");
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;)
            body.write(buffer, 0, n);
        String path = exchange.getRequestURI().getPath();
        // the script is the last segment ending in .cgi; a city or service id may follow it
        String script = "";
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++)
            if (parts[i].endsWith(".cgi"))
                script = parts[i];
        byte[] reply = null;
        int code = 200;
        try {
            QueryString form = new QueryString(body.toByteArray(), 0);
            if (path.equals("/keys.cgi"))
                reply = Codec.decode(keys(form));
            else if (path.equals("/balance.cgi") || path.equals("/car_balance.cgi"))
                reply = sign(balance(form));
            else if (path.equals("/message.cgi"))
                reply = Codec.decode(message(form));
            else if (script.endsWith("_pay_check.cgi"))
                reply = sign(payment(true, form));
            else if (script.endsWith("_pay.cgi"))
                reply = sign(payment(false, form));
            else if (script.endsWith("_pay_status.cgi"))
                reply = sign(status(form));
            if (reply == null) {
                code = 404;
                reply = Codec.decode("not found: " + path);
            }
        } catch (Throwable e) {
            code = 500;
            reply = Codec.decode(String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=windows-1251");
        exchange.sendResponseHeaders(code, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    // ---- key server ----

    private String keys(QueryString form) throws IOException {
        QueryString answer = new QueryString(0);
        if (!user.equals(form.get("UserID")) || !password.equals(form.get("Password"))) {
            answer.set("Error", "1 Неверное имя пользователя или пароль");
        } else if ("getcard".equals(form.get("query"))) {
            String head = "Version: 1\r\nUser ID: " + user + "\r\nUser Key: " + userKey + "\r\n";
            byte[] headBytes = Codec.decode(head);
            Base64State crc = new Base64State();
            crc.update(headBytes, 0, headBytes.length);
            byte[] sum = new byte[4];
            Base64Codec.encodeBlock(ByteUtil.intToBytes(crc.value), 0, 3, sum, 0);
            // SetupWizard URL-decodes these values once more after parsing the answer
            answer.set("Error", "0 OK");
            answer.set("KeyCard", QueryString.decodeValue(head + "=" + Codec.encode(sum), true));
            answer.set("SD", QueryString.decodeValue(SD, true));
            answer.set("AP", QueryString.decodeValue(AP, true));
            answer.set("OP", QueryString.decodeValue(OP, true));
            if (adminPassword != null) {
                answer.set("AdminPasswordSHA1", QueryString.decodeValue(KeyRing.encodeName(adminPassword), true));
            }
        } else if ("putpublickey".equals(form.get("query")) && form.get("key") != null) {
            try {
                // read and certify the client's self-signed key the way SetupWizard reads ours
                CertificateElement entry = new SignedEnvelope(TextUtil.hexToDataStream(form.get("key")),
                        new byte[1], new Hashtable()).encryptedRecord;
                byte[] keyData = ring.exportKey(entry.body);
                SignedEnvelope packet = new SignedEnvelope(new DataInputStream(new ByteArrayInputStream(keyData)),
                        ring.keyBytes, ring.keyTable);
                Message key = packet.encryptedRecord.body;
                key.copyTrimmed(keyData, 0, keyData.length);
                ring.keyTable.put(packet.sender, key);
                answer.set("Error", "0 OK");
                answer.set("PublicKey", Codec.encode(ring.exportOwnKey()));
            } catch (Throwable e) {
                answer.set("Error", "3 Неверный ключ: " + e);
            }
        } else {
            answer.set("Error", "2 Неизвестный запрос");
        }
        return answer.encode();
    }

    // ---- gateway ----

    /** The envelope of the inputmessage if its signature verifies with a registered key, else null. */
    private SignedEnvelope verify(QueryString form) {
        String text = form.get("inputmessage");
        SignedEnvelope envelope = new SignedEnvelope();
        try {
            return text != null && ring.checkSignature(TextUtil.hexToDataStream(text), envelope) ? envelope : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /** The key=value lines of a verified message, with "" holding the signer's serial; null stays null. */
    private static Hashtable fields(SignedEnvelope envelope) throws IOException {
        if (envelope == null)
            return null;
        Hashtable fields = QueryString.parseBytes(envelope.getPayload(), "\r\n");
        fields.put("", envelope.sender);
        return fields;
    }

    private String payment(boolean check, QueryString form) throws IOException {
        Hashtable f = fields(verify(form));
        if (f == null)
            return answer("1", "6", null);
        String error = null;
        Amount amount = sum((String) f.get("AMOUNT"));
        String number = (String) f.get("NUMBER"), account = (String) f.get("ACCOUNT");
        if (!SD.equals(f.get("SD")))
            error = "2";
        else if (!AP.equals(f.get("AP")))
            error = "3";
        else if (!OP.equals(f.get("OP")))
            error = "4";
        else if (!digits((String) f.get("SESSION"), 1, 20))
            error = "5";
        else if (number == null && account == null)
            error = "10";
        else if (number != null && !digits(number, 10, 10))
            error = "8";
        else if (number == null && (account.length() < 3 || account.length() > 20 || account.indexOf(' ') != -1))
            error = "9";
        else if (amount == null)
            error = "7";
        if (error != null)
            return answer("1", error, null);
        String session = f.get("") + "/" + f.get("SESSION");
        String[] tx;
        if (check) {
            if (!balance.isAtLeast(amount))
                return answer("1", "21", null);
            if ((tx = (String[]) bySession.get(session)) != null)
                return answer("1", "1", tx[0]);
            tx = new String[] { Integer.toString(nextTransId++), (String) f.get(""), (String) f.get("SESSION"),
                    amount.toPlainString(), "checked" };
            byId.put(tx[0], tx);
            bySession.put(session, tx);
            return answer("0", "0", tx[0]);
        }
        tx = (String[]) byId.get(String.valueOf(f.get("TRANSID")));
        if (tx == null || tx != bySession.get(session))
            return answer("1", "11", null);
        if (!tx[3].equals(amount.toPlainString()))
            return answer("1", "7", tx[0]);
        if (tx[4].equals("paid"))
            return answer("1", "32", tx[0]);
        if (!balance.isAtLeast(amount))
            return answer("1", "21", tx[0]);
        balance = balance.subtract(amount);
        tx[4] = "paid";
        return answer("0", "0", tx[0]);
    }

    private String status(QueryString form) throws IOException {
        Hashtable f = fields(verify(form));
        if (f == null)
            return answer("", "6", null);
        if (!AP.equals(f.get("AP")))
            return answer("", "3", null);
        String[] tx = f.get("TRANSID") != null ? (String[]) byId.get(f.get("TRANSID"))
                : (String[]) bySession.get(f.get("") + "/" + f.get("SESSION"));
        if (tx == null || !tx[1].equals(f.get("")))
            return answer("", "11", null);
        return answer(tx[4].equals("paid") ? "7" : "1", "0", tx[0]);
    }

    private static String answer(String result, String error, String transId) {
        return "RESULT=" + result + "\r\nERROR=" + error + (transId == null ? "" : "\r\nTRANSID=" + transId);
    }

    /** A positive sum: digits with at most two decimals after a '.', or null. */
    private static Amount sum(String text) {
        int dot = text == null ? -1 : text.indexOf('.');
        if (text == null || !digits(dot < 0 ? text : text.substring(0, dot), 1, 12)
                || dot >= 0 && !digits(text.substring(dot + 1), 0, 2))
            return null;
        Amount amount = new Amount(text);
        return amount.units > 0 ? amount : null;
    }

    private static boolean digits(String text, int min, int max) {
        if (text == null || text.length() < min || text.length() > max)
            return false;
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) < '0' || text.charAt(i) > '9')
                return false;
        return true;
    }

    // ---- balance and messages ----

    /** One key=value a line, split by LF as HistoryScreen splits it; no credit line, so REST_TOTAL = REST. */
    private String balance(QueryString form) throws IOException {
        Hashtable f = fields(verify(form));
        if (f == null)
            return "ERROR=6";
        if (!AP.equals(f.get("AP")))
            return "ERROR=3";
        return "ERROR=0\nREST=" + balance + "\nREST_TOTAL=" + balance;
    }

    private String message(QueryString form) {
        String recipient = form.get("mail");
        SignedEnvelope envelope = verify(form);
        if (envelope == null || recipient == null || recipient.indexOf('@') < 1)
            return "0";
        messages.addElement(new String[] { recipient, envelope.sender, Codec.encode(envelope.getPayload()).trim() });
        return "OK 0";
    }

    private byte[] sign(String text) throws IOException {
        byte[] data = Codec.decode(text);
        return ring.signData(data, data.length);
    }
}
