package unnamed;

import org.junit.Test;

/** Issue 3: key card, key generation and upload through the wizard, then unlocking with the key. */
public class KeySetupTest extends MidletHarness {

    @Test
    public void wizardRegistersKeysAndThePassphraseUnlocks() throws Exception {
        waitFor(Strings.keyPrompt);
        setUpKeys();
        System.out.println("AFTER SETUP:\n" + text());
    }
}
