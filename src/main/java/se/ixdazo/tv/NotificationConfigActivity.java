/*
 * Gives the base notification settings screen the same GCM project and application ids that
 * TvActivity reports.
 */
package se.ixdazo.tv;

import se.ixdazo.notifications.NotificationConfigBaseActivity;
import se.ixdazo.notifications.NotificationsLoaderTask;

public class NotificationConfigActivity extends NotificationConfigBaseActivity {

	/**
	 * The loaded push configuration is received but not used.
	 */
	@Override
	protected void currentPushConfiguration(NotificationsLoaderTask.PushConfiguration pushConfiguration) {
	}

	@Override
	protected String getGcmProjectApiId() {
		return TvActivity.GCM_API_PROJECT_ID;
	}

	@Override
	protected String getGcmApplicationId() {
		return TvActivity.GCM_APPLICATION_ID;
	}
	
}
