/*
 * Subclass of AppException with a no-argument constructor and one that passes a message on.
 */
package unnamed;

public final class ConfigException extends AppException {
	public ConfigException() {}
	public ConfigException(final String message) {
		super(message);
	}
}
