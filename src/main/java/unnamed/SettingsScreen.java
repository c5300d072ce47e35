/*
 * Shows a settings menu through DataView arrays and a navigation stack. showState(0) builds the
 * menu, setLabels routes the chosen entry to a state or to handleAction, and back pops to the last
 * state or closes the screen. Its actions save a key count in the settings store and, after a
 * confirmation step, close and delete two record stores.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SettingsScreen
    implements ResultCallback, DataView
{

    /**
     * Starts at state 0 with [0] on the stack, so going back from the menu closes the screen.
     */
    SettingsScreen(ScreenController c)
    {
        new Command(Strings.primaryCommand, Command.OK, 1);
        navigationStack = new Vector();
        controller = c;
        navigationStack.addElement(new Integer(0));
        showState(0);
    }

    private void showState(int i)
    {
        switch(i)
        {
        default:
            break;

        case 0:
            // The stored key count goes into row 0's counts, and action 11 saves that row's
            // answer.
            int keyCount = SessionManager.instance.getKeyCounter();
            labels = (new String[][] {
                new String[] {
                    Strings.menuTitle, new StringBuffer(String.valueOf(Strings.settingsPrefix)).append(Strings.buildLabel()).append("?").toString()
                }, {
                    "0"
                }
            });
            items = (new String[][] {
                new String[] {
                    Strings.cmdSelect, Strings.cmdHelp
                }, new String[] {
                    Strings.infoTitle, Strings.memoryTitle, Strings.ok, new StringBuffer("Ver: ").append(controller.midlet.getAppProperty("MIDlet-Version")).append(" (http)").toString(), new StringBuffer("Total: ").append(Runtime.getRuntime().totalMemory()).append("b").toString(), new StringBuffer("Free: ").append(Runtime.getRuntime().freeMemory()).append("b").toString()
                }
            });
            // Entry 0 opens the clear-storage prompt (action 122) and entry 1 saves the key count
            // (action 11). The OK, version and memory entries all lead to -1, which closes the
            // screen.
            destinations = (new int[] {
                -122, -11, -1, -1, -1, -1
            });
            // Row 1 is the selection row, so its chosen index arrives in responses[2] and row 0's
            // value in responses[1].
            limits = (new int[][] {
                new int[] {
                    2, keyCount
                }, new int[] {
                    1
                }
            });
            return;

        case -1: 
            controller.removeScreen(this);
            return;
        }
    }

    public final String[][] getItems()
    {
        return labels;
    }

    public final String[][] getDetails()
    {
        return items;
    }

    public final int[][] getCounts()
    {
        return limits;
    }

    public final void setItems(String s[][])
    {
        labels = s;
    }

    public final void setDetails(String as[][])
    {
        items = as;
    }

    public final void setCounts(int ai[][])
    {
        limits = ai;
    }

    public final void setIndices(int ai[])
    {
        destinations = ai;
    }

    public final void onProgress(int i)
    {
        controller.setSelection(i);
    }

    public final synchronized void onResult(int status, Object source, String message, Object data)
    {
    }

    public final void onComplete()
    {
        controller.refreshScreen(this);
    }

    private void handleAction(int action, String parameters[])
    {
        switch(action)
        {
        case 11:
            try
            {
                if(false)
                    throw (IOException)null;
                // Parsing and then formatting in base 10 normalises the value, so "007" is stored
                // as "7". A non-number such as "" ends in Save error 1.
                int keyCount = Integer.parseInt(parameters[1]);
                SessionManager.instance.getSettingsStore().map.put("gkc", Integer.toString(keyCount, 10));
                SessionManager.instance.saveSettings();
                Dialogs.showMessage(Strings.settingsSaved, this);
            }
            catch(NumberFormatException e)
            {
                Dialogs.showMessage(new StringBuffer("Save error 1").append(Strings.errorSeparator).append(e.toString()).toString(), this);
                e.printStackTrace();
            }
            catch(IOException e)
            {
                e.printStackTrace();
                Dialogs.showMessage(new StringBuffer("Save error 2").append(Strings.errorSeparator).append(e.toString()).toString(), this);
            }
            return;

        case 122:
            // Replaces the arrays in place with a confirmation prompt instead of switching state,
            // so -122 stays on the stack below it.
            labels = (new String[][] {
                new String[] {
                    new StringBuffer(String.valueOf(Strings.infoTitle)).append("?").toString()
                }
            });
            items = (new String[][] {
                new String[] {
                    Strings.ok, Strings.no
                }
            });
            // The first entry runs action 12; the second goes back without deleting. After the OK
            // on its result dialog the stack is [0, -122, -12], so back pops -12, skips -122 and
            // reshows state 0.
            destinations = (new int[] {
                -12, 999
            });
            limits = (new int[][] {
                new int[] {
                    1
                }
            });
            return;

        case 12:
            try
            {
                // Open stores are closed first, since MIDP will not delete a record store that is
                // still open, and dropped, so that the next load opens them anew.
                if(RecordCache.store != null)
                {
                    RecordCache.store.closeRecordStore();
                    RecordCache.store = null;
                    SessionManager.instance.history = null;
                }
                if(RecordStoreIndex.store != null)
                {
                    RecordStoreIndex.store.closeRecordStore();
                    RecordStoreIndex.store = null;
                    SessionManager.instance.dictionary = null;
                }
                // If the first store is missing, the exception skips the second deletion as well.
                RecordStore.deleteRecordStore("st-hs");
                RecordStore.deleteRecordStore("st-dc");
            }
            catch(RecordStoreNotFoundException e)
            {
                Dialogs.showMessage(Strings.noStorage, this);
                onComplete();
                e.printStackTrace();
                return;
            }
            catch(RecordStoreException e)
            {
                Dialogs.showMessage(Strings.storageError, this);
                onComplete();
                e.printStackTrace();
                return;
            }
            catch(Exception e)
            {
                Dialogs.showMessage(new StringBuffer("Exception").append(Strings.errorSeparator).append(e.toString()).toString(), this);
                onComplete();
                e.printStackTrace();
                return;
            }
            // Each path, success or failure, shows a dialog and refreshes the view.
            Dialogs.showMessage(Strings.storageCleared, this);
            onComplete();
            break;
        }
    }

    /**
     * Routes an answer: "1" selects from the first row whose count is 1, and any other value goes
     * back. From state 0, picking entry 2 pushes -1 and closes the screen. Picking entry 1 pushes
     * -11 and saves, and the OK on the saved dialog then pops -11 and reshows state 0.
     */
    public final void setLabels(String labelData[])
    {
        do
        {
            if(!labelData[0].equals("1"))
                break;
            int choice = 0;
            for(int i = 0; i < limits.length; i++)
                if(limits[i][0] == 1)
                {
                    choice = Integer.parseInt(labelData[i + 1]);
                    break;
                }

            if(destinations[choice] != 999 && destinations[choice] >= -1)
            {
                navigationStack.addElement(new Integer(destinations[choice]));
                showState(destinations[choice]);
                return;
            }
            if(destinations[choice] < 0)
            {
                navigationStack.addElement(new Integer(destinations[choice]));
                handleAction(-destinations[choice], labelData);
                return;
            }
            // 999 becomes a back answer for the next pass.
            labelData = new String[] {
                "2"
            };
        } while(true);
        // Negative entries are actions and are skipped when going back, so only a state (0 here)
        // is reshown. An empty stack closes the screen.
        navigationStack.removeElementAt(navigationStack.size() - 1);
        if(navigationStack.size() > 0)
        {
            Integer nextState = (Integer)navigationStack.lastElement();
            for(int i = nextState.intValue(); navigationStack.size() != 0 && i < 0; i = nextState.intValue())
            {
                navigationStack.removeElementAt(navigationStack.size() - 1);
                nextState = (Integer)navigationStack.lastElement();
            }

            showState(nextState.intValue());
        } else
        {
            showState(-1);
        }
    }

    public final void setCommand(Command c)
    {
    }

    public final int getSelection()
    {
        return -1;
    }

    public final void refresh()
    {
    }

    private ScreenController controller;
    private String items[][];
    private String labels[][];
    /**
     * Destinations of the selection row's entries: a state from -1 up, 999 for back, or a negated
     * action number below -1.
     */
    private int destinations[];
    private int limits[][];
    /**
     * Integers for the states and negated actions taken; back pops it down to the last state.
     */
    private Vector navigationStack;

}
