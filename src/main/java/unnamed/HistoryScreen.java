/*
 * Shows a menu-driven screen for transaction history and card balance, fed to a screen controller
 * through the DataView getters. The menu content (rows, optionLabels, optionCodes, actions) is
 * rebuilt by showStep. setLabels receives the user's choice, and moves along the history stack or
 * runs an action. Balance requests go out on a RequestThread and come back through onResult with
 * code 1. The history list and its detail, summary and multi-select forms are run by setCommand,
 * with screenState recording which of them is on screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import src.lastMIDlet;

/**
 * Transaction history and balance screen.
 */
public final class HistoryScreen implements ResultCallback, DataView {

    /**
     * Controller that owns this screen; used to refresh, push and remove screens and to reach the
     * MIDlet's Display.
     */
    private ScreenController app;

    /**
     * Service filter for the history list; -1 means no filter and also picks the plain title in
     * showStep and buildItemList.
     */
    private int serviceFilter = -1;
    /**
     * Screen that was showing before a PaymentScreen or MessageForm was pushed; refresh() puts it
     * back once and then clears it.
     */
    private javax.microedition.lcdui.Displayable previousDisplayable = null;

    private javax.microedition.lcdui.Command removeCommand =
            new Command(Strings.labelRemove, Command.ITEM, 3);
    private javax.microedition.lcdui.Command viewCommand =
            new Command(Strings.labelView, Command.ITEM, 2);
    private javax.microedition.lcdui.Command editCommand =
            new Command(Strings.labelEdit, Command.ITEM, 4);
    private javax.microedition.lcdui.Command confirmCommand =
            new Command(Strings.labelConfirm, Command.ITEM, 5);



    private Command backCommand = new Command(Strings.labelBack, Command.CANCEL, 1);
    private Command cancelCommand = new Command(Strings.labelCancel, Command.ITEM, 1);
    /**
     * Which view setCommand is handling: 0 menu, 1 history list, 2 single entry, 3 summary, 4
     * multi-select removal, 55 list opened by the -6/-7 actions; 5 is treated like 55.
     */
    private int screenState = 0;

    /**
     * Index into items of the entry shown in state 2, or -1 when none is selected.
     */
    private int selectedItemIndex = -1;

    private HistoryRecord selectedItem = null;
    /**
     * Navigation stack of Integer step and action codes; non-negative values are steps that
     * showStep can rebuild, and negative ones are actions that going back skips.
     */
    private Vector history = new Vector();
    /**
     * Menu rows, option labels and option codes handed out by the DataView getters and replaced
     * wholesale on each step.
     */
    private String[][] rows;
    private String[][] optionLabels;
    private int[][] optionCodes;
    /**
     * Action code for each option label, by position: values from -1 up (other than 999) are
     * steps, other negatives are actions, and 999 goes back.
     */
    private int[] actions;
    private RequestThread requestThread = null;
    /**
     * Accumulated balance lines, created lazily and filled by each successful balance reply.
     */
    private RecentList balanceInfo = null;
    private List itemList = null;
    private Form detailForm = null;
    private String listTitle;
    private String summaryText = null;
    /**
     * History records in the same order as the entries in itemList, which start at list position
     * 2.
     */
    private Vector items = null;
    private String statusText;
    /**
     * Leaves app and the menu arrays unset; only the package constructor below prepares a usable
     * screen.
     */
    public HistoryScreen()
    {

    }
    HistoryScreen(ScreenController app) {
        this.app = app;
        serviceFilter = -1;
        // Seeds the stack with step 0 so that going back from the menu empties it and removes the
        // screen.
        history.addElement(new Integer(0));
        showStep(0);
    }



    /**
     * Rebuilds the menu arrays for a step and returns; the caller refreshes the display. Step -1
     * removes the screen and step 6 deletes the stored data.
     */
    private void showStep(int step) {
        switch (step) {
            case -1: {
                app.removeScreen(this);
                return;
            }
            case 0: {
                // The title depends only on whether a service filter is set.
                String title = (serviceFilter == -1 ?
                        Strings.statusNone : (String) null + " - " + Strings.labelSuffix);
                rows = new String[][] { { title } };
                // Card holders with this feature get the extra deposit and withdrawal filters, so
                // the menu has six options instead of four.
                if (SessionManager.instance.keyCard.isCarKey(Strings.keyCardFeature)) {
                    optionLabels = new String[][] { {
                            Strings.labelTop,
                            Strings.labelAll,
                            Strings.labelDeposits,
                            Strings.labelWithdrawals,
                            Strings.labelOther,
                            Strings.labelBack
                    } };
                    // 1 opens the balance step, -5 the full list, -7 and -6 the filtered lists,
                    // -66 the clear prompt and 999 goes back.
                    actions = new int[] { 1, -5, -7, -6, -66, 999 };
                } else {
                    optionLabels = new String[][] { {
                            Strings.labelTop,
                            Strings.labelAll,
                            Strings.labelOther,
                            Strings.labelBack
                    } };
                    actions = new int[] { 1, -5, -66, 999 };
                }
                // optionCodes always has a single row coded 1, so setLabels reads the chosen
                // option from labels[1].
                optionCodes = new int[][] { { 1 } };
                return;
            }
            // Balance step: shows the accumulated balances, or a default text when there are none.
            case 1:
                if (balanceInfo == null) {
                    balanceInfo = new RecentList();
                }
                try {
                    // If formatting the balances throws, the list is cleared and the default text
                    // is used instead of a broken line.
                    statusText = Strings.statusPrefix + ":" + Strings.separator +
                                 balanceInfo.toString();
                } catch (Exception ex) {
                    balanceInfo.clear();
                    statusText = null;
                }
                // A bare prefix means the list produced no text, which is treated the same as no
                // balance.
                if (statusText == null || statusText.equals(Strings.statusPrefix + ":" +
                                                    Strings.separator)) {
                    statusText = Strings.statusDefault;
                }
                rows = new String[][] { { statusText } };
                optionLabels = new String[][] { {
                        Strings.labelPrompt,
                        Strings.labelDone,
                        Strings.labelBack
                } };
                // -11 sends a balance request, -13 clears the stored balances and 999 goes back.
                actions = new int[] { -11, -13, 999 };
                optionCodes = new int[][] { { 1 } };
                return;

            // Deletion step, reached by confirming the clear prompt: closes the two cached stores,
            // then deletes the four key-named stores.
            case 6: {
                boolean removed = false;
                try {
                    // Open stores are closed and their session references cleared first, so no
                    // session reference is left pointing at a deleted store.
                    if(RecordCache.store != null)
                    {
                        RecordCache.store.closeRecordStore();
                        RecordCache.store = null;
                        SessionManager.instance.history=null;
                    }

                    if(RecordStoreIndex.store != null)
                    {
                        RecordStoreIndex.store.closeRecordStore();
                        RecordStoreIndex.store = null;
                        SessionManager.instance.dictionary=null;
                    }

                    // Only store names that exist are deleted, so removed ends up true if at least
                    // one of the four was found.
                    String[] stores = RecordStore.listRecordStores();
                    for (int i = 0; i < stores.length; i++) {
                        if (stores[i].equals("st-"+lastMIDlet.keyHs)) {
                            RecordStore.deleteRecordStore("st-"+lastMIDlet.keyHs);
                            removed = true;
                        }
                        if (stores[i].equals("st-"+ lastMIDlet.keyDc)) {
                            RecordStore.deleteRecordStore("st-" + lastMIDlet.keyDc);
                            removed = true;
                        }
                        if (stores[i].equals("st-"+lastMIDlet.keyBc)) {
                            RecordStore.deleteRecordStore("st-"+lastMIDlet.keyBc);
                            removed = true;
                        }
                        if (stores[i].equals("st-"+lastMIDlet.keyMt)) {
                            RecordStore.deleteRecordStore("st-"+lastMIDlet.keyMt);
                            removed = true;
                        }
                    }
                } catch (RecordStoreNotFoundException ex) {
                    // Each failure shows its own message and refreshes, and returns before the
                    // success message below.
                    Dialogs.showMessage(Strings.errorNoStore, this);
                    onComplete();
                    ex.printStackTrace();
                    return;
                } catch (RecordStoreException ex) {
                    Dialogs.showMessage(Strings.errorGeneric, this);
                    onComplete();
                    ex.printStackTrace();
                    return;
                }
                catch (Exception ex) {
                    Dialogs.showMessage("Exception", this);
                    onComplete();
                    ex.printStackTrace();
                    return;
                }
                // When none of the four stores existed, this reports the generic error instead of
                // success.
                if (removed) {
                    Dialogs.showMessage(Strings.msgDone, this);

                } else {
                    Dialogs.showMessage(Strings.errorGeneric, this);
                }
                onComplete();
                return;
            }
        }
    }

    public String[][] getItems() {
        return rows;
    }

    public String[][] getDetails() {
        return optionLabels;
    }

    public int[][] getCounts() {
        return optionCodes;
    }

    public void setItems(String[][] items) {
        rows = items;
    }

    public void setDetails(String[][] details) {
        optionLabels = details;
    }

    public void setCounts(int[][] counts) {
        optionCodes = counts;
    }

    public void setIndices(int[] codes) {
        actions = codes;
    }

    /**
     * Forwards request progress to the controller's selection value.
     */
    public void onProgress(int progress) {
        app.setSelection(progress);
    }

    /**
     * Handles the reply to the balance request started with id 1: checks the signature, parses the
     * payload and adds the balance, then shows the result.
     */
    public synchronized void onResult(int resultCode, Object source, String command, Object resultObj) {


        switch (resultCode) {
            case 1: {
                // stage tracks how far processing got, so an unexpected exception reports its
                // position, for example "Error: (3)" if showing the message failed.
                int stage = -1;
                try {
                    // "OK" means resultObj is the hex-encoded reply; any other command text is
                    // shown as the error itself.
                    if (command.equals("OK")) {
                        stage = 1;
                        DataInputStream dis = TextUtil.hexToDataStream((String) resultObj);

                        SignedEnvelope envelope = new SignedEnvelope();
                        try {
                            if (SessionManager.instance.keyCard == null) {
                                throw new IOException(Strings.errorNoSession);
                            }
                            // Verifies the reply with the session key card and fills the envelope
                            // with its payload; a missing key card is reported like any other IO
                            // error.
                            SessionManager.instance.keyCard.checkSignature(dis, envelope);

                            // The payload is decoded as key=value lines; replacing newlines with
                            // '&' turns it into one query string, for example "ERROR=0\nREST=10"
                            // becomes "ERROR=0&REST=10".
                            String queryString =
                                Codec.encode(envelope.getPayload()).trim().replace('\n', '&');
                            QueryString qs = new QueryString(queryString);
                            // ERROR equal to "0" means success; any other value is thrown as the
                            // message and turned into readable text by
                            // SessionManager.describeError below.
                            if (qs.get("ERROR").trim().equals("0")) {
                                String rest = qs.get("REST").trim();
                                String restTotal = qs.get("REST_TOTAL");
                                // REST_TOTAL is optional and is passed on as null when absent.
                                if (restTotal != null) {
                                    restTotal = restTotal.trim();
                                }
                                if (balanceInfo == null) {
                                    balanceInfo = new RecentList();
                                }
                                balanceInfo.add(rest, restTotal);
                                statusText = (Strings.statusPrefix + ':' +
                                                   Strings.separator +
                                                   balanceInfo.toString());
                            } else {
                                throw new IOException(qs.get("ERROR").trim());
                            }
                        } catch (IOException ex) {
                            statusText = (Strings.errorPrefix + ':' + Strings.separator
                                               + SessionManager.describeError(ex.getMessage().trim()));
                        }
                        // Both the success and the error text are trimmed before display.
                        statusText = statusText.trim();
                        stage = 3;
                        Dialogs.showMessage(statusText, this);
                        stage = 5;
                        onComplete();
                        stage = 6;
                    } else {
                        stage = 7;
                        statusText = Strings.errorPrefix + '!' + Strings.separator + command;
                        stage = 8;
                        Dialogs.showMessage(statusText, this);
                        stage = 9;
                        onComplete();
                    }
                } catch (Exception ex) {
                    // Any exception left over, including ones from the dialog or refresh calls, is
                    // shown with the stage number and still refreshes the screen.
                    Dialogs.showMessage("Error: (" + stage + ")" +
                                        Strings.separator + ex.toString(), this);
                    onComplete();
                }
            }
        default:
            break;
        }
    }

    /**
     * Asks the controller to redraw this screen from the current DataView contents.
     */
    public void onComplete() {
        app.refreshScreen(this);
    }

    /**
     * Applies a menu choice: labels[0] equal to "1" means an option was chosen, anything else
     * means go back one step.
     */
    public void setLabels(String[] labels) {
        // The loop runs at most twice: a 999 action rewrites labels to a non-"1" value so the
        // second pass breaks out to the go-back code.
        while (true) {
            int index = 0;
            if (!labels[0].equals("1")) {
                break;
            }
            // The first option row coded 1 supplies the index, read from the next label; for
            // example {"1","2"} on the six-option menu selects action -7.
            for (int i = 0; i < optionCodes.length; i++) {
                if (optionCodes[i][0] == 1) {
                    index = Integer.parseInt(labels[i + 1]);
                    break;
                }
            }

            // Step codes are pushed onto the stack before being shown, so going back returns to
            // the step below them.
            if (actions[index] != 999 && actions[index] >= -1) {
                history.addElement(new Integer(actions[index]));
                showStep(actions[index]);
                return;
            }

            if (actions[index] < 0) {
                int action = actions[index];
                // -5, -6 and -7 open the list directly and are not kept for going back
                if (action != -5 && action != -6 && action != -7) {
                    history.addElement(new Integer(action));
                }

                // Negative action codes are negated to select the case, so -11 runs case 11.
                action = -action;
                switch (action) {
                    case 5: {
                        // When neither the session history nor the dictionary is loaded, a wait
                        // dialog is shown and loading starts before the list is built.
                        if(SessionManager.instance.history == null && SessionManager.instance.dictionary == null)
                        {
                            Dialogs.showWait(Strings.msgConfirmClear, this);
                            onComplete();

                            SessionManager.instance.loadDictionaries(this);
                        }

                        screenState=1;
                        buildItemList();
                        Display.getDisplay(app.midlet).setCurrent(itemList);

                        return;
                    }
                    // The filtered lists set state 55, so selecting any row or going back returns
                    // to the menu.
                    case 6:
                    case 7: {
                        Dialogs.showWait(Strings.msgConfirmClear, this);
                        onComplete();
                        screenState=55;
                        buildItemList();
                        Display.getDisplay(app.midlet).setCurrent(itemList);
                        return;
                    }
                    case 11: {
                        try {
                            // The request body is the session's standard fields plus the
                            // CARDBALANCE line, signed by the key card and sent hex-encoded as the
                            // inputmessage parameter.
                            Hashtable params = new Hashtable();
                            String prefix = SessionManager.instance.buildRequestBody(params);
                            prefix += "CARDBALANCE=1\r\n";
                            byte[] req = Codec.decode(prefix);
                            byte[] encrypted =
                                SessionManager.instance.keyCard.signData(req, req.length);

                            String url;
                            // The URL comes from the rsum setting, defaulting to the terminal id
                            // for feature cards and to the user id otherwise.
                            if(SessionManager.instance.keyCard.isCarKey(Strings.keyCardFeature))
                                url = SessionManager.instance.getSettingOrDefault("rsum",
                                        SessionManager.terminalId);
                            else
                                url = SessionManager.instance.getSettingOrDefault("rsum",
                                        SessionManager.userId);

                            Dialogs.showWait(Strings.msgSending, this);
                            // Id 1 makes the reply arrive in onResult case 1 on the request
                            // thread.
                            requestThread = new RequestThread(1, this, url,
                                    "inputmessage=", Codec.encode(encrypted));
                            requestThread.start();
                            onComplete();
                        } catch (IOException ioex) {
                            Dialogs.showMessage(Strings.errorSendPrefix + " " + ioex.getMessage(),
                                                this);
                            onComplete();
                        }
                        return;
                    } case 13: {
                        if (balanceInfo == null) {
                            balanceInfo = new RecentList();
                        }
                        balanceInfo.clear();
                        Dialogs.showMessage(Strings.msgDone, this);
                        return;
                    } case 66: {
                        rows = new String[][] { {
                                Strings.labelOther + "?"
                        } };
                        optionLabels = new String[][] { {
                                Strings.labelBack,
                                Strings.labelDone
                        } };
                        // After Done, the stack is [0, -66, 6]; going back pops 6, skips -66 and
                        // shows step 0.
                        actions = new int[] { 999, 6 };
                        optionCodes = new int[][] { { 1 } };
                        break;
                    }
                }
                return;
            }
            // 999: go back one step
            labels = new String[] { "2" };
        }

        // Pops the current entry, then drops any negative action codes under it, so the step shown
        // is the last real step.
        history.removeElementAt(history.size() - 1);
        if (history.size() > 0) {
            Integer step = (Integer)history.lastElement();
            while (history.size() != 0 && step.intValue() < 0) {
                history.removeElementAt(history.size() - 1);
                step = (Integer)history.lastElement();
            }
            showStep(step.intValue());
        } else {
            // An empty stack means the user went back from the first step, so the screen is
            // removed.
            showStep(-1);
        }
    }

    /**
     * Handles list and form commands according to screenState; list rows are laid out as summary,
     * history, one row per record, then back.
     */
    public void setCommand(javax.microedition.lcdui.Command command) {

        if (command == List.SELECT_COMMAND || command ==Dialogs.okCommand) {
            // Read before branching; in state 2, 3 or 4 it comes from the list that was last
            // built, not the form on screen.
            final int row = itemList.getSelectedIndex();
            // In the filtered lists, selecting any row returns to the menu.
            if(screenState==5  || screenState==55) {
                screenState=0;
                showStep(0);
                onComplete();
                app.showCurrentScreen();
                return;
            }

            else if (row == 0) { // summary
                detailForm = null;
                screenState=3;

                // Summary view: tallies each record by type into counts and amount sums, then
                // shows them as one block of text.
                detailForm = new Form(listTitle);
                summaryText = null;
                // With no records, only an empty notice is shown.
                if (items != null && items.size() != 0) {
                    int income = 0, expenseTotal =0, internalTotal = 0;

                    Amount saleAmountSum = new Amount();
                    Amount saleTotalSum = new Amount();

                    int repay = 0;

                    Amount repayAmountSum = new Amount();
                    Amount repayTotalSum = new Amount();

                    Amount otherAmountSum = new Amount();
                    Amount otherTotalSum = new Amount();

                    Amount unidentifiedAmountSum = new Amount();
                    Amount unidentifiedTotalSum = new Amount();

                    int otherInternal = 0;
                    int unidentified = 0;
                    int reversal = 0;
                    int tooNew = 0;

                    for (final Enumeration e = items.elements(); e.hasMoreElements();) {
                        HistoryRecord item = (HistoryRecord)e.nextElement();
                        switch (item.type) {
                            // Types 24 and 26 are only counted; types 101 and 3000 are counted or
                            // skipped without adding amounts.
                            case 24:
                            case 26: {
                                reversal++;
                                break;
                            } case 36:
                              case 1002: {
                                repay++;
                                repayAmountSum.add(item.getAmount());
                                repayTotalSum.add(item.getAmountAll());
                                break;
                            } case 100: {
                                income++;
                                saleAmountSum.add(item.getAmount());
                                saleTotalSum.add(item.getAmountAll());
                                break;
                            } case 101: { // tooNew
                                tooNew++;
                                break;
                            } case 3000: {
                                break;
                            } case 0:
                              case 1001:
                              case 1000:
                              case 1003: {
                                // Records with categoryIndex 1 are only counted, in unidentified
                                // here and otherInternal in the default case, and their amounts
                                // are left out of the sums.
                                if(item.categoryIndex != 1)
                                {
                                    expenseTotal++;
                                    unidentifiedAmountSum.add(item.getAmount());
                                    unidentifiedTotalSum.add(item.getAmountAll());
                                }
                                else
                                    unidentified++;
                                break;
                            }
                            default: { // all
                                if(item.categoryIndex != 1)
                                {
                                    internalTotal++;
                                    otherAmountSum.add(item.getAmount());
                                    otherTotalSum.add(item.getAmountAll());
                                }
                                else
                                    otherInternal++;
                            }
                        }
                    }

                    // Each row has a count padded to 4 characters followed by the total and then
                    // the amount, each padded to 9, so the columns line up in a monospaced view.
                    summaryText = (Strings.labelSummary + ":\n-------------\n" +
                                   Strings.labelRowTotal + '\n' +
                                   Strings.labelRowA + padInt(income) + ' ' + formatAmount(saleTotalSum) + ' ' + formatAmount(saleAmountSum) + '\n' +
                                   Strings.labelRowB + padInt(repay) + ' ' + formatAmount(
                                       repayTotalSum) + ' ' + formatAmount(repayAmountSum) + '\n' +
                                   Strings.labelRowC + padInt(internalTotal) + ' ' + formatAmount(otherTotalSum) + ' ' + formatAmount(otherAmountSum) + '\n' +
                                   Strings.labelRowD + padInt(expenseTotal) + ' ' + formatAmount(unidentifiedTotalSum)+ " "+formatAmount(unidentifiedAmountSum) + '\n' +
                                   "-------------\n" +
                                   Strings.labelCount + "  " + padInt(items.size()) + '\n' +
                                   Strings.labelItems + "  " + padInt(tooNew) + '\n' +
                                   Strings.labelRowB + padInt(reversal) + '\n' +
                                   Strings.labelRowD + padInt(unidentified) + '\n' +
                                   Strings.labelDirect + padInt(otherInternal));
                    detailForm.append(summaryText);
                } else {
                    detailForm.append(Strings.labelSummary + ": " + Strings.labelEmpty);
                }
                detailForm.addCommand(Dialogs.backCommand);
                detailForm.setCommandListener(app.midlet);
                Display.getDisplay(app.midlet).setCurrent(detailForm);

                return;
            } else if (row == 1) { // history
                // Multi-select view: copies every record row, positions 2 to size-2, into a
                // ChoiceGroup; for example a list of 8 rows gives 5 choices.
                screenState=4;

                detailForm = null;

                final String title = itemList.getTitle();
                final Image[] imgs = new Image[itemList.size() - 3];
                final String[] elements = new String[itemList.size() - 3];

                // Choice i matches list row i+2 and so items[i], which the removal code in state 4
                // depends on.
                for (int i = 0; i < elements.length; i++) {
                    elements[i]= itemList.getString(i + 2);
                    imgs[i] = itemList.getImage(i + 2);
                }

                detailForm = new Form(title);

                final ChoiceGroup subItemList =
                    new ChoiceGroup(title,
                                    Choice.MULTIPLE,
                                    elements, imgs);
                detailForm.addCommand(Dialogs.backCommand);
                detailForm.addCommand(removeCommand);
                detailForm.append(subItemList);
                detailForm.setCommandListener(app.midlet);
                Display.getDisplay(app.midlet).setCurrent(detailForm);
                return;
            }

            else if (row == itemList.size() - 1) {
                // The last row is the back entry and returns to the menu.
                screenState=0;
                showStep(0);
                onComplete();
                app.showCurrentScreen();
                return;
            } else {

                // Record rows start at position 2, so row 4 shows items[2].
                int itemIndex = row - 2;
                if (items != null && itemIndex < items.size()) {
                    selectedItemIndex = itemIndex;
                    selectedItem = (HistoryRecord)items.elementAt(selectedItemIndex);
                    detailForm = new Form(Strings.titleHistory);
                    if(selectedItem.getImage() != null)
                    detailForm.append(new ImageItem("", selectedItem.getImage(), ImageItem.LAYOUT_CENTER, null));
                    detailForm.append(selectedItem.toString());

                    // Type 100 and 24 records get no view command; the edit, remove and confirm
                    // commands are always added.
                    if(!(selectedItem.type == 100 ||
                    selectedItem.type == 24))
                        detailForm.addCommand(viewCommand);
                    detailForm.addCommand(editCommand);

                    detailForm.addCommand(removeCommand);
                    detailForm.addCommand(confirmCommand);

                    detailForm.addCommand(Dialogs.backCommand);
                    detailForm.setCommandListener(app.midlet);

                }
            }
            // State 2 and the detail form are set even when the row was out of range, in which
            // case the previous detailForm is shown again.
            screenState = 2;


            Display.getDisplay(app.midlet).setCurrent(detailForm);
        }  else if(command == Dialogs.backCommand) {
            // Back from a list returns to the menu; back from a detail, summary or multi-select
            // form rebuilds the list.
            if(screenState==1 || screenState==5 || screenState==55) {
                screenState=0;
                showStep(0);
                onComplete();
                app.showCurrentScreen();
            }
            else if (screenState==2) {
                screenState = 1;

                buildItemList();
                Display.getDisplay(app.midlet).setCurrent(itemList);
                return;
            }
            else if(screenState==3) {
                screenState = 1;
                buildItemList();
                Display.getDisplay(app.midlet).setCurrent(itemList);
                return;
            }
            else if(screenState==4) {
                screenState=1;
                buildItemList();
                Display.getDisplay(app.midlet).setCurrent(itemList);
                return;
            }
        } else if (command== removeCommand) {
            // Removes the single shown record: marks it 3000, drops it from items and the session
            // history, and deletes its list row.
            if(screenState==2) {

                selectedItem.setStatus(3000);
                removeItem(selectedItem, selectedItemIndex);

                if (itemList != null) {
                    itemList.delete(selectedItemIndex + 2);
                }
                selectedItemIndex = -1;
                screenState = 1;
                buildItemList();
                Display.getDisplay(app.midlet).setCurrent(itemList);
                return;
            }
            else if(screenState==4)
            {
                screenState=1;
                // The form's only item, at index 0, is the ChoiceGroup built for state 4.
                ChoiceGroup cg = (ChoiceGroup)detailForm.get(0);

                // each removed entry shifts the following ones one place up
                int offset = 0;
                for (int i = 0; i < cg.size(); i++) {
                    // With records A,B,C,D and choices 1 and 3 selected, B goes at index 1, then
                    // choice 3 minus offset 1 removes index 2, which is now D.
                    if (cg.isSelected(i) && items != null && (i - offset) < items.size()) {
                        selectedItemIndex = (i - offset);
                        selectedItem = (HistoryRecord)items.elementAt(selectedItemIndex);

                        selectedItem.setStatus(3000);

                        removeItem(selectedItem, selectedItemIndex);
                        if (itemList != null) {
                            itemList.delete(selectedItemIndex + 2);
                        }
                        selectedItemIndex = -1;
                        offset++;
                    }
                }
                buildItemList();
                Display.getDisplay(app.midlet).setCurrent(itemList);
                return;
            }
        } else if(command==viewCommand) {
            // The current screen is saved so refresh() can return to it when the pushed screen
            // finishes.
            previousDisplayable = Display.getDisplay(app.midlet).getCurrent();

            try {
                // The final false argument opens the record in view mode; openConfirm passes true
                // instead.
                app.pushScreen(
                    new PaymentScreen(app, selectedItem.toBytes(),
                                      selectedItem.fields, selectedItem.serviceId, selectedItem.reference,
                                      false));
                itemList = null; // release the list

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        else if(command==editCommand) {

            previousDisplayable = Display.getDisplay(app.midlet).getCurrent();
            // Shows the record's detailed text together with its receipt text in a message form.
            app.pushScreen(new MessageForm(app,
                    selectedItem.toDetailedString(), selectedItem.toReceiptText()));
        } else if(command==confirmCommand) {
            openConfirm(); }
    }
        /**
         * Removes the record only if it is still at that index in items, then also removes it from
         * the session history; a mismatch leaves both untouched.
         */
        private void removeItem(final HistoryRecord item, final int index) {
            if (item.equals(items.elementAt(index))) {
                items.removeElementAt(index);
                SessionManager.instance.getHistory().remove(item);
            }
        }

    /**
     * Builds a new history list: summary row, history row, then the records appended by the
     * session history with their Vector returned as items, and a back row last.
     */
    private Displayable buildItemList() {
        final String category = Strings.labelAll;
        // Titles get a "-" prefix when a service filter is set.
        final String prefix = serviceFilter==-1 ? "":"-";
        listTitle= prefix + Strings.titleHistory + ": " + category;
        itemList = new List(listTitle, Choice.IMPLICIT);
        itemList.append(Strings.labelSummary, Dialogs.placeholderImage);
        itemList.append(Strings.labelHistory, null);
        // listEntries both appends the record rows to the list and returns their records, which
        // keeps items in step with list rows 2 onward.
        items = SessionManager.instance.getHistory().listEntries(itemList, serviceFilter, Strings.emptyLabel);
        itemList.append(Strings.labelBack + "...", Dialogs.background);
        itemList.addCommand(Dialogs.backCommand);
        itemList.addCommand(Dialogs.okCommand);
        itemList.setCommandListener(app.midlet);
        return itemList;
    }



    /**
     * Left-pads a decimal number to 4 characters; for example 7 becomes "   7", and 12345 keeps
     * all five digits.
     */
    private static String padInt(final int number) {
        StringBuffer sb = new StringBuffer(Integer.toString(number,
                                               10));
        while (sb.length() < 4) {
            sb.insert(0, ' ');
        }
        return sb.toString();
    }

    /**
     * Left-pads the amount text to 9 characters without ever cutting it.
     */
    private static String formatAmount(Amount amount) {
        StringBuffer sb = new StringBuffer(amount.toText());
        while (sb.length() < 9) {
            sb.insert(0, ' ');
        }
        return sb.toString();
    }

    /**
     * Exposes screenState, the current view code, to the controller.
     */
    public int getSelection() {
        return screenState; }
    /**
     * Restores the screen saved before a pushed screen, at most once per push.
     */
    public void refresh() {
        if(previousDisplayable != null)
        {
            Display.getDisplay(app.midlet).setCurrent(previousDisplayable);
            previousDisplayable = null;
        }
    }

    /**
     * Opens the selected record in a PaymentScreen in confirm mode, saving the current screen for
     * refresh().
     */
    private void openConfirm() {

        previousDisplayable = Display.getDisplay(app.midlet).getCurrent();
        try {
            app.pushScreen(new PaymentScreen(app, selectedItem.toBytes(), selectedItem.fields, selectedItem.serviceId, selectedItem.reference,true));
            itemList = null; // release the list

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
