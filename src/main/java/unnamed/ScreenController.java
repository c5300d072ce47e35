/*
 * Owns the stack of screen models and the one MainMenuCanvas that shows whichever model is on top.
 * init, run once from run(), reads settings from application properties, pushes the main MenuModel
 * and shows the canvas. handleInput passes canvas input to the top model. A MenuModel names the
 * next screen in its message field, while other models may push or pop screens themselves;
 * afterwards the canvas is refilled from the right model.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import src.lastMIDlet;

/**
 * Ekran Dizisi
 */
public final class ScreenController implements Runnable {

    MainMenuCanvas screen;
    lastMIDlet midlet;

    private boolean initialized = false;
    private Vector screenStack = new Vector();

    private static ScreenController instance = null;

    private ScreenController(lastMIDlet midlet) {
        this.midlet = midlet;
        instance = this;
    }

    public final void run() {
        init();
    }

    /**
     * Because the method is synchronized and checks the initialized flag, repeated calls build the
     * screen only once.
     */
    synchronized final void init() {
        if (this.initialized) {
            return;
        }
        String telType = "Def";
        try {
            telType = this.midlet.getAppProperty("TelType");
        } catch (NullPointerException e) {
        }
        // Two TelType values set screenIndex to 2 or 3. Any other value, or a missing property,
        // leaves screenIndex unchanged.
        if ((telType != null) && (telType.equals("Motorola"))) {
            this.midlet.screenIndex = 2;
        } else {
            if ((telType != null) && (telType.equals("Siemens"))) {
                this.midlet.screenIndex = 3;
            }
        }
        String lang = "RU";
        try {
            lang = this.midlet.getAppProperty("Lang");
        } catch (NullPointerException e) {
        }
        Strings.setLanguage(lang);
        Strings.init(this.midlet);

        this.initialized = true;

        MenuModel menu = new MenuModel(this);
        this.screenStack.addElement(menu);
        DataView current = currentScreen();
        // The canvas is built from the menu's items, counts and details. Later screens reuse this
        // same canvas through setItems.
        screen = new MainMenuCanvas(midlet, current.getItems(), current.getCounts(), current.getDetails());
        Display.getDisplay(this.midlet).setCurrent(screen);
    }

    public final void showCurrentScreen() {
        Display.getDisplay(this.midlet).setCurrent(screen);
    }

    public final void showMessage(String text) {
        this.screen.setInputValue(text);
    }

    public final synchronized void refreshScreen(DataView view) {
        this.screen.setItems(view.getItems(), view.getCounts(), view.getDetails());
        this.screen.refresh(-1);
    }

    final void setSelection(int index) {
        this.screen.refresh(index);
    }

    public static ScreenController getInstance(lastMIDlet mlet) {
        if (instance == null) {
            instance = new ScreenController(mlet);
        }
        return instance;
    }

    public final void pushScreen(DataView view) {
        this.screenStack.addElement(view);
    }

    /**
     * Returns the top of the stack. Vector.lastElement throws when the stack is empty, as it is
     * before init pushes the menu.
     */
    public final DataView currentScreen() {
        return (DataView) this.screenStack.lastElement();
    }

    /**
     * Returns true as soon as any stacked view has the same class as the given one. Before
     * returning, it asks the stack to remove the given object itself.
     */
    public final boolean removeScreen(DataView screen) {
        if (screen == null) {
            return false;
        }
        Enumeration e = this.screenStack.elements();
        while (e.hasMoreElements()) {
            DataView el = (DataView) e.nextElement();
            if (screen.getClass() == el.getClass()) {
                this.screenStack.removeElement(screen);
                return true;
            }
        }
        return false;
    }

    public final void handleInput(String[] values) {
        DataView current = currentScreen();
        // The stack size before input is handled. It is compared after setLabels to see whether
        // the view pushed or popped a screen.
        int oldSize = this.screenStack.size();
        if (current instanceof MenuModel) {
            MenuModel menu = (MenuModel) current;
            menu.setLabels(values);
            String nextScreen;
            // A null message means the menu stays current and is redrawn. Otherwise the code PAY,
            // KEYS, HIST, SETUP or SEND pushes a new screen, the message is cleared so it is not
            // acted on again, and the top screen is shown.
            if ((nextScreen = menu.message) == null) {
                this.screen.setItems(current.getItems(), current.getCounts(), current.getDetails());
                this.screen.refresh(-1);
            } else {
                if (nextScreen.equals("PAY")) {
                    pushScreen(new PaymentScreen(this));
                } else if (nextScreen.equals("KEYS")) {
                    pushScreen(new SetupWizard(this));
                } else if (nextScreen.equals("HIST")) {
                    pushScreen(new HistoryScreen(this));
                } else if (nextScreen.equals("SETUP")) {
                    pushScreen(new SettingsScreen(this));
                } else if (nextScreen.equals("SEND")) {
                    pushScreen(new MessageForm(this));
                }
                menu.message = null;
                DataView next = currentScreen();
                this.screen.setItems(next.getItems(), next.getCounts(), next.getDetails());
                this.screen.refresh(-1);
            }
        } else {
            current.setLabels(values);
            // If a screen was popped, the view now on top redraws itself. If a screen was pushed,
            // it is left to show itself. Otherwise the same view is redrawn on the canvas.
            if (oldSize > this.screenStack.size()) {
                currentScreen().refresh();
                return;
            }
            if (oldSize < this.screenStack.size()) {
                return;
            }
            this.screen.setItems(current.getItems(), current.getCounts(), current.getDetails());
            this.screen.refresh(-1);
        }
    }
}
