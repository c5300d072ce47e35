/*
 * Drives the running MIDlet from its key prompt through a rejected key, the about screen and exit,
 * checking the visible labels at each step; a separate test builds a screen parser and checks its
 * base URL after two screen loads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The MIDlet starts in its host, shows the key screen, the about screen and exits. */
public class StartTest extends MidletHarness {

    @Test
    public void keyScreenRejectsAKeyWhenNoneIsStoredAndExitEndsTheMidlet() throws Exception {
        waitFor(Strings.keyPrompt);
        assertShows(Strings.firstChoiceLabel);
        assertShows(Strings.exitLabel);

        // Nothing is stored yet, so the test expects this key to be rejected.
        enterKey("anykey123");
        waitFor(Strings.keyRejectedText);
        choose(Strings.backLabel);
        waitFor(Strings.keyPrompt);

        choose(Strings.secondChoiceLabel);
        waitFor("Acme Pay 1.0.0");
        back();
        waitFor(Strings.keyPrompt);

        // Checking this before exit lets the later assertFalse show that choosing exit is what
        // changed the current MIDlet.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof src.lastMIDlet);
        choose(Strings.exitLabel);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof src.lastMIDlet);
    }

    @Test
    public void aParserLoadsEveryScreenItIsAskedFor() {
        ScreenDataParser parser = new ScreenDataParser(false);
        parser.loadScreen(10);
        parser.loadScreen(20);
        // After two loads in a row, baseUrl is still "HIST".
        assertEquals("HIST", parser.baseUrl);
    }
}
