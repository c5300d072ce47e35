package unnamed;

/**
 * Base of the application's own checked exceptions.
 */
public class AppException extends Exception {
	public AppException() {}
	public AppException(final String message) {
		super(message);
	}
}
