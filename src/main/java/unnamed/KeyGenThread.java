package unnamed;

/**
 * Generates the key pair in the background: a key ring locked with the passphrase gets new keys
 * named after the key card's user id, with the card's user key as serial number. The wizard then
 * receives status 10 with "OK" or the error text, and the ring.
 */
final class KeyGenThread extends Thread {

    private final SetupWizard wizard;
    private final String userId;
    private final long userKey;
    private final String passphrase;

    KeyGenThread(SetupWizard wizard, String userId, long userKey, String passphrase) {
        this.wizard = wizard;
        this.userId = userId;
        this.userKey = userKey;
        this.passphrase = passphrase;
    }

    public final void run() {
        KeyRing ring = null;
        String status;
        try {
            // The ring's key is the digest of the passphrase, as SessionManager.loadKeyCard
            // unlocks it.
            ring = new KeyRing(KeyRing.hashName(passphrase));
            ring.generateKeys(userKey, userId);
            status = "OK";
        } catch (Throwable e) {
            status = e.toString();
        }
        wizard.onStatus(10, status, ring);
    }
}
