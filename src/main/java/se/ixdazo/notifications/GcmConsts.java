/*
 * Names the intent extra keys shared by the push service, the notification intent and
 * NotificationData; "timestamp" carries a Date, while "articleId" and "tipsaId" carry numbers as
 * text.
 */
package se.ixdazo.notifications;

public class GcmConsts {

	public static final String RESPONSE_KEY_MESSAGE = "message";
	public static final String RESPONSE_KEY_ARTICLEID = "articleId";
	public static final String RESPONSE_KEY_RECEIVED_DATE = "timestamp";
	public static final String RESPONSE_KEY_REGISTRATION_ID = "registrationId";
	public static final String RESPONSE_KEY_COLLAPSE = "collapse_key";
	public static final String RESPONSE_KEY_SOUND = "sound";
	public static final String RESPONSE_KEY_TIPSAID = "tipsaId";

}
