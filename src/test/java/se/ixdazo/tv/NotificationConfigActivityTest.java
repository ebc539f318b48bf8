/*
 * Drives NotificationConfigActivity through the GCM states it can meet: no GCM service, a GCM
 * registration error, and a completed registration after which the topic load ends in the general
 * error. Each case checks which of the loader, no-support, error and topic views are visible.
 * TestSupport installs the GCM service, delivers registration intents and drains async tasks, and
 * GCM listeners are cleared after each test.
 */
package se.ixdazo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.ixdazo.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class NotificationConfigActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void dropListeners() throws Exception {
		TestSupport.clearGcmListeners();
	}

	private static NotificationConfigActivity start() {
		// setup takes the activity through create, start and resume, so its views and any
		// registration request exist when it returns.
		return Robolectric.buildActivity(NotificationConfigActivity.class).setup().get();
	}

	/**
	 * An error state shows the error holder and hides both the loader and the topic area, with the
	 * text taken from the given string resource.
	 */
	private static void assertShowsError(NotificationConfigActivity activity, int message) {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.error_message_holder).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.topicConfiguration).getVisibility());
		assertEquals(activity.getString(message), ((TextView) activity.findViewById(R.id.error_message_textview)).getText().toString());
	}

	@Test
	public void withoutGcmTheNoSupportViewShows() {
		NotificationConfigActivity activity = start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_support).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.topicConfiguration).getVisibility());
	}

	@Test
	public void aGcmErrorShowsItsMessage() {
		TestSupport.installGcmService();
		String[] errors = { "AUTHENTICATION_FAILED", "ACCOUNT_MISSING", "SERVICE_NOT_AVAILABLE" };
		// Paired with errors by index, so each GCM error code is checked against its own message.
		int[] messages = { R.string.notification_invalid_password, R.string.notification_no_account, R.string.notification_not_registered };
		for (int i = 0; i < errors.length; i++) {
			// A fresh activity for each code shows the loader and has asked GCM for registration
			// before the error reply arrives.
			NotificationConfigActivity activity = start();
			assertEquals(View.VISIBLE, activity.findViewById(R.id.loader).getVisibility());
			assertEquals(TestSupport.REGISTRATION, shadowOf(app).getNextStartedService().getAction());
			TestSupport.deliver(new Intent(TestSupport.REGISTRATION).putExtra("error", errors[i]));
			assertShowsError(activity, messages[i]);
		}
	}

	@Test
	public void onceRegisteredTheTopicsLoadAndStopAtTheCredentialsThenCloseCloses() throws Exception {
		TestSupport.installGcmService();
		NotificationConfigActivity activity = start();
		Intent registration = shadowOf(app).getNextStartedService();
		TestSupport.deliver(TestSupport.push("Storm", null, null));
		// The captured registration request is delivered back as the reply, which completes
		// registration; the topic load that follows ends in the general error.
		TestSupport.deliver(registration);
		TestSupport.finishAsyncTasks();
		assertShowsError(activity, R.string.notification_error);

		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		// The close button is found by position as the fifth child of the layout root, so its text
		// is checked before it is clicked.
		Button close = (Button) ((ViewGroup) root.getChildAt(0)).getChildAt(4);
		assertEquals(activity.getString(R.string.notification_back), close.getText().toString());
		close.performClick();
		assertTrue(activity.isFinishing());

		// Registered now: the topics load at once, and their area stays hidden until they have loaded.
		Semaphore loading = new Semaphore(0);
		// A blocking task holds AsyncTask's serial executor until release, so the topic load
		// queued behind it cannot finish before the visibility is read.
		AsyncTask.SERIAL_EXECUTOR.execute(loading::acquireUninterruptibly);
		NotificationConfigActivity registered = start();
		int whileLoading = registered.findViewById(R.id.topicConfiguration).getVisibility();
		loading.release();
		TestSupport.finishAsyncTasks();
		// The topic area was hidden while loading, and the general error shows once the load
		// completes.
		assertEquals(View.GONE, whileLoading);
		assertShowsError(registered, R.string.notification_error);
	}
}
