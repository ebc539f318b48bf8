/*
 * Supplies the base push service with this app's settings: notifications are enabled, tapping one
 * opens TvActivity, and the status-bar icon also serves as the tipsa icon.
 */
package se.ixdazo.tv;

import se.ixdazo.notifications.GcmBaseIntentService;

public class GcmIntentService extends GcmBaseIntentService {

	public GcmIntentService() {
		super("YOUR_GCM_PROJECT_ID");
	}

	@Override protected boolean supportNotifications() {
		return true;
	}
	
	@Override protected Class<?> getNotificationActivity() {
		return TvActivity.class;
	}

	@Override protected int getNotificationIconId() { return R.drawable.ic_stat_notification; }

	@Override protected int getTipsaIconId() { return getNotificationIconId(); }

	/**
	 * Tipsa notifications are ignored for every tipsaId.
	 */
	@Override protected void displayTipsaNotification(long tipsaId) {}

}
