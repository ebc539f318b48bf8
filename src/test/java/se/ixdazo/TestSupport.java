package se.ixdazo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import se.ixdazo.notifications.GcmMessageObserver;
import se.ixdazo.tv.GcmIntentService;

/**
 * What the tests share: GCM intents run through the app's GCM service, and waiting for the work
 * that AsyncTasks and threads do in the background.
 */
public final class TestSupport {

	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/** A push as GCM hands it to the app; a null extra is left out. */
	public static Intent push(String message, String articleId, String tipsaId) {
		Intent intent = new Intent(RECEIVE);
		putIfNotNull(intent, "message", message);
		putIfNotNull(intent, "articleId", articleId);
		putIfNotNull(intent, "tipsaId", tipsaId);
		return intent;
	}

	/** Installs the GCM service package, which GCMRegistrar.checkDevice looks for. */
	public static void installGcmService() {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gsf);
	}

	/** Runs a GCM intent through the app's GCM service, as the GCM service would send it. */
	public static void deliver(Intent gcmIntent) {
		Robolectric.buildIntentService(GcmIntentService.class, gcmIntent).create().handleIntent();
		ShadowLooper.idleMainLooper();
	}

	/** Lets every AsyncTask started so far finish, and runs what they posted to the main thread. */
	public static void finishAsyncTasks() throws InterruptedException {
		for (int round = 0; round < 3; round++) {
			final CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					done.countDown();
				}
			});
			assertTrue(done.await(20, TimeUnit.SECONDS));
			ShadowLooper.idleMainLooper();
		}
	}

	/** Waits up to 20 seconds for work on other threads to make the condition true. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Drops the GCM listeners that earlier tests' screens left registered in this test JVM. */
	@SuppressWarnings("unchecked")
	public static void clearGcmListeners() throws Exception {
		Field listeners = GcmMessageObserver.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		((List<Object>) listeners.get(null)).clear();
	}

	private static void putIfNotNull(Intent intent, String name, String value) {
		if (value != null) {
			intent.putExtra(name, value);
		}
	}

	private TestSupport() {
	}
}
