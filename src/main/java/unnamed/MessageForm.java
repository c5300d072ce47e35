/*
 * Runs a form for sending a signed message to a recipient, as a small state machine over DataView
 * arrays. showState builds the arrays for state 0 (recipient and message), state 1 (stored
 * recipients) or state 2 (recipient only, with the message fixed). setLabels reads each answer and
 * then shows a state, runs handleAction or goes back, recording the path in navigationStack.
 * Action 5 keeps the recipient in a list of at most 20 in secure data and starts a RequestThread,
 * and onResult shows the reply as a message dialog.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class MessageForm
    implements ResultCallback, DataView
{

    /**
     * Opens in state 0 with an empty recipient and message. The stack starts as [0], so going back
     * from the form closes the screen.
     */
    MessageForm(ScreenController c)
    {
        new Command(Strings.primaryCommand, Command.ITEM, 3);
        new Command(Strings.secondaryCommand, Command.ITEM, 1);
        lastEntry = "";
        message = "";
        contact = "";
        history = null;
        navigationStack = new Vector();
        sender = null;
        editingDraft = false;
        controller = c;
        navigationStack.addElement(new Integer(0));
        showState(0);
    }

    /**
     * Opens straight in state 2 with the message fixed. editingDraft stops action 5 from reading
     * the message from the response, because in state 2 that slot holds the selection index.
     */
    MessageForm(ScreenController c, String mobile, String plaintext)
    {
        new Command(Strings.primaryCommand, Command.ITEM, 3);
        new Command(Strings.secondaryCommand, Command.ITEM, 1);
        lastEntry = "";
        message = "";
        contact = "";
        history = null;
        navigationStack = new Vector();
        sender = null;
        editingDraft = false;
        editingDraft = true;
        controller = c;
        navigationStack.addElement(new Integer(2));
        // A 300-character value becomes its first 245 characters plus "...", 248 characters in
        // all.
        if(mobile.length() > 255)
            mobile = new StringBuffer(String.valueOf(mobile.substring(0, 245))).append("...").toString();
        message = plaintext;
        contact = mobile;
        showState(2);
        c.showCurrentScreen();
        onComplete();
    }

    private void showState(int i)
    {
        switch(i)
        {
        case 1:
            labels = (new String[][] {
                new String[] {
                    Strings.sendAction
                }
            });
            items = new String[1][];
            // There is one entry per stored recipient plus a final OK. History [a, b] gives
            // entries [a, b, OK] and destinations [-3, -3, 999], so picking b runs action 3 with
            // index 1.
            String s[] = new String[history.size() + 1];
            int j = 0;
            for(Enumeration e = history.elements(); e.hasMoreElements();)
            {
                s[j] = (String)e.nextElement();
                j++;
            }

            s[s.length - 1] = Strings.ok;
            items[0] = s;
            destinations = new int[history.size() + 1];
            for(int k = 0; k < destinations.length - 1; k++)
                destinations[k] = -3;

            destinations[destinations.length - 1] = 999;
            limits = (new int[][] {
                new int[] {
                    1
                }
            });
            return;

        case 0:
            // parseHistory never returns null, so once state 0 or 2 has been shown, state 1 and
            // action 3 can use history directly.
            history = parseHistory(SessionManager.instance.readSecureData());
            if(history != null && history.size() != 0)
                lastEntry = (String)history.lastElement();
            labels = (new String[][] {
                new String[] {
                    Strings.sending, Strings.textTitle
                }, new String[] {
                    Strings.nameLabel, ""
                }, new String[] {
                    "0"
                }
            });
            items = (new String[][] {
                new String[] {
                    lastEntry
                }, new String[] {
                    message
                }, new String[] {
                    Strings.sendAction, Strings.editAction, Strings.ok
                }
            });
            // Entry 0 opens the stored-recipient list (state 1), entry 1 runs action 5, and entry
            // 2 goes back.
            destinations = (new int[] {
                1, -5, 999
            });
            // Only the last row starts with count 1, so it is the selection row and its answer is
            // responses[3]. The first two rows answer in responses[1] and responses[2], which
            // action 5 reads as recipient and message.
            limits = (new int[][] {
                new int[] {
                    3, 255, 3
                }, new int[] {
                    3, 255, 0
                }, new int[] {
                    1
                }
            });
            return;

        case 2:
            history = parseHistory(SessionManager.instance.readSecureData());
            if(history != null && history.size() != 0)
                lastEntry = (String)history.lastElement();
            labels = (new String[][] {
                new String[] {
                    Strings.sending, Strings.textTitle
                }, new String[] {
                    contact
                }
            });
            items = (new String[][] {
                new String[] {
                    lastEntry
                }, new String[] {
                    Strings.sendAction, Strings.editAction, Strings.ok
                }
            });
            destinations = (new int[] {
                1, -5, 999
            });
            limits = (new int[][] {
                new int[] {
                    3, 255, 3
                }, new int[] {
                    1
                }
            });
            return;

        // Reached when going back empties navigationStack; the controller then drops this screen.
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

    /**
     * A completion text other than "OK" is shown as an error. Otherwise the trimmed reply decides:
     * a prefix of "1" or "OK 0" means sent, and exactly "0" means failed. Any other reply, such as
     * "2", or a non-String result ends in the error dialog.
     */
    public final synchronized void onResult(int status, Object cookie, String complete, Object result)
    {
        String text;
        try
        {
            if(!complete.equals("OK"))
                throw new IOException(complete);
            String response = ((String)result).trim();
            if(response.startsWith("1") || response.startsWith("OK 0"))
                text = new StringBuffer(String.valueOf(Strings.sentPrefix)).append(": ").append(lastEntry).toString();
            else
            if(!response.equals("0"))
                throw new IOException(response);
            else
                text = Strings.failedMessage;
        }
        catch(Exception e)
        {
            text = new StringBuffer(String.valueOf(Strings.errorPrefix)).append(":\n").append(e.getMessage()).toString();
        }
        // The dialog's OK leads to 999. After a send from state 0 the stack is [0, -5], so back
        // pops -5 and reshows the form.
        Dialogs.showMessage(text, this);
        onComplete();
    }

    public final void onComplete()
    {
        controller.refreshScreen(this);
    }

    /**
     * Runs the action whose negated number setLabels has just pushed onto navigationStack.
     */
    private void handleAction(int action, String parameters[])
    {
        switch(action)
        {
        case 3:
            int i = Integer.parseInt(parameters[1]);
            lastEntry = (String)history.elementAt(i);
            history.removeElementAt(i);
            history.addElement(lastEntry);
            SessionManager.instance.writeSecureData(serializeHistory(history));
            // Pops the -3, and the "2" answer then pops state 1 and shows the state below it. From
            // [0, 1, -3] this leaves [0], and showState(0) reloads history, whose last element is
            // now the picked entry, as the recipient.
            navigationStack.removeElementAt(navigationStack.size() - 1);
            setLabels(new String[] {
                "2"
            });
            return;

        case 5:
            lastEntry = parameters[1];
            if(!editingDraft)
                message = parameters[2];
            String recipient = lastEntry;
            Stack recipients = history;
            if(recipients == null)
            {
                recipients = new Stack();
                recipients.addElement(recipient);
            }
            // The recipient is trimmed and lowercased, as parseHistory lowercases stored entries,
            // and it is added only if it is non-empty and not yet present. Before an addition the
            // oldest first entries are dropped until fewer than 20 remain, so after it the list
            // holds at most 20.
            recipient = recipient.trim().toLowerCase();
            if(recipient.length() > 0 && recipients.search(recipient) == -1)
            {
                for(; recipients.size() >= 20; recipients.removeElement(recipients.firstElement()));
                recipients.addElement(recipient);
            }
            SessionManager.instance.writeSecureData(serializeHistory(history));
            try
            {
                if(false)
                    throw (IOException)null;
                // The message gets a CRLF ending before Codec.decode. The key card then processes
                // those bytes, and Codec.encode of its output goes to the request along with the
                // query.
                byte payload[] = Codec.decode(new StringBuffer(String.valueOf(message)).append("\r\n").toString());
                byte ciphertext[] = SessionManager.instance.keyCard.signData(payload, payload.length);
                String endpoint = SessionManager.region;
                String query = new StringBuffer("mail=").append(parameters[1]).append("&inputmessage=").toString();
                // The wait dialog replaces the form before the thread starts, and onResult later
                // replaces it with the outcome.
                Dialogs.showWait(Strings.sending, this);
                synchronized(this)
                {
                    sender = new RequestThread(1, this, endpoint, query, Codec.encode(ciphertext));
                }
                sender.start();
                onComplete();
                return;
            }
            catch(IOException e)
            {
                String error = new StringBuffer(String.valueOf(Strings.sendErrorPrefix)).append(" ").append(e.getMessage()).toString();
                Dialogs.showMessage(error, this);
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * A responses[0] of "1" means an entry was chosen, and anything else means back. The first row
     * whose count starts with 1 is the selection row, and its answer responses[i + 1] indexes
     * destinations; if there is no such row, entry 0 is taken.
     */
    public final void setLabels(String responses[])
    {
        do
        {
            if(!responses[0].equals("1"))
                break;
            int currentIndex = 0;
            for(int i = 0; i < limits.length; i++)
                if(limits[i][0] == 1)
                {
                    currentIndex = Integer.parseInt(responses[i + 1]);
                    break;
                }

            if(destinations[currentIndex] != 999 && destinations[currentIndex] >= -1)
            {
                navigationStack.addElement(new Integer(destinations[currentIndex]));
                showState(destinations[currentIndex]);
                return;
            }
            if(destinations[currentIndex] < 0)
            {
                navigationStack.addElement(new Integer(destinations[currentIndex]));
                handleAction(-destinations[currentIndex], responses);
                return;
            }
            // 999 becomes a back answer, so the next pass leaves the loop.
            responses = new String[] {
                "2"
            };
        } while(true);
        // Going back pops the current entry, then keeps popping negative entries, which are
        // actions, until a state is on top.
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

    /**
     * Each entry is followed by ";", oldest first: [a, b] gives "a;b;", and null gives an empty
     * string.
     */
    private static String serializeHistory(Stack stack)
    {
        String output = "";
        if(stack != null)
        {
            for(Enumeration e = stack.elements(); e.hasMoreElements();)
                output = new StringBuffer(String.valueOf(output)).append((String)e.nextElement()).append(";").toString();

        }
        return output;
    }

    // splits a ';'-separated list into lower-case entries, skipping empty ones
    private static Stack parseHistory(String input)
    {
        Stack result = new Stack();
        // Input under three characters gives an empty list. "a;b;" gives [a, b], because the empty
        // piece after the last ";" is skipped.
        if(input == null || input.length() < 3)
            return result;
        int prev = -1;
        int curr;
        do
        {
            curr = input.indexOf(";", prev + 1);
            if(curr == -1)
                curr = input.length();
            if(curr > prev)
            {
                String entry = input.substring(prev + 1, curr);
                if(entry.length() > 0)
                    result.addElement(entry.toLowerCase());
                prev = curr;
            }
        } while(curr < input.length());

        return result;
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
    /**
     * Per-row counts; the first row whose first count is 1 is the selection row.
     */
    private int limits[][];
    private String lastEntry;
    private String message;
    private String contact;
    private Stack history;
    /**
     * Integers for the states and negated actions taken so far; back pops it to the last
     * non-negative entry.
     */
    private Vector navigationStack;
    private RequestThread sender;
    private boolean editingDraft;

}
