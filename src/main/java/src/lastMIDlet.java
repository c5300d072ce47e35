/*
 * Runs the MIDlet shell. The first start shows a splash canvas, and after that every TextBox, List
 * or Form passed to showScreen sends its commands to commandAction. commandAction does one of four
 * things: hands the command to the controller's current screen, redisplays that screen, builds a
 * list of earlier numbers for a PaymentScreen, or reads the confirmed input and gives it to
 * controller.showMessage. The fields textBox, itemList and recentListShown carry the live input
 * between showScreen and the next command.
 */
package src;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.HistoryRecord;
import unnamed.HistoryScreen;
import unnamed.Strings;
import unnamed.PaymentScreen;
import unnamed.ScreenController;
import unnamed.SessionManager;
import unnamed.SplashCanvas;

// extends MIDlet, implements CommandListener — lifecycle management,
// screen display, and global input state
public class lastMIDlet extends MIDlet implements CommandListener {

    public ScreenController controller = null;               // screen controller instance
    private TextBox textBox = null;                          // text input box
    private List itemList = null;                            // menu / list display
    /**
     * Set when commandAction builds the history list and cleared when a choice from it is
     * confirmed; while it is true, confirm returns the chosen text instead of its index.
     */
    private boolean recentListShown = false;                 // true while the recent numbers list is shown
    public int screenIndex = 1;

    // short identifier keys
    public static String keyStart = "st";
    public static String keyEmpty = "";
    public static String keySi = "si";
    public static String keyCfg = "cfg";
    public static String keyDc = "dc";
    public static String keyHs = "hs";
    public static String keyBc = "bc";
    public static String keyMt = "mt";
    public static String keyEm = "em";
    public static String keyOp = "op";

    public lastMIDlet() {
        controller = ScreenController.getInstance(this);
    }

    // startApp — MIDlet lifecycle entry; if no display, show splash canvas, else retrieve controller
    public void startApp() {
        Display d = Display.getDisplay(this);
        // MIDP calls startApp on first launch and again on each resume after pauseApp. Only the
        // first launch has no current displayable, so the splash appears once and a resume keeps
        // the screen that was up.
        if (d.getCurrent() == null) {
            d.setCurrent(new SplashCanvas(this));
        } else {
            controller = ScreenController.getInstance(this);
        }
    }

    // pauseApp — lifecycle placeholder
    public void pauseApp() {}

    // destroyApp — lifecycle placeholder
    public void destroyApp(boolean unconditional) {}

    // exit — destroyApp(false) then notifyDestroyed()
    public final void exit() {
        // notifyDestroyed does not call destroyApp itself, so the cleanup hook is run first.
        destroyApp(false);
        super.notifyDestroyed();
    }

    // loadImage — attempts Image.createImage(path); on IOException returns null
    public static Image loadImage(String path) {
        Image loaded = null;
        try {
            // A resource that is missing or can't be read comes back as null, so callers must
            // check the result before drawing.
            loaded = Image.createImage(path);
        } catch (IOException e) {
            loaded = null;
        }
        return loaded;
    }

    // showScreen — dispatches to TextBox/List/Form: adds commands, sets listener, setCurrent
    public final void showScreen(Object screen, Command[] cmds) {
        Display display = Display.getDisplay(this);
        // Only the field for the kind being shown is kept and the other is cleared, so
        // commandAction reads input from the right screen; a Form leaves both fields as they were.
        if (screen instanceof TextBox) {
            itemList = null;
            TextBox tb = (TextBox) screen;
            if (cmds != null) {
                for (int i = 0; i < cmds.length; i++) {
                    tb.addCommand(cmds[i]);
                }
            }
            tb.setCommandListener(this);
            display.setCurrent(tb);
            textBox = tb;
        } else if (screen instanceof List) {
            textBox = null;
            List lst = (List) screen;
            if (cmds != null) {
                // A List or Form gets only cmds[0], so a non-null array must hold at least one
                // command; a TextBox gets all of them.
                lst.addCommand(cmds[0]);
            }
            lst.setCommandListener(this);
            display.setCurrent(lst);
            itemList = lst;
        } else if (screen instanceof Form) {
            Form frm = (Form) screen;
            if (cmds != null) {
                frm.addCommand(cmds[0]);
            }
            frm.setCommandListener(this);
            display.setCurrent(frm);
        }
    }

    // commandAction — central dispatcher; handles Back, Confirm ("OK" / List.SELECT_COMMAND), else builds "recent numbers" list for PaymentScreen
    public void commandAction(Command cmd, Displayable disp) {
        // While the controller's current screen reports a selection above zero, that screen
        // handles the command itself and nothing below runs.
        if (controller != null && controller.currentScreen().getSelection() > 0) {
            controller.currentScreen().setCommand(cmd);
            return;
        }
        // Anything but a confirm or select command
        if (!cmd.getLabel().equals("OK") && cmd != List.SELECT_COMMAND) {
            // Back -> reload current screen
            if (cmd.getCommandType() == Command.BACK) {
                // Only non-confirm commands reach here; a confirm must be labelled exactly "OK" or
                // be an implicit List's select. Back redisplays the current screen without passing
                // any input.
                controller.showCurrentScreen();
                return;
            }
            // Query recent number list dialog flow
            recentListShown = true;
            textBox = null;
            itemList = null;
            new HistoryScreen();
            boolean skipBuild = false;
            if (controller != null && controller.currentScreen() instanceof PaymentScreen) {
                PaymentScreen ps = (PaymentScreen) controller.currentScreen();
                int serviceId = ps.serviceId;

                List recentList = new List(Strings.recentNumbersTitle, List.IMPLICIT);
                Vector seen = new Vector();

                Vector records = SessionManager.instance.getHistory().listEntries(null, -1, Strings.historyFilter);
                Enumeration e = records.elements();
                while (e.hasMoreElements()) {
                    HistoryRecord hr = (HistoryRecord) e.nextElement();
                    String numberVal = hr.getNumber();
                    int recordType = hr.serviceId;

                    // Entries with no number or for another service are skipped, and the search
                    // over seen keeps only the first copy of each number, e.g. 123, 456, 123
                    // become 123 and 456 in that order.
                    if (numberVal == null || numberVal.equals("") || recordType != serviceId) {
                        continue;
                    }
                    boolean dup = false;
                    Enumeration e2 = seen.elements();
                    while (e2.hasMoreElements() && !dup) {
                        String existing = (String) e2.nextElement();
                        if (existing.equals(numberVal)) {
                            dup = true;
                        }
                    }
                    if (!dup) {
                        recentList.append(numberVal, null);
                        seen.addElement(numberVal);
                    }
                }
                itemList = recentList;
            } else {
                skipBuild = true;
            }
            // A non-empty list gets a Select command. An empty one, or any screen that is not a
            // PaymentScreen, is replaced by a one-line placeholder list with a Back command that
            // leads to showCurrentScreen.
            if (itemList != null && itemList.size() > 0 && skipBuild == false) {
                Command ok = new Command(Strings.selectLabel, Command.OK, 2);
                itemList.addCommand(ok);
            } else {
                itemList = new List(Strings.recentNumbersTitle, List.IMPLICIT);
                itemList.append(Strings.emptyListText, null);
                Command backCmd = new Command(Strings.backLabel, Command.BACK, 2);
                itemList.addCommand(backCmd);
            }
            itemList.setCommandListener(this);
            Display.getDisplay(this).setCurrent(itemList);
            return;
        }
        // Confirm/select -> return input via controller
        if (textBox != null) {
            String input = textBox.getString();
            // Cleaning runs only when the constraints equal PHONENUMBER exactly, so any modifier
            // flag skips it. The limit is getMaxSize minus two: a leading '+' is dropped, plus one
            // more character if the number is still too long; an over-long number starting with
            // '8' loses that digit; the rest is cut to the limit. With maximum 12 the limit is 10,
            // so "+71234567890" becomes "71234567890", then "1234567890".
            if (textBox.getConstraints() == TextField.PHONENUMBER) {
                int maxCleanLen = textBox.getMaxSize() - 2;
                if (input != null && input.length() > 2 && input.charAt(0) == '+') {
                    input = input.substring(1);
                    if (input.length() > maxCleanLen) {
                        input = input.substring(1);
                    }
                } else if (input != null && input.length() > maxCleanLen && input.charAt(0) == '8') {
                    input = input.substring(1);
                }
                if (input.length() > maxCleanLen) {
                    input = input.substring(0, maxCleanLen);
                }
            }
            // Cleared before the message is sent so a later command does not read the same box
            // again.
            textBox = null;
            controller.showMessage(input);
        } else if (itemList != null) {
            itemList.getString(0);
            String selection = String.valueOf(itemList.getSelectedIndex());
            // From the recent numbers list the chosen number itself is returned
            if (recentListShown) {
                recentListShown = false;
                selection = itemList.getString(itemList.getSelectedIndex());
                // From the history list the number itself is returned, but any non-digit character
                // turns the whole result into an empty string, e.g. "+7123" gives "".
                char[] chars = selection.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    if (!Character.isDigit(chars[i])) {
                        selection = "";
                        break;
                    }
                }
            }
            itemList = null;
            controller.showMessage(selection);
        }
        // Every confirm ends by showing the current screen again; when neither field is set, as
        // after a Form, showMessage is not called first.
        controller.showCurrentScreen();
    }
}
