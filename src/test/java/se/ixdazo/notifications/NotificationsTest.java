/*
 * Tests how news flashes are built from text and from push intents, how a GCM service subclass
 * reacts to pushes depending on notification support and on whether the app is in the foreground,
 * and how topic registration proceeds once GCM has given a registration id. RecordingService keeps
 * its support flag and the tipsa ids it was asked to show in static fields, because Robolectric
 * creates the service instance itself. Asynchronous results reach ResultListener, while
 * TestSupport helpers deliver GCM intents and drain async tasks. GCM listeners are cleared after
 * each test.
 */
package se.ixdazo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.ixdazo.TestSupport;
import se.ixdazo.notifications.NotificationData.FlashType;
import se.ixdazo.notifications.NotificationRegistrar.NotificationResultListener;
import se.ixdazo.notifications.NotificationsLoaderTask.PushConfiguration;
import se.ixdazo.notifications.NotificationsLoaderTask.Topic;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void dropListeners() throws Exception {
		// TestSupport.clearGcmListeners runs after every test, so GCM listeners left by one test
		// are gone before the next.
		TestSupport.clearGcmListeners();
	}

	/** Records the errors reported to a caller, on whichever thread they come. */
	private static class ResultListener implements NotificationResultListener {
		/**
		 * Counts down on the first result of either kind, so await returns as soon as saving
		 * succeeds or fails.
		 */
		final CountDownLatch reported = new CountDownLatch(1);
		/**
		 * Synchronized because error reports can come from a background thread while the test
		 * thread reads the list.
		 */
		final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public void savedOk() {
			reported.countDown();
		}

		@Override
		public void errorOccurred(String errorMessage) {
			errors.add(errorMessage);
			reported.countDown();
		}

		/**
		 * These tests do not use push configurations, so they are ignored.
		 */
		@Override
		public void pushConfiguration(PushConfiguration pushConfig) {
		}
	}

	/** A GCM service whose tipsa display and notification support a test sets. */
	public static class RecordingService extends GcmBaseIntentService {
		/**
		 * Static so a test can set it before Robolectric builds the service and can read
		 * tipsaShown after the service has run.
		 */
		static boolean supported;
		static final List<Long> tipsaShown = new ArrayList<Long>();

		/**
		 * The public no-argument constructor lets Robolectric instantiate the service; the name is
		 * passed on to the base class.
		 */
		public RecordingService() {
			super("test");
		}

		@Override
		protected boolean supportNotifications() {
			return supported;
		}

		@Override
		protected int getTipsaIconId() {
			return android.R.drawable.star_on;
		}

		@Override
		protected int getNotificationIconId() {
			return android.R.drawable.star_on;
		}

		@Override
		protected Class<?> getNotificationActivity() {
			return Activity.class;
		}

		@Override
		protected void displayTipsaNotification(long tipsaId) {
			tipsaShown.add(tipsaId);
		}
	}

	private void receive(Intent push) {
		// A fresh service is built and created for each push, and the intent is handled
		// synchronously on the test thread.
		Robolectric.buildIntentService(RecordingService.class, push).create().handleIntent();
	}

	private void setAppInForeground(boolean foreground) {
		// The shadow ActivityManager reports a single running process with the app's package name,
		// as foreground or as a service, so code that reads running processes sees the app in the
		// chosen state.
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_SERVICE;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
	}

	private void register() {
		// Delivers a GCM registration reply carrying a registration id, which the registrar tests
		// need before topics can be registered.
		TestSupport.deliver(new Intent(TestSupport.REGISTRATION).putExtra("registration_id", "registration-1"));
	}

	@Test
	public void newsFlashesAreTypedByTheirPrefixAndShownWithIt() throws Exception {
		Date now = new Date();
		// The BREAKING NEWS prefix sets the type and is stripped from the news text, but kept in
		// the full text.
		NotificationData breaking = new NotificationData("BREAKING NEWS: Brand", now, -1, -1);
		assertEquals(FlashType.BREAKING_NEWS, breaking.getFlashType());
		assertEquals("Brand", breaking.getNewsText());
		assertEquals("BREAKING NEWS: Brand", breaking.getFullNewsFlashText());

		// Text without a known prefix defaults to JUST_NU, and the full text gains that prefix.
		NotificationData plain = new NotificationData("Storm");
		assertEquals(FlashType.JUST_NU, plain.getFlashType());
		assertEquals("JUST NU: Storm", plain.getFullNewsFlashText());

		// A leading space stops the prefix from setting the type, yet the news text still comes
		// back without it.
		NotificationData leadingSpace = new NotificationData(" BREAKING NEWS: Brand", now, -1, -1);
		assertEquals(FlashType.JUST_NU, leadingSpace.getFlashType());
		assertEquals("Brand", leadingSpace.getNewsText());

		// With ids 0 and -1, hasTipsaId holds and the type is TIPSA, and the full text leaves out
		// the JUST NU prefix.
		NotificationData tipsa = new NotificationData("JUST NU: Tipsa oss", now, 0, -1);
		assertEquals(FlashType.TIPSA, tipsa.getFlashType());
		assertTrue(tipsa.hasTipsaId());
		assertEquals("Tipsa oss", tipsa.getFullNewsFlashText());
	}

	@Test
	public void aPushIntentGivesItsIdsOrMinusOneAndNeedsTextAndTimestamp() {
		// TestSupport.push takes the message, the article id and the tipsa id as strings; the
		// tipsa id x is no number and reads as -1.
		Intent push = TestSupport.push("Storm", "42", "x").putExtra("timestamp", new Date());
		NotificationData flash = NotificationData.getNewsFlashFromIntentOrNull(push);
		assertEquals(42, flash.getArticleId());
		assertTrue(flash.hasArticleId());
		assertEquals(-1, flash.getTipsaId());
		assertFalse(flash.hasTipsaId());

		// Without a timestamp extra, or without message text, no flash is built and null comes
		// back.
		assertNull(NotificationData.getNewsFlashFromIntentOrNull(TestSupport.push("Storm", "42", null)));
		assertNull(NotificationData.getNewsFlashFromIntentOrNull(TestSupport.push(null, "42", null).putExtra("timestamp", new Date())));
		assertNull(NotificationData.getNewsFlashFromMessageOrNull(null));
		// The message form takes the article id directly.
		assertEquals(7, NotificationData.getNewsFlashFromMessageOrNull("Storm", new Date(), 7).getArticleId());
	}

	@Test
	public void onMessageShowsTipsaOnlyWhileTheAppIsInactiveAndNothingWithoutSupport() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The recorder and support flag are reset first, since static fields outlive any single
		// service instance.
		RecordingService.tipsaShown.clear();
		// With notifications unsupported, neither a plain push nor a tipsa push shows anything.
		RecordingService.supported = false;
		receive(TestSupport.push("Storm", null, null));
		receive(TestSupport.push("Tipsa oss", null, "5"));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(RecordingService.tipsaShown.isEmpty());

		RecordingService.supported = true;
		// In the foreground the tipsa push is not shown; in the background its id 5 is recorded
		// and no system notification is posted for it.
		setAppInForeground(true);
		receive(TestSupport.push("Tipsa oss", null, "5"));
		assertTrue(RecordingService.tipsaShown.isEmpty());
		setAppInForeground(false);
		receive(TestSupport.push("Tipsa oss", null, "5"));
		assertEquals(Arrays.asList(5L), RecordingService.tipsaShown);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// A plain push with support turned on posts exactly one system notification.
		receive(TestSupport.push("Storm", null, null));
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void registeringTopicsNeedsARegistrationIdAndThenStopsAtTheCredentials() throws Exception {
		List<Topic> topics = Arrays.asList(new Topic("1", "Nyheter", NotificationUtils.NEWS_TOPIC_TYPE, true));
		try {
			// Before any registration id exists, the call fails at once with
			// NotRegisteredException.
			NotificationRegistrar.registerNotifications(app, "12", topics, new ResultListener());
			fail("registered without a registration id");
		} catch (NotRegisteredException expected) {
		}

		register();
		ResultListener listener = new ResultListener();
		// Once registered, the work runs asynchronously, so the test waits up to 20 seconds; the
		// only report is the storage error.
		NotificationRegistrar.registerNotifications(app, "12", topics, listener);
		assertTrue(listener.reported.await(20, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("Failed to store push notification configuration"), listener.errors);
	}

	@Test
	public void reloadingAndMergingTheTopicsRegisterThroughGcmAndStopAtTheCredentials() throws Exception {
		ResultListener reload = new ResultListener();
		// Not yet registered, the reload first asks GCM for registration, which shows up as the
		// next started service.
		NotificationUtils.reloadConfiguration(app, Arrays.asList(NotificationUtils.NOJES_NEWS_TOPIC_TYPE), "project", "12", reload);
		assertEquals(TestSupport.REGISTRATION, shadowOf(app).getNextStartedService().getAction());
		// A push and then the registration reply are delivered, and finishAsyncTasks runs the
		// loader, which ends by reporting the base 64 conversion error.
		TestSupport.deliver(TestSupport.push("Storm", null, null));
		register();
		TestSupport.finishAsyncTasks();
		assertEquals(Arrays.asList("Failed convert base 64 strings"), reload.errors);

		ResultListener merge = new ResultListener();
		// Now registered, merging in the tipsa topic configuration reaches the same error.
		NotificationUtils.merginInTipsaTopicConfiguration(app, "project", "12", merge, true);
		TestSupport.finishAsyncTasks();
		assertEquals(Arrays.asList("Failed convert base 64 strings"), merge.errors);
	}

	@Test
	public void gcmIsAvailableOnlyWithTheGcmServicePackage() {
		// GCM counts as available only after TestSupport installs the GCM service package.
		assertFalse(NotificationUtils.isGcmAvailable(app));
		TestSupport.installGcmService();
		assertTrue(NotificationUtils.isGcmAvailable(app));
	}
}
