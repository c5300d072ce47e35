package unnamed;

/**
 * Thrown by XmlParser when the XML input is malformed.
 */
public final class ParseFailure extends Exception {
	public ParseFailure(final String message) {
		super(message);
	}
}
