/*
 * Runs a setup menu as a small state machine that fetches a key card, generates a key pair,
 * uploads the public key, shows the stored keys or resets stored data. enterState fills four
 * parallel arrays that describe the current screen: row texts, values or choices, row layouts, and
 * the state or action each choice leads to. The navigator reads these through the DataView getters
 * and reports the user's choice back through setLabels. setLabels either enters a new state or
 * runs an action that starts a background thread. The thread's results come back through onResult
 * or onStatus. stateStack records every entered state and action code, so Back can return to the
 * last real state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import src.lastMIDlet;

/**
 * Serves as both the data source for a wizard screen and the callback for its request and
 * key-generation threads. Its screen arrays are replaced wholesale on every state change.
 */
public final class SetupWizard implements ResultCallback, DataView {

    /**
     * Thread for the key-card query (action 2) and the public-key upload (action 33). It answers
     * through onResult with type 1 or 21.
     */
    private RequestThread worker = null;
    /**
     * Key-generation thread started by action 3. It reports through onStatus with status
     * IS_GENERATION.
     */
    private KeyGenThread generator = null;
    /**
     * Parsed key card whose userId and userKey seed key generation. It is set from a query result
     * or from the stored "KeyCard" setting.
     */
    private HeaderParser keyCard = null;
    /**
     * Key ring produced by generation or loaded from SessionManager by state 4. Upload requires it
     * to be non-null.
     */
    private KeyRing keyStore = null;
    private ScreenController navigator = null;

    /**
     * Screen text rows. In form states the first entry of each row is a title or "0" and the
     * second is the field label.
     */
    private String[][] labels;
    /**
     * Initial field values for input rows. For the choice row these are the choice captions.
     */
    private String[][] values;
    /**
     * Per-row layout. The first number is the row type, and only type 1, the choice row, selects
     * the next state.
     */
    private int[][] layouts;
    /**
     * Indexed by the chosen entry of the choice row. Values of -1 and above enter that state, 999
     * means Back, and values below -1 name an action whose code is their negation.
     */
    private int[] nextStates;

    /**
     * Kept between states so the login and upload forms are prefilled with the last entered value.
     */
    private String userId = "";
    private String password = "";
    /**
     * Exported own key of keyStore. hasPrivateKey gates upload and key display on it.
     */
    private byte privateKeyData[] = null;
    /**
     * Progress marker that onStatus checks to confirm that a generation result was expected.
     */
    private int stage = IS_NONE;
    /**
     * History of entered states (non-negative) and action codes (negative). Back pops the top,
     * then discards negative entries until a state is on top.
     */
    private Vector stateStack = new Vector();

    private static final int IS_NONE = 0;
    private static final int IS_QUERY = 1;
    private static final int IS_QUERYKEYGEN = 2;
    private static final int IS_GENERATION = 10;
    private static final int IS_UPLOAD = 21;
    private static final int IS_UPLOADED = 29;
    private static final int IS_FAILED = 19;

    /**
     * Pushes state 0 before entering it, so the main menu is the bottom entry that Back returns
     * to.
     */
    SetupWizard(ScreenController aController) {
        navigator = aController;
        stateStack.addElement(new Integer(0));
        enterState(0);
    }

    /**
     * Commands are not used by this view.
     */
    public final void setCommand(Command aCommand) {
    }

    /**
     * Always reports no selection.
     */
    public final int getSelection() {
        return -1;
    }

    /**
     * Lets the navigator replace the transition table directly.
     */
    public final void setIndices(int aNextStates[]) {
        nextStates = aNextStates;
    }

    /**
     * Handles a submitted screen. selection[0] is "1" for a confirmed choice and anything else for
     * Back, and the later entries hold one value per layout row.
     */
    public final void setLabels(String selection[]) {
        int cmd, newIndex;

        // Runs at most twice. The second pass happens only when the chosen entry is 999, which
        // rewrites selection into a Back request.
        while (true) {
            if (selection[0].equals("1") == false) {
                break;
            }
            // Falls back to choice 0 when no row has type 1.
            newIndex = 0;
            // selection is offset by one because entry 0 is the command flag. For example, in
            // state 1 the choice row is row 2, so selection[3] gives the choice index.
            for (int row = 0; row < layouts.length; row++) {
                if (layouts[row][0] == 1) {
                    newIndex = Integer.parseInt(selection[row + 1]);
                    break;
                }
            }
            // A main-menu choice at index 2 maps to 3, so 3 is pushed and the upload form is
            // entered. A value of -1 pushes -1 and closes the wizard screen.
            if ((nextStates[newIndex] != 999)
                    && (nextStates[newIndex] >= -1)) {
                stateStack.addElement(new Integer(nextStates[newIndex]));
                enterState(nextStates[newIndex]);
                return;
            }
            // negative entries name an action to run on the entered values
            if (nextStates[newIndex] < 0) {
                // The action code stays on the stack even when validation fails and the method
                // returns. A later Back pops it along with any other negative entries.
                stateStack.addElement(new Integer(nextStates[newIndex]));
                cmd = -nextStates[newIndex];
                if (cmd == 2) {
                    // The raw input is stored first, so userId holds the unchecked text if the
                    // check fails.
                    userId = selection[1];
                    // The minimums 5, 4 and 6 passed to trimAndCheck match the last value of the
                    // matching layout rows in enterState. Change both together.
                    String login = TextUtil.trimAndCheck(this, userId, labels[0][1], 5);
                    if (login != null) {
                        password = selection[2];
                        String secret = TextUtil.trimAndCheck(this, password, labels[1][1], 4);
                        if (secret != null) {
                            stage = IS_QUERY;
                            userId = login;
                            password = secret;
                            // The wait dialog is shown before the thread starts. onComplete then
                            // refreshes the screen so the dialog is displayed while the query
                            // runs.
                            Dialogs.showWait(Strings.getKeyCard, this);
                            worker = new RequestThread(this, SessionManager.currentKey, "",
                                    login, secret, "query", "getcard");
                            worker.start();
                            onComplete();
                            return;
                        }
                    }
                } else if (cmd == 3) {
                    String phrase, repeated;
                    // Both passphrase entries are trimmed and checked for a minimum of 6, matching
                    // the state 2 layout rows, before they are compared.
                    if (((phrase = TextUtil.trimAndCheck(this, selection[1], labels[0][1], 6)) != null)
                            && ((repeated = TextUtil.trimAndCheck(this, selection[2], labels[1][1], 6)) != null)) {
                        if (!phrase.equals(repeated)) {
                            Dialogs.showMessage(Strings.passphraseMismatch, this);
                            return;
                        }
                        stage = IS_GENERATION;
                        try {
                            // keyCard is null when no usable key card was loaded. The resulting
                            // NullPointerException is caught below and reported as a generation
                            // error.
                            generator = new KeyGenThread(this, keyCard.userId,
                                    keyCard.userKey, phrase);
                            Dialogs.showWait(Strings.generateKeys, this);
                            generator.start();
                            onComplete();
                            return;
                        } catch (NullPointerException e) {
                            Dialogs.showMessage(Strings.generationError, this);
                            new StringBuffer("S2301:").append(e.getMessage());
                            Dialogs.reset();
                            return;
                        }
                    }
                } else if (cmd == 5) {
                    // Reset closes the key files, then the settings storage, then reloads
                    // SessionManager. An IOException from either close is rethrown to the outer catch,
                    // which reports the failure. In that case the later steps, including
                    // session.load(), do not run.
                    try {
                        // A missing SessionManager instance ends in the NullPointerException
                        // catch, which shows the reset-failure message.
                        SessionManager session = SessionManager.instance;
                        if (session.keyCard != null) {
                            try {
                                KeyRing k = session.keyCard;
                                if (k.keyWriter != null) {
                                    // keyWriter is closed before altKey. If this close throws,
                                    // altKey stays open and session.keyCard is not cleared.
                                    k.keyWriter.close();
                                    k.keyWriter = null;
                                }
                                if (k.altKey != null) {
                                    k.altKey.close();
                                    k.altKey = null;
                                }
                                session.keyCard = null;
                            } catch (IOException e) {
                                new StringBuffer("S3106:").append(e.getMessage());
                                Dialogs.reset();
                                throw e;
                            }
                        }
                        if (session.storage != null) {
                            try {
                                session.storage.close();
                                session.storage = null;
                                // The settings reference is dropped together with the closed
                                // storage, before session.load runs.
                                session.settings = null;
                            } catch (IOException e) {
                                new StringBuffer("S3107:").append(e.getMessage());
                                Dialogs.reset();
                                throw e;
                            }
                        }
                        session.load();
                        Dialogs.showMessage(Strings.resetDone, this);
                    } catch (NullPointerException e) {
                        Dialogs.showMessage(Strings.resetFailed
                                + ": " + e.getMessage(), this);
                    } catch (IOException e) {
                        Dialogs.showMessage(Strings.resetFailed
                                + ": " + e.getMessage(), this);
                    }
                    return;
                } else if (cmd == 33) {
                    // userId can be left null here when the check fails. enterState(3) later
                    // replaces a null with SessionManager's default.
                    userId = TextUtil.trimAndCheck(this, selection[1], labels[0][1], 5);
                    if (userId != null) {
                        password = TextUtil.trimAndCheck(this, selection[2], labels[1][1], 4);
                        if (password != null) {
                            // Upload needs a key ring from this session: either one just
                            // generated, or one loaded from SessionManager by state 4.
                            if (keyStore == null) {
                                Dialogs.showMessage(Strings.noPublicKey + " "
                                        + Strings.noPublicKeyHint + ".", this);
                                return;
                            }
                            // The request carries the exported own key under "key", and the query
                            // name selects the public-key upload.
                            QueryString query = new QueryString(0);
                            query.set("query", "putpublickey");
                            try {
                                query.set("key", new String(keyStore.exportOwnKey()));
                            } catch (Exception e) {
                                Dialogs.showMessage(e.getMessage(), this);
                                return;
                            }
                            stage = IS_UPLOAD;
                            Dialogs.showWait(Strings.uploadKey, this);
                            // Here the screen refresh comes before the thread starts, whereas the
                            // key-card query starts the thread first.
                            onComplete();
                            worker = new RequestThread(this, SessionManager.lastKey,
                                    userId, password, query);
                            worker.start();
                            return;
                        }
                    }
                }
                return;
            }
            // Reached only for a 999 entry. The loop then runs once more with "2" and breaks into
            // the Back handling below.
            selection = (new String[]{
                        "2"
                    });
        }
        // Back pops the current entry, then keeps popping while the top is an action code. For
        // example, the stack [0, 1, -2] becomes [0, 1] and state 1 is re-entered. An empty stack
        // closes the wizard through state -1.
        stateStack.removeElementAt(stateStack.size() - 1);
        if (stateStack.size() > 0) {
            int old = ((Integer) stateStack.lastElement()).intValue();
            while ((stateStack.size() != 0) && (old < 0)) {
                stateStack.removeElementAt(stateStack.size() - 1);
                old = ((Integer) stateStack.lastElement()).intValue();
            }
            enterState(old);
        } else {
            enterState(-1);
        }
        return;
    }

    /**
     * Nothing to reload, because the screen arrays are rebuilt by enterState and the result
     * handlers.
     */
    public final void refresh() {
    }

    /**
     * Returns the live array, so the navigator sees changes made by later state changes.
     */
    public final String[][] getItems() {
        return labels;
    }

    public final String[][] getDetails() {
        return values;
    }

    public final int[][] getCounts() {
        return layouts;
    }

    public final void setItems(String text[][]) {
        labels = text;
    }

    public final void setDetails(String text[][]) {
        values = text;
    }

    public final void setCounts(int aLayouts[][]) {
        layouts = aLayouts;
    }

    /**
     * Forwards thread progress to the navigator, which shows it as the selection.
     */
    public final void onProgress(int aPercent) {
        navigator.setSelection(aPercent);
    }

    /**
     * Synchronized with onStatus so thread callbacks do not interleave their updates of stage and
     * the screen arrays. Type 1 is the key-card query answer and type 21 is the upload answer.
     * Other types are ignored.
     */
    public final synchronized void onResult(int aType, Object aTag,
            String aStatus, Object aData) {
        String tmp = null;
        switch (aType) {
            case 1: {
                String response, newCard, adminSHA1, errorText;
                String ssdLocation, apLocation, opLocation;
                try {
                    // A transport status other than "OK" becomes the error text shown in the
                    // failure dialog.
                    if (!aStatus.equals("OK")) {
                        throw new IOException(aStatus);
                    }
                    response = (String) aData;
                    QueryString params = new QueryString(response, (byte) 0);
                    errorText = params.get("Error");
                    // A reply without an "Error" field is reported with only its first line. For
                    // example, "abc\ndef" is shown as "[abc]".
                    if (errorText == null) {
                        tmp = response.trim();
                        if (tmp == null) {
                            tmp = Strings.emptyAnswer;
                        }
                        if (tmp.indexOf('\n') != -1) {
                            tmp = tmp.substring(0, tmp.indexOf('\n'));
                        }
                        throw new IOException(Strings.unexpectedAnswer + ": ["
                                + tmp + "]");
                    }
                    // Server success is any Error value starting with "0 ". Any other value
                    // becomes the message.
                    if (!errorText.startsWith("0 ")) {
                        throw new IOException(errorText);
                    }
                    // Each required field is URL-decoded by getRequiredField. A missing one aborts
                    // before any setting is written.
                    newCard = getRequiredField(params, "KeyCard", Strings.keyCardName
                            + " " + Strings.missingSuffix + ".");
                    ssdLocation = getRequiredField(params, "SD", Strings.sdName
                            + " " + Strings.missingSuffix + ".");
                    apLocation = getRequiredField(params, "AP", Strings.apName
                            + " " + Strings.missingSuffix + ".");
                    opLocation = getRequiredField(params, "OP", Strings.opName
                            + " " + Strings.missingSuffix + ".");
                    adminSHA1 = params.get("AdminPasswordSHA1");
                    // The admin hash is decoded only when it is longer than 3 characters. The same
                    // test below decides whether it is saved, so shorter values are neither
                    // decoded nor stored.
                    if ((adminSHA1 != null) && (adminSHA1.length() > 3)) {
                        adminSHA1 = QueryString.decodeValue(adminSHA1, false);
                    }
                    try {
                        // tmp names the setting being written before each write, so the catch
                        // blocks can report which one failed. For example, a failure on "OP"
                        // yields "Error during writing parameter [OP]:" followed by the cause.
                        tmp = "user";
                        SessionManager.instance.setSetting(tmp, userId);
                        SessionManager.noop();
                        tmp = "SD";
                        SessionManager.instance.setSetting(tmp, ssdLocation);
                        tmp = "AP";
                        SessionManager.instance.setSetting(tmp, apLocation);
                        tmp = "OP";
                        SessionManager.instance.setSetting(tmp, opLocation);
                        if ((adminSHA1 != null) && (adminSHA1.length() > 3)) {
                            tmp = "AdminPasswordSHA1";
                            SessionManager.instance.setSetting(tmp,
                                    adminSHA1);
                        }
                        tmp = "KeyCard";
                        // The key card is written last, and saveSettings then persists all the
                        // values set above.
                        SessionManager.instance.setSetting(tmp, newCard);
                        SessionManager.instance.saveSettings();
                    } catch (NullPointerException e) {
                        String msg = e.getMessage();
                        if (msg == null) {
                            msg = "]";
                        } else {
                            msg = "]:" + msg;
                        }
                        throw new IOException("Object not found [" + tmp + msg);
                    } catch (Exception e) {
                        String msg = e.getMessage();
                        if (msg == null) {
                            msg = "]";
                        } else {
                            msg = "]:" + msg;
                        }
                        throw new IOException(
                                "Error during writing parameter [" + tmp
                                + msg);
                    }
                    // The received card replaces any earlier keyCard. enterState(2) also re-reads
                    // it from the setting saved above.
                    keyCard = new HeaderParser();
                    keyCard.parse(Codec.decode(newCard));
                    String displayText = Strings.userIdLabel + ": " + keyCard.userId
                            + "\n"
                            + Strings.userKeyLabel + ": " + keyCard.userKey + "\n"
                            + Strings.sdLabel + ": " + ssdLocation + "\n"
                            + Strings.apLabel + ": " + apLocation + "\n"
                            + Strings.opLabel + ": " + opLocation;
                    stage = IS_QUERYKEYGEN;
                    // After the get-card action the top of the stack is -2, so the prompt is given
                    // 2, the key-generation state.
                    int nextState = -((Integer) stateStack.lastElement()).intValue();
                    Dialogs.showPrompt(
                            Strings.getKeyCard + " " + Strings.finished + Strings.separator
                            + "[OK]", this, nextState);
                    onComplete();
                } catch (IOException e) {
                    // Any failure, including a settings write error rethrown above, resets stage
                    // and shows the failure text with the cause in brackets.
                    stage = IS_NONE;
                    Dialogs.showMessage(Strings.getKeyCard
                            + " " + Strings.finished + " " + Strings.failed
                            + Strings.separator + "[" + e.getMessage() + "]", this);
                    onComplete();
                }
                return;
            }
            case 21: {
                // stage is set before the reply is checked, so it is IS_UPLOADED on both success
                // and failure.
                stage = IS_UPLOADED;
                String msgCode = "Result:(", pubKey = null;
                try {
                    if (aStatus.equals("OK") && (aData != null)) {
                        QueryString params = new QueryString((String) aData, (byte) 0);
                        String errorText = params.get("Error");
                        if (errorText == null) {
                            throw new IOException(Strings.invalidAnswer);
                        }
                        // Unlike the key-card query, the upload requires the exact text "0 OK".
                        if (!errorText.equals("0 OK")) {
                            throw new IOException(errorText);
                        }
                        tmp = params.get("PublicKey");
                        if (tmp == null) {
                            throw new IOException(Strings.invalidAnswer);
                        }
                        // The returned public key is imported into keyStore and the ring is saved.
                        // Exceptions in either block are caught locally and only appended to
                        // msgCode, so the outcome prompt below still appears.
                        if (keyStore != null) {
                            try {
                                // adds the received public key to the key ring
                                KeyRing ring = keyStore;
                                DataInputStream stream = TextUtil.hexToDataStream(tmp);
                                // The first parse uses a one-byte key and an empty table. Its
                                // record body is then exported through the ring and parsed again
                                // with the ring's own key bytes and table.
                                CertificateElement entry = new SignedEnvelope(stream, new byte[1],
                                        new Hashtable()).encryptedRecord;
                                if (entry == null) {
                                    throw new IOException("1023");
                                }
                                byte[] keyData = ring.exportKey(entry.body);
                                DataInputStream keyStream = new DataInputStream(
                                        new ByteArrayInputStream(keyData));
                                SignedEnvelope packet = new SignedEnvelope(keyStream,
                                        ring.keyBytes, ring.keyTable);
                                CertificateElement imported = packet.encryptedRecord;
                                if (imported == null) {
                                    throw new IOException("1025");
                                }
                                Message key = imported.body;
                                // The imported record's body receives a copy of the exported
                                // bytes. After the ring's table is reset, the body is stored under
                                // the packet's sender.
                                key.copyTrimmed(keyData, 0, keyData.length);
                                ring.resetKeyTable();
                                ring.keyTable.put(packet.sender, key);
                                msgCode += "-1";
                                // pubKey becomes non-null only if every import step succeeded.
                                // Otherwise the save block below is skipped.
                                pubKey = new String(keyStore.exportAllKeys());
                                msgCode += "-2";
                            } catch (Exception e) {
                                msgCode += "-EK";
                            }
                            msgCode += "-5";
                            try {
                                msgCode += "-S";
                                // The ring becomes SessionManager's key card only when the import
                                // produced an export. Saving writes the key, then the full key set
                                // to the alternate key file, then the settings.
                                if ((pubKey != null) && (keyStore != null)) {
                                    msgCode += "-7";
                                    // The ring is installed in SessionManager before saving, so a
                                    // failed save still leaves it as the session's key card.
                                    SessionManager.instance.keyCard = keyStore;
                                    try {
                                        SessionManager.instance.keyCard.saveKey(
                                                lastMIDlet.keySi);
                                        // writes all keys to the ring's alternate key file
                                        KeyRing ring = SessionManager.instance.keyCard;
                                        if (ring.altKey == null) {
                                            ring.altKey = new KeyFile(lastMIDlet.keySi,
                                                    ring.publicPrefix);
                                        }
                                        if (ring.altKey == null) {
                                            throw new IOException("1001");
                                        }
                                        byte[] allKeys = ring.exportAllKeys();
                                        ring.altKey.write(allKeys);
                                    } catch (IOException e) {
                                        throw e;
                                    }
                                    msgCode += "-10";
                                    SessionManager.instance.saveSettings();
                                    msgCode += "-11";
                                    try {
                                        msgCode += "-12";
                                    } catch (Exception e) {
                                        msgCode += "-13";
                                    }
                                    msgCode += "-14";
                                } else {
                                    msgCode += "-ES";
                                }
                            } catch (Exception e) {
                                msgCode += "-18";
                            }
                        } else {
                            msgCode += "-20";
                        }
                        // Passes -1 as the prompt's next state. The status shown is "OK", because
                        // other statuses were rejected above.
                        Dialogs.showPrompt(
                                Strings.uploadResult + Strings.separator
                                + "[" + aStatus + "]", this, -1);
                        onComplete();
                    } else {
                        throw new IOException(aStatus);
                    }
                } catch (IOException e) {
                    msgCode += "-EX";
                    // Shown for a non-OK status, a missing reply, or a server error. The bracket
                    // holds the exception text.
                    Dialogs.showMessage(
                            Strings.uploadResult + " " + Strings.failed
                            + Strings.separator + "[" + e.getMessage() + "]", this);
                    onComplete();
                }
                return;
            }
        }
        return;
    }

    /**
     * Receives the key-generation outcome. A result is accepted only when stage shows that
     * generation was started by action 3.
     */
    public final synchronized void onStatus(int aStatus, String aText,
            Object aData) {
        switch (aStatus) {
            case IS_GENERATION: {
                if (stage != IS_GENERATION) {
                    stage = IS_FAILED;
                    Dialogs.showMessage("ERROR" + Strings.separator
                            + "[stage != IS_GENERATION]", this);
                    onComplete();
                } else {
                    stage = IS_FAILED;
                    // aData carries the generated key ring. A null ring or a non-"OK" text leaves
                    // no exported private key, so upload stays blocked.
                    keyStore = (KeyRing) aData;
                    if (keyStore == null) {
                        privateKeyData = null;
                        Dialogs.showMessage(
                                "ERROR" + Strings.separator
                                + "[EMPTY IPRIV] " + aText, this);
                        onComplete();
                    } else if (aText.equals("OK") == false) {
                        privateKeyData = null;
                        Dialogs.showMessage(
                                Strings.generationResult + Strings.separator
                                + "[" + aText + "]", this);
                        onComplete();
                    } else {
                        try {
                            // If export fails, privateKeyData stays null, and the upload form then
                            // refuses with the no-private-key message.
                            privateKeyData = keyStore.exportOwnKey();
                        } catch (Exception e) {
                            {
                                privateKeyData = null;
                            }
                        }
                        String line = Strings.generationResult + Strings.separator + "["
                                + aText + "]";
                        // The top of the stack is the -3 pushed by the generation action.
                        // -action is therefore 3, so Proceed opens the upload state.
                        int action = ((Integer) stateStack.lastElement()).intValue();
                        // Replaces the screen with a one-row result menu. Choices Proceed, Show
                        // key and Back map to -action, 4 and 999.
                        labels = (new String[][]{
                                    {
                                        line
                                    }
                                });
                        values = (new String[][]{
                                    {
                                        Strings.proceed, Strings.showKey, Strings.back
                                    }
                                });
                        layouts = (new int[][]{
                                    {
                                        1
                                    }
                                });
                        nextStates = (new int[]{
                                    -action, 4,
                                    999
                                });
                        onComplete();
                    }
                }
                return;
            }
        }
        return;
    }

    /**
     * Asks the navigator to redraw from the current arrays. Callers invoke it after each state or
     * dialog change.
     */
    public final void onComplete() {
        navigator.refreshScreen(this);
    }

    /**
     * Fetches a field that must be present in the reply, throwing an IOException whose text is the
     * field name, a colon and the failure message. Present values are returned URL-decoded.
     */
    private static String getRequiredField(QueryString queryLine,
            String fieldName, String failMessage) throws IOException {
        String value = queryLine.get(fieldName);
        if (value == null) {
            throw new IOException(fieldName + ":" + failMessage);
        }
        value = QueryString.decodeValue(value, false);
        return value;
    }

    /**
     * Rebuilds the screen arrays for a state and may show a dialog instead. Unknown states leave
     * the arrays unchanged, and -1 removes the wizard screen.
     */
    private void enterState(int state) {
        switch (state) {
            case 0: {
                labels = (new String[][]{
                            {
                                Strings.setupTitle
                            }
                        });
                values = (new String[][]{
                            {
                                Strings.getKeyCard,
                                Strings.generateKeys,
                                Strings.uploadKey,
                                Strings.showKey,
                                Strings.reset,
                                Strings.back
                            }
                        });
                // Menu positions map one-to-one onto states 1 to 5, and the last choice, 999, goes
                // back.
                nextStates = (new int[]{
                            1,
                            2,
                            3,
                            4,
                            5,
                            999
                        });
                layouts = (new int[][]{
                            {
                                1
                            }
                        });
            }
            break;
            case 1: {
                labels = (new String[][]{
                            {
                                Strings.getKeyCard, Strings.userNameLabel
                            },
                            {
                                "0", Strings.passwordLabel
                            },
                            {
                                "0"
                            }
                        });
                values = (new String[][]{
                            {
                                userId
                            },
                            {
                                ""
                            },
                            {
                                Strings.ok, Strings.back
                            }
                        });
                // Each input row is {type, max length, min length}. Only type 1, the choice row, is
                // read by setLabels.
                layouts = (new int[][]{
                            {
                                4, 20, 5
                            },
                            {
                                4, 24, 4
                            },
                            {
                                1
                            }
                        });
                // OK runs action 2, the key-card query, and Back uses 999.
                nextStates = (new int[]{
                            -2,
                            999
                        });
            }
            break;
            case 3: {
                // Without a private key the view is left unchanged, and the 3 pushed by setLabels
                // remains on the stack.
                if (hasPrivateKey() == false) {
                    Dialogs.showMessage(Strings.noPrivateKey
                            + " " + Strings.noPrivateKeyHint + ".", this);
                    return;
                }
                // An empty user id is replaced by SessionManager's default. A null result falls back to
                // "", so the form never gets a null value.
                if ((userId == null) || (userId.equals(""))) {
                    userId = SessionManager.getBlank();
                }
                if (userId == null) {
                    userId = "";
                }
                labels = (new String[][]{
                            {
                                Strings.uploadTitle, Strings.userNameLabel
                            },
                            {
                                "0", Strings.passwordLabel
                            },
                            {
                                "0"
                            }
                        });
                values = (new String[][]{
                            {
                                userId
                            },
                            {
                                password
                            },
                            {
                                Strings.ok, Strings.back
                            }
                        });
                layouts = (new int[][]{
                            {
                                4, 20, 5
                            },
                            {
                                4, 24, 4
                            },
                            {
                                1
                            }
                        });
                // OK runs action 33, the upload, and Back uses 999.
                nextStates = (new int[]{
                            -33,
                            999
                        });
            }
            break;
            case 2: {
                try {
                    // Only a stored card longer than 10 characters is parsed. Otherwise keyCard
                    // keeps any card received earlier in this session, or stays null.
                    String storedCard = SessionManager.instance.getSetting("KeyCard");
                    if (storedCard != null) {
                        if (storedCard.length() > 10) {
                            try {
                                keyCard = new HeaderParser();
                                keyCard.parse(Codec.decode(storedCard));
                            } catch (Exception ioe) {
                                // A card that fails to decode or parse clears keyCard, which leads
                                // to the no-key-card message below.
                                keyCard = null;
                            }
                        }
                    }
                    if (keyCard != null) {
                        labels = (new String[][]{
                                    {
                                        Strings.generateKeys, Strings.passphraseLabel
                                    },
                                    {
                                        "0", Strings.repeatLabel
                                    },
                                    {
                                        "0"
                                    }
                                });
                        values = (new String[][]{
                                    {
                                        ""
                                    },
                                    {
                                        ""
                                    },
                                    {
                                        Strings.ok, Strings.back
                                    }
                                });
                        // Layout rows use type 3 for the two passphrase fields. Their minimum of 6
                        // matches the check in action 3.
                        layouts = (new int[][]{
                                    {
                                        3, 24, 6
                                    },
                                    {
                                        3, 24, 6
                                    },
                                    {
                                        1
                                    }
                                });
                        // OK runs action 3, the key generation, and Back uses 999.
                        nextStates = (new int[]{
                                    -3,
                                    999
                                });
                    } else {
                        Dialogs.showMessage(Strings.noKeyCard, this);
                    }
                } catch (Exception ex) {
                    // Any failure while reading the stored card falls back to the same no-key-card
                    // message.
                    ex.printStackTrace();
                    Dialogs.showMessage(Strings.noKeyCard, this);
                }
            }
            break;
            case 4: {
                // Missing settings show as empty text because getSettingOrEmpty is used for each
                // location.
                String line = Strings.sdLabel + ": "
                        + SessionManager.instance.getSettingOrEmpty("SD") + "\n"
                        + Strings.apLabel + ": "
                        + SessionManager.instance.getSettingOrEmpty("AP") + "\n"
                        + Strings.opLabel + ": "
                        + SessionManager.instance.getSettingOrEmpty("OP") + "\n"
                        + Strings.privateKeyTitle + ":\n";
                // The private key shown is the one from this session if present. Otherwise it is
                // taken from the key ring saved in SessionManager.
                if (hasPrivateKey()) {
                    showMessage(Strings.privateKeyTitle, line
                            + Codec.encode(privateKeyData));
                } else if (SessionManager.hasKeyCard()) {
                    if (SessionManager.instance.keyCard != null) {
                        // Loading the session's ring here also makes it available to a later
                        // upload, which needs keyStore.
                        keyStore = SessionManager.instance.keyCard;
                        try {
                            privateKeyData = keyStore.exportOwnKey();
                        } catch (Exception e) {
                            Dialogs.showMessage("Error", this);
                        }
                        showMessage(Strings.privateKeyTitle, line
                                + Codec.encode(privateKeyData));
                    } else {
                        keyStore = null;
                        privateKeyData = null;
                        Dialogs.showMessage("Error", this);
                        onComplete();
                    }
                } else {
                    Dialogs.showMessage(Strings.noPrivateKey
                            + " " + Strings.noPrivateKeyHint + ".", this);
                }
            }
            break;
            case 5: {
                labels = (new String[][]{
                            {
                                Strings.reset + "?"
                            }
                        });
                values = (new String[][]{
                            {
                                Strings.back, Strings.confirm
                            }
                        });
                // Index 0 is Back and index 1 confirms, running action 5, the reset.
                nextStates = (new int[]{
                            999, -5
                        });
                layouts = (new int[][]{
                            {
                                1
                            }
                        });
            }
            break;
            case -1: {
                // Closes the wizard. The Back handling reaches this when the stack is empty, and a
                // -1 entry in nextStates reaches it too.
                navigator.removeScreen(this);
            }
            break;
            default:
                break;
        }
    }

    /**
     * The form replaces the wizard screen rather than filling its arrays. The top entry, the 4
     * pushed when the choice was made, is therefore dropped, so the stack again ends at the state
     * that led here.
     */
    private void showMessage(String title, String message) {
        stateStack.removeElementAt(stateStack.size() - 1);
        navigator.midlet.showScreen(UiFactory.createForm(title, message),
                UiFactory.createCommands());
    }

    /**
     * An array of one byte or fewer counts as no key.
     */
    private boolean hasPrivateKey() {
        return (privateKeyData != null) && (privateKeyData.length > 1);
    }
}
