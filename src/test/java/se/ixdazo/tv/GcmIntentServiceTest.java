/*
 * Delivers GCM intents through TestSupport to the TV app's service and checks the outcome. A push
 * with text posts one notification whose tap intent opens TvActivity with the message, article id
 * and timestamp, and a push without text posts nothing. GcmMessageObserver passes each kind of GCM
 * event to registered Handlers as a Message whose what code and obj describe the event, and stops
 * once a Handler is unregistered. GCM listeners are cleared after each test.
 */
package se.ixdazo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.ixdazo.TestSupport;
import se.ixdazo.notifications.GcmMessageObserver;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Declared after app because field initializers run in order and this one reads app.
	 */
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

	@After
	public void dropListeners() throws Exception {
		TestSupport.clearGcmListeners();
	}

	@Test
	public void aPushPostsANotificationThatOpensTvActivity() {
		TestSupport.deliver(TestSupport.push("Storm i Stockholm", "42", null));

		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		// The plain push text gains the JUST NU prefix in the ticker, the content text and the tap
		// intent, while the title is fixed.
		assertEquals("JUST NU: Storm i Stockholm", notification.tickerText.toString());
		assertEquals("Ixdazo TV", shadowOf(notification).getContentTitle());
		assertEquals("JUST NU: Storm i Stockholm", shadowOf(notification).getContentText());
		assertEquals(R.drawable.ic_stat_notification, notification.icon);
		// Auto-cancel removes the notification once it is tapped.
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

		// The saved intent is the one the PendingIntent will start.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(TvActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("JUST NU: Storm i Stockholm", open.getStringExtra("message"));
		assertEquals("42", open.getStringExtra("articleId"));
		assertTrue(open.getSerializableExtra("timestamp") instanceof Date);
		// Exactly these two flags are required, so a tap reuses a TvActivity already at the top
		// instead of stacking a new one.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());
	}

	@Test
	public void aPushWithoutAMessagePostsNothing() {
		TestSupport.deliver(TestSupport.push(null, "42", null));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void gcmEventsReachTheRegisteredListeners() {
		final List<Message> received = new ArrayList<Message>();
		Handler listener = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies each message because the Looper recycles the original once
				// handleMessage returns.
				received.add(Message.obtain(msg));
			}
		};
		GcmMessageObserver.registerListener(listener);

		TestSupport.deliver(TestSupport.push("Storm", null, null));
		// A deleted-messages event arrives as code 3 with its count parsed to an Integer, a
		// registration error as code 5 with its text, and a new registration id as code 0.
		TestSupport.deliver(new Intent(TestSupport.RECEIVE).putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
		TestSupport.deliver(new Intent(TestSupport.REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		TestSupport.deliver(new Intent(TestSupport.REGISTRATION).putExtra("registration_id", "abc"));
		GcmMessageObserver.unregisterListener(listener);
		TestSupport.deliver(TestSupport.push("Storm", null, null));

		// The push after unregisterListener is not received, so four messages remain: the push as
		// code 2 carrying its intent, then the three events in delivery order.
		assertEquals(4, received.size());
		assertEquals(2, received.get(0).what);
		assertEquals("Storm", ((Intent) received.get(0).obj).getStringExtra("message"));
		assertEquals(3, received.get(1).what);
		assertEquals(Integer.valueOf(3), received.get(1).obj);
		assertEquals(5, received.get(2).what);
		assertEquals("SERVICE_NOT_AVAILABLE", received.get(2).obj);
		assertEquals(0, received.get(3).what);
		assertEquals("abc", received.get(3).obj);
	}
}
