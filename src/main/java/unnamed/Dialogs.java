/*
 * Fills any DataView with the four arrays of a one-row dialog: a plain message, a message with a
 * second choice, or a busy screen. Each helper sets the row titles, the entries and the per-row
 * counts, and all but the busy screen also set the index each entry leads to. In the screens that
 * route these arrays, 999 goes back to the previous state. Class loading also creates the shared
 * back and OK commands.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

final class Dialogs
{

    public static void reset()
    {
    }

    /**
     * The lone OK entry leads to 999, so picking it closes the message and returns to whatever was
     * shown before it.
     */
    public static void showMessage(String message, DataView screen)
    {
        screen.setItems(new String[][] {
            new String[] {
                message
            }
        });
        screen.setDetails(new String[][] {
            new String[] {
                Strings.ok
            }
        });
        screen.setCounts(new int[][] {
            new int[] {
                1
            }
        });
        screen.setIndices(new int[] {
            999
        });
    }

    public static void showPrompt(String message, DataView screen, int next)
    {
        screen.setItems(new String[][] {
            new String[] {
                message
            }
        });
        screen.setDetails(new String[][] {
            new String[] {
                Strings.yes, Strings.ok
            }
        });
        screen.setCounts(new int[][] {
            new int[] {
                1
            }
        });
        // The first entry leads to next: a screen state if it is -1 or above, an action if it is
        // lower.
        screen.setIndices(new int[] {
            next, 999
        });
    }

    /**
     * The choice entry leads to -99, which is below -1. In screens that route like MessageForm it
     * therefore runs as action 99, and -99 is left on the navigation stack.
     */
    public static void showChoice(String message, DataView screen, String choiceLabel)
    {
        screen.setItems(new String[][] {
            new String[] {
                message
            }
        });
        screen.setDetails(new String[][] {
            new String[] {
                choiceLabel, Strings.ok
            }
        });
        screen.setCounts(new int[][] {
            new int[] {
                1
            }
        });
        screen.setIndices(new int[] {
            -99, 999
        });
    }

    /**
     * The indices are left as they were. The only row has a count of 5 rather than 1, so no row is
     * marked as the selection row.
     */
    public static void showWait(String title, DataView screen)
    {
        screen.setItems(new String[][] {
            new String[] {
                title
            }
        });
        screen.setDetails(new String[][] {
            new String[] {
                ""
            }
        });
        screen.setCounts(new int[][] {
            new int[] {
                5
            }
        });
    }

    private static Image loadImage(String path)
    {
        try
        {
            // The leading slash makes the name absolute within the application's resources. A
            // missing or unreadable image gives null instead of an exception.
            return Image.createImage(new StringBuffer("/").append(path).toString());
        }
        catch(IOException e)
        {
            return null;
        }
    }

    public static Image background;
    public static Image placeholderImage;
    public static final Command backCommand;
    public static final Command okCommand;

    static 
    {
        loadImage("CyberPlatMobile.png");
        new Command(Strings.exitCommand, Command.EXIT, 0);
        // MIDP treats a lower priority value as more important when it lays out commands, so back
        // (0) ranks above OK (1).
        backCommand = new Command(Strings.back, Command.BACK, 0);
        okCommand = new Command(Strings.ok, Command.OK, 1);
        new Command(Strings.openCommand, Command.OK, 1);
        new Command(Strings.secondaryCommand, Command.OK, 1);
        new Command(Strings.cmdHelp, Command.CANCEL, 0);
        new Command(Strings.cmdSelect, Command.OK, 1);
        new Command(Strings.cmdInfo, Command.CANCEL, 0);
    }
}
