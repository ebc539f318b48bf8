/*
 * Tests TvActivity and its QR screens under Robolectric: what loads at start, how push
 * registration proceeds, how settings fetched from a served file change the next start, what the
 * options menu does, how scan results are accepted or rejected, and how intents from notifications
 * and pushes reach the activity. start() launches with a launcher intent unless given another, and
 * assertStarted takes the next started activity from the shadow. GCM listeners are cleared after
 * each test.
 */
package se.ixdazo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import se.ixdazo.TestSupport;
import se.ixdazo.stub.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {

	/**
	 * The address the web view loads on a normal start.
	 */
	private static final String CONTENT_URL = "http://tv.newsportal.example/webbtv/?REF=android.tv.newsportal.example";

	/**
	 * Its root is handed to WebStandIn in the settings test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void dropListeners() throws Exception {
		TestSupport.clearGcmListeners();
	}

	private static ActivityController<TvActivity> start(Intent intent) {
		return Robolectric.buildActivity(TvActivity.class, intent).setup();
	}

	private static ActivityController<TvActivity> start() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.MainWebcontent);
	}

	private static Menu menu(TvActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	private static void assertStarted(Activity activity, Class<?> screen) {
		// getNextStartedActivity removes the intent it returns, so successive calls see successive
		// starts.
		assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startShowsTheSplashUntilTheContentHasLoadedAndRegistersForPush() throws Exception {
		TvActivity activity = start().get();
		WebView webView = webView(activity);
		assertEquals(CONTENT_URL, shadowOf(webView).getLastLoadedUrl());
		// The most recent dialog is the splash, which must stay shown until the page-finished
		// callback runs.
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, CONTENT_URL);
		assertFalse(splash.isShowing());

		// Start also sets a direct-stream cookie for the site, stores an empty AppType where a
		// missing key would give null, and logs under two analytics tags.
		assertTrue(CookieManager.getInstance().getCookie("http://newsportal.example").contains("ABTV-DIRECTSTREAM=yes"));
		assertEquals("", app.getSharedPreferences("NotificationPrefs", 0).getString("AppType", null));
		assertFalse(ShadowLog.getLogsForTag("FlurryAgent").isEmpty());
		assertFalse(ShadowLog.getLogsForTag("SifoAnalytics").isEmpty());

		// Start asks for GCM registration, and the manifest routes that request to
		// GcmIntentService.
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(TestSupport.REGISTRATION, registration.getAction());
		assertEquals(GcmIntentService.class.getName(), app.getPackageManager().resolveService(registration, 0).serviceInfo.name);
		// Delivering the request back as the reply registers the app; the topic loader then runs
		// and must log the base 64 conversion error, and the loop accepts it in any of the
		// loader's entries.
		TestSupport.deliver(registration);
		assertTrue(GCMRegistrar.isRegistered(app));
		TestSupport.finishAsyncTasks();
		boolean stoppedAtCredentials = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NotificationsLoaderTask")) {
			stoppedAtCredentials |= item.msg.contains("Failed convert base 64 strings");
		}
		assertTrue(stoppedAtCredentials);
	}

	@Test
	public void settingsFromTheSettingsFileReachTheNextStart() throws Exception {
		// Written under the temporary root at the path the app asks for, in the XML properties
		// format, with a new content URL and article prefix.
		File settings = new File(folder.getRoot(), "svn/mobile/linkAppTvAndroid/app.xml");
		settings.getParentFile().mkdirs();
		Files.write(settings.toPath(), ("<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties>"
				+ "<entry key=\"contentURL\">http://tv.newsportal.example/synced/</entry>"
				+ "<entry key=\"articleUrlPrefix\">http://play.newsportal.example/synced/</entry></properties>").getBytes("UTF-8"));
		WebStandIn web = new WebStandIn(folder.getRoot());
		// The settings file's host is sent to the stand-in as a proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(web.getPort()));
		// The first start fetches the settings and finishAsyncTasks lets the fetch finish; the
		// finally block clears the proxy properties and stops WebStandIn whatever happens.
		try {
			start();
			TestSupport.finishAsyncTasks();
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			web.stop();
		}
		// On the next start, article id 7 loads the synced article prefix with 7 appended, which
		// shows the fetched settings were stored and read back.
		Intent article = new Intent().putExtra("message", "JUST NU: Storm").putExtra("articleId", "7")
				.putExtra("timestamp", new java.util.Date());
		WebView webView = webView(start(article).get());
		assertEquals("http://play.newsportal.example/synced/7", shadowOf(webView).getLastLoadedUrl());
		assertEquals("http://tv.newsportal.example/synced/", app.getSharedPreferences("settings", 0).getString("contentURL", null));
	}

	@Test
	public void menuHasADisabledForwardItemAndOpensPushSettings() {
		TvActivity activity = start().get();
		Menu menu = menu(activity);
		// Three items: forward is disabled, the third starts QR scanning, and the push-config item
		// opens NotificationConfigActivity.
		assertEquals(3, menu.size());
		assertFalse(menu.findItem(R.id.menuForwardItem).isEnabled());
		assertEquals(activity.getString(R.string.qr_menu_title), menu.getItem(2).getTitle());
		activity.onOptionsItemSelected(menu.findItem(R.id.menuPushConfig));
		assertStarted(activity, NotificationConfigActivity.class);
	}

	@Test
	public void qrScanWithoutAScannerAppOpensTheMissingScannerScreen() {
		TvActivity activity = start().get();
		((RoboMenuItem) menu(activity).getItem(2)).click();
		// No app resolves the scan intent in this test, so the QR item opened the missing-scanner
		// screen.
		assertStarted(activity, QrMissingScannerActivity.class);
	}

	@Test
	public void qrScanLoadsNewsportalUrlsAndRejectsTheRest() {
		TvActivity activity = start().get();
		// A ResolveInfo registered for the scan intent makes a scanner app appear installed.
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(scan, scanner);

		((RoboMenuItem) menu(activity).getItem(2)).click();
		// The scan is started for a result and asks only for QR codes.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
		assertEquals("QR_CODE", request.intent.getStringExtra("SCAN_FORMATS"));
		// Cleared so the checks below see only the starts caused by scan results.
		shadowOf(activity).clearNextStartedActivities();

		String clip = "https://play.newsportal.example/clip/1";
		// An OK result holding an address on the site loads it in the web view and shows the clip
		// toast.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", clip));
		assertEquals(clip, shadowOf(webView(activity)).getLastLoadedUrl());
		assertEquals(activity.getString(R.string.qr_start_tv_clip), ShadowToast.getTextOfLatestToast());

		// A host that only ends with the site's name, a non-HTTP scheme, a URL with no host and an
		// empty string each open the invalid-code screen.
		for (String invalid : new String[] { "http://evilnewsportal.example/", "ftp://tv.newsportal.example/", "http://", "" }) {
			shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", invalid));
			assertStarted(activity, QrInvalidCodeScannedActivity.class);
		}
		// A cancelled scan starts nothing and leaves the loaded clip in place.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(clip, shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void missingScannerScreenOpensTheScannerInGooglePlayOrCloses() {
		QrMissingScannerActivity play = Robolectric.buildActivity(QrMissingScannerActivity.class).setup().get();
		// The open button starts a market VIEW intent for the scanner and finishes, while the
		// close button below only finishes.
		play.findViewById(R.id.open_google_play_button).performClick();
		Intent market = shadowOf(play).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.google.zxing.client.android", market.getDataString());
		assertTrue(play.isFinishing());

		QrMissingScannerActivity close = Robolectric.buildActivity(QrMissingScannerActivity.class).setup().get();
		close.findViewById(R.id.close_missing_button).performClick();
		assertTrue(close.isFinishing());
		assertNull(shadowOf(close).getNextStartedActivity());
	}

	@Test
	public void invalidCodeScreenCloses() {
		QrInvalidCodeScannedActivity activity = Robolectric.buildActivity(QrInvalidCodeScannedActivity.class).setup().get();
		activity.findViewById(R.id.close_invalid_button).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void openedFromANotificationTheArticleLoadsOrTheContentRefreshes() {
		ActivityController<TvActivity> controller = start();
		WebView webView = webView(controller.get());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

		TestSupport.deliver(TestSupport.push("JUST NU: Storm", "42", null));
		Notification withArticle = shadowOf(notifications).getAllNotifications().get(0);
		// The notification's saved intent is delivered as a new intent, as a tap would deliver it,
		// and article id 42 loads the article address.
		controller.newIntent(shadowOf(withArticle.contentIntent).getSavedIntent());
		assertEquals("http://play.newsportal.example/rest/v1/article/42", shadowOf(webView).getLastLoadedUrl());

		// Clearing first makes the next push the only posted notification, so get(0) is the one
		// without an article id, and its intent only reloads the web view.
		notifications.cancelAll();
		TestSupport.deliver(TestSupport.push("JUST NU: Storm", null, null));
		Notification withoutArticle = shadowOf(notifications).getAllNotifications().get(0);
		controller.newIntent(shadowOf(withoutArticle.contentIntent).getSavedIntent());
		assertEquals(1, shadowOf(webView).getReloadInvocations());
	}

	@Test
	public void aPushWhileTheActivityIsActiveReachesIt() {
		// Debug entries for this tag are recorded only after this call, and the count below reads
		// the activity's debug line.
		ShadowLog.setLoggable("TvActivity", Log.DEBUG);
		ActivityController<TvActivity> controller = start();
		TestSupport.deliver(TestSupport.push("Storm", null, null));
		assertEquals(1, whenActiveLogs());

		// After pause, the push no longer reaches the activity, so the count stays at one.
		controller.pause();
		TestSupport.deliver(TestSupport.push("Storm", null, null));
		assertEquals(1, whenActiveLogs());
	}

	private static int whenActiveLogs() {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TvActivity")) {
			// Counts entries whose text starts with the activity's debug line for a Storm push.
			count += item.msg.startsWith("intent when active = {Storm") ? 1 : 0;
		}
		return count;
	}
}
