package se.ixdazo.notifications;

/**
 * A push could not be read as a news flash.
 */
public class NotificationParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotificationParseException(String message) {
		super(message);
	}

}
