package se.ixdazo.notifications;

/**
 * The device has no GCM registration id yet.
 */
public class NotRegisteredException extends Exception {

	private static final long serialVersionUID = 1L;

}
