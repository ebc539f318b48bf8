/*
 * Receives push events from the GCM library and forwards each one to GcmMessageObserver; incoming
 * messages may also become status-bar notifications. onMessage stamps the intent with a receive
 * date, parses it into NotificationData and acts only when supportNotifications() is true. Tipsa
 * messages go to the subclass's displayTipsaNotification while the app is inactive, and all others
 * go to sendNotification. sendNotification builds a notification whose tap reopens the subclass's
 * activity with the flash text, date and article id, using one per-second number as both
 * notification id and intent action.
 */
package se.ixdazo.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Date;
import java.util.GregorianCalendar;

import se.ixdazo.android.util.Logger;

public abstract class GcmBaseIntentService extends GCMBaseIntentService {

	protected GcmBaseIntentService(String senderId) {
		super(senderId);
	}

	/**
	 * Seconds from the epoch to a fixed calendar point in the default time zone; this is the zero
	 * point of getUniqueInt.
	 */
	private static final int SECONDS_SINCE_2010 =
			(int) (new GregorianCalendar(2010, 0, 1, 0, 0, 0).getTimeInMillis() / 1000);

	private final static Logger log = Logger.getLogger(GcmBaseIntentService.class);

	@Override
	protected void onRegistered(Context context, String registrationId) {
		log.info("Device registered: regId = %s", registrationId);
		GcmMessageObserver.onRegistered(registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		log.info("Device unregistered: regId = %s", registrationId);
		GcmMessageObserver.onUnregistered(registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Received a new push message
		log.debug("intent received: %s", intent);
		// The date is added before parsing because NotificationData rejects a null timestamp, and
		// that would make the parse return null and drop the message; observers also receive the
		// stamped intent.
		intent.putExtra(GcmConsts.RESPONSE_KEY_RECEIVED_DATE, new Date());
		NotificationData newsFlash = NotificationData.getNewsFlashFromIntentOrNull(intent);
		if (newsFlash != null) {
			if(supportNotifications()) {
				GcmMessageObserver.onMessage(intent);

				if (newsFlash.hasTipsaId()) {
					if (GcmMessageObserver.isTipsaAppInactive(getApplicationContext())) {
						displayTipsaNotification(newsFlash.getTipsaId());
					} else {
						log.debug("Not sending push notification when app is active");
					}
				} else {
					sendNotification(newsFlash);   // Standard notification
				}
			}
			else {
				log.debug("Does not support news ticker, but received news flash = %s", newsFlash);
			}
		} else {
			log.debug("Could not read a news flash from intent = %s", intent);
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		log.info("Received deleted messages notification: total = %d", total);
		GcmMessageObserver.onDeletedMessages(total);
	}

	@Override
	public void onError(Context context, String errorId) {
		log.error("Received error: %s", errorId);
		GcmMessageObserver.onError(errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		log.warn("Received recoverable error: %s", errorId);
		GcmMessageObserver.onRecoverableError(errorId);
		// Returns the GCM library's own answer unchanged, so the library still decides whether to
		// retry.
		return super.onRecoverableError(context, errorId);
	}

	private String getApplicationName() {
		PackageManager pm = getApplicationContext().getPackageManager();
		String applicationName = "(unknown)";
		try {
			ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), 0);
			applicationName = pm.getApplicationLabel(ai).toString();
		} catch (PackageManager.NameNotFoundException e) {
			// Ignore, default to "(unknown)"
		}
		return applicationName;
	}

	/**
	 * Create a notification to inform the user that new news flash is available
	 */
	protected void sendNotification(NotificationData newsFlash) {
		Notification notification = createNewNotification(newsFlash);

		Intent notificationIntent = new Intent(this, getNotificationActivity());

		// Integer used to get unique PendingIntent ids
		int uniqueInt = getUniqueInt();

		// set intent so it does not start a new activity
		setUpNoNewActivityFlags(notificationIntent);
		notificationIntent.putExtra(GcmConsts.RESPONSE_KEY_MESSAGE, newsFlash.getFullNewsFlashText());
		notificationIntent.putExtra(GcmConsts.RESPONSE_KEY_RECEIVED_DATE, newsFlash.getNewsDate());
		// The article id is stored as text, the form getGivenIdOrMinusOneFromIntent parses; an
		// absent id travels as "-1".
		notificationIntent.putExtra(GcmConsts.RESPONSE_KEY_ARTICLEID, Long.toString(newsFlash.getArticleId()));
		// The action differs per second. Extras do not count when Android matches PendingIntents,
		// so a flash of the same second gets the earlier PendingIntent, updated with its extras.
		notificationIntent.setAction(Integer.toString(uniqueInt));

		PendingIntent intent = createPendingIntent(notificationIntent);

		String applicationName = getApplicationName();

		// Latest news info on notification.
		notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(applicationName)
				.setContentText(newsFlash.getFullNewsFlashText()).setContentIntent(intent).build();

		// Auto-cancel removes the notification when it is tapped; DEFAULT_ALL turns on the default
		// sound, vibration and lights.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;

		// Because the per-second number is the id, a second flash in the same second replaces the
		// first notification instead of adding another one.
		getNotificationManager().notify(uniqueInt, notification);
	}

	/**
	 * Example: 500 seconds after the start point this returns 500. The value changes once per
	 * second, so it is unique only across different seconds.
	 */
	private static int getUniqueInt() {
		return (int) (System.currentTimeMillis() / 1000) - SECONDS_SINCE_2010;
	}

	/**
	 * Defaults to false, so a subclass must override this before onMessage does anything beyond
	 * parsing and logging.
	 */
	protected boolean supportNotifications() {
		return false;
	}

	private Notification createNewNotification(NotificationData newsFlash) {
		int icon = getNotificationIconId();
		// Get a new point in time just before the notify call later on
		long when = System.currentTimeMillis();

		return new Notification(icon, newsFlash.getFullNewsFlashText(), when);
	}

	private PendingIntent createPendingIntent(Intent notificationIntent) {
		// Every call uses request code 0, so the action is what keeps PendingIntents apart;
		// FLAG_UPDATE_CURRENT replaces the extras of a matching one.
		return PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static void setUpNoNewActivityFlags(Intent notificationIntent) {
		// CLEAR_TOP with SINGLE_TOP reuses a running instance of the target activity, finishing
		// any activities above it and delivering the intent through onNewIntent instead of
		// creating a new instance.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	protected abstract int getTipsaIconId();

	protected abstract int getNotificationIconId();

	protected abstract Class<?> getNotificationActivity();

	protected abstract void displayTipsaNotification(long tipsaId);

}
