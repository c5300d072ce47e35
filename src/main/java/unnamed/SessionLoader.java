package unnamed;

final class SessionLoader implements Runnable {
																							
	public final void run() {
		// Loads dictionary and history on its own thread without progress reporting. The returned
		// history is discarded.
		SessionManager.instance.loadDictionaries(null);
	}
} // -=END=- class SessionLoader implements Runnable
