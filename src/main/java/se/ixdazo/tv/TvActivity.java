/*
 * Main screen: a web view from BasicWebActivity that loads a start page read from shared
 * preferences and sets a one-day cookie for the site. Push notifications either refresh the page
 * or open an article page built from a stored prefix. An options-menu item launches an external QR
 * scanner. A scanned http(s) link on the site's domain or a subdomain is loaded; any other result
 * opens an error screen, and a missing scanner opens a screen offering it from the store.
 */
package se.ixdazo.tv;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ixdazo.BasicWebActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;

import se.ixdazo.android.app.DialogUtils;
import se.ixdazo.android.util.AppType;
import se.ixdazo.android.util.Logger;
import se.ixdazo.android.util.StringUtils;
import se.ixdazo.notifications.NotificationData;
import se.ixdazo.notifications.NotificationUtils;

public class TvActivity extends BasicWebActivity {

	private static final Logger log = Logger.getLogger();

	private static final String APPLICATION_INTERNAL_NAME = "TV";
	private static final String APP_TYPE_SUFFIX = "";

	/**
	 * Default start page, used when the preferences hold no contentURL.
	 */
	private static final String CONTENT_URL = "http://tv.newsportal.example/webbtv/?REF=android.tv.newsportal.example";
	private static final String SETTINGS_FILE_URL = "http://www.newsportal.example/svn/mobile/linkAppTvAndroid/app";
	/**
	 * Default article prefix; a notification's article id is appended with no separator, so id 123
	 * gives this prefix followed by 123.
	 */
	private static final String ARTICLE_URL_PREFIX = "http://play.newsportal.example/rest/v1/article/";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, well inside the int range.
	 */
	private static final int TWENTY_FOUR_HOURS = 1000 * 60 * 60 * 24;

	private static final String IXDAZO_SE = "newsportal.example";
	private static final String COOKIE_URL = "http://newsportal.example";

	/**
	 * The leading dot serves as the cookie Domain and in isValidIxdazoTvUrl, where endsWith
	 * accepts subdomains such as tv.newsportal.example but rejects a host like
	 * xnewsportal.example.
	 */
	private static final String COOKIE_DOMAIN = "." + IXDAZO_SE;

	private static final String SIFO_APP_IDENTIFIER = "TV";
	private String articleUrlPrefix;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startFlurry("YOUR_FLURRY_API_KEY");
		setupStatisticsFramework(SIFO_APP_IDENTIFIER);
		setupNotificationHandling();
		// Must precede loadUrl(contentURL) below, which reads the field filled here; it also sets
		// articleUrlPrefix for notifications.
		readPreferences();
		setCookies();
		loadUrl(contentURL);
		synchronizePreferences();
	}

	private void setCookies() {
		// createInstance must exist before sync(); sync then pushes the cookie set in between into
		// persistent storage.
		CookieSyncManager syncManager = CookieSyncManager.createInstance(this);
		setCookie("ABTV-DIRECTSTREAM", "yes");
		syncManager.sync();
	}

	private void setCookie(String name, String value) {
		// Produces a header-style string: name=value; Domain=.newsportal.example; Path=/;
		// Expires=<now plus 24 h in GMT>.
		String cookieValue = name + "=" + value + "; Domain=" + COOKIE_DOMAIN + "; Path=/; Expires=" + getExpireDate();
		CookieManager.getInstance().setCookie(COOKIE_URL, cookieValue);
		log.debug("cookie value = %s", cookieValue);
	}

	private String getExpireDate() {
		// English locale keeps day and month names like Mon and Jan independent of the device
		// language, and the GMT zone makes zzz print GMT.
		SimpleDateFormat cookieExpiresFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.ENGLISH);
		cookieExpiresFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		Date expireDate = new Date(System.currentTimeMillis() + TWENTY_FOUR_HOURS);
		return cookieExpiresFormat.format(expireDate);
	}

	private void setupNotificationHandling() {
		NotificationUtils.setAppType(getApplicationContext(), AppType.getAppTypeFromSuffix(getAppTypeSuffix()));
	}

	@Override
	protected Dialog createSplashDialog() {
		return DialogUtils.createDialogWithStyleAndLayout(this, R.style.SplashScreen, R.layout.splash);
	}

	private static String getAppTypeSuffix() {
		return APP_TYPE_SUFFIX;
	}

	@Override
	protected void notificationDataMaybeReceived(NotificationData notificationData) {
		showDataRelevantToNotificationData(notificationData);
	}

	@Override
	protected void notificationReceivedWhenAppActive(NotificationData notificationData) {
		log.debug("intent when active = %s", notificationData);
	}

	/**
	 * Show data in the currently supported format specific for this application
	 */
	private void showDataRelevantToNotificationData(NotificationData pushData) {
		log.debug("push data = %s", pushData);
		// No notification data: the current page stays as is.
		if (pushData == null) {
			return;
		}
		// Without an article id the current contents are refreshed; with one, prefix plus id is
		// loaded.
		if (!pushData.hasArticleId()) {
			refreshContents();
		} else {
			String articleUrl = articleUrlPrefix + pushData.getArticleId();
			log.debug("Using article url = %s", articleUrl);
			loadUrl(articleUrl);
		}
	}

	@Override
	protected List<String> getPresetTopics() {
		return Arrays.asList("nojesNewsFlash");
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The base menu is built first, then Forward is disabled and the QR item appended.
		disableForwardMenuItem(menu);
		addQrScannerMenuItem(menu);
		return true;
	}

	private void addQrScannerMenuItem(final Menu menu) {
		MenuItem menuItem = menu.add(R.string.qr_menu_title);
		menuItem.setTitleCondensed(getString(R.string.qr_menu_condensed));
		menuItem.setIcon(R.drawable.qr_icon);
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				startQrCodeScanActivity();
				return true;
			}

		});
	}

	private static final String SCAN_PACKAGE = "com.google.zxing.client.android";

	private void startQrCodeScanActivity() {
		Intent intentScan = createScanIntent();
		// Querying first means startActivityForResult is only called when an activity matches the
		// intent.
		if (deviceHasCompatibleScannerAppInstalled(intentScan)) {
			startScanActivity(intentScan);
		} else {
			startMissingQrScannerActivity();
		}
	}

	private static Intent createScanIntent() {
		// Implicit SCAN action of the ZXing app; SCAN_FORMATS limits decoding to QR codes.
		Intent intentScan = new Intent(SCAN_PACKAGE + ".SCAN");
		intentScan.addCategory(Intent.CATEGORY_DEFAULT);
		// Adding CATEGORY_DEFAULT matches what MATCH_DEFAULT_ONLY requires in the installed check.
		intentScan.putExtra("SCAN_FORMATS", "QR_CODE");
		return intentScan;
	}

	private void startScanActivity(Intent intentScan) {
		intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// CLEAR_WHEN_TASK_RESET drops the scanner from this task when the task is reset from the
		// launcher.
		intentScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivityForResult(intentScan, SCAN_REQUEST_CODE);
	}

	private void startMissingQrScannerActivity() {
		startActivityForClass(QrMissingScannerActivity.class);
	}

	private boolean deviceHasCompatibleScannerAppInstalled(final Intent intent) {
		final List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return !list.isEmpty();
	}

	/**
	 * 0xCAFE is 51966; only results carrying this code are treated as scans.
	 */
	private static final int SCAN_REQUEST_CODE = 0xCAFE;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a successful scan is handled here; cancelled scans and every other request go to
		// the base class.
		if (isScanActivityResult(requestCode, resultCode)) {
			handleQrScannedCode(extractStringFromQrIntent(intent));
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	private static boolean isScanActivityResult(int requestCode, int resultCode) {
		return requestCode == SCAN_REQUEST_CODE && resultCode == RESULT_OK;
	}

	private void handleQrScannedCode(final String scanResult) {
		log.debug("scan result = %s", scanResult);
		if (inValidUrl(scanResult)) {
			startActivityForClass(QrInvalidCodeScannedActivity.class);
		} else {
			loadScannedUrl(scanResult);
		}
	}

	private void loadScannedUrl(String scanResult) {
		displayLongToast(R.string.qr_start_tv_clip);
		loadUrl(scanResult);
	}

	private static boolean inValidUrl(final String scanResult) {
		return !validUrl(scanResult);
	}

	private static boolean validUrl(final String scanResult) {
		return StringUtils.isNotEmpty(scanResult) && isHttpOrHttps(scanResult) && isValidIxdazoTvUrl(scanResult);
	}

	private static boolean isValidIxdazoTvUrl(final String scanResult) {
		String host = Uri.parse(scanResult).getHost();
		// URIs without a host, such as http:foo, are rejected.
		if (host == null) {
			return false;
		}
		// A fixed locale keeps lowercasing stable, so TV.NewsPortal.Example matches regardless of
		// device language.
		host = host.toLowerCase(Locale.ENGLISH);
		return host.equals(IXDAZO_SE) || host.endsWith(COOKIE_DOMAIN);
	}

	private static boolean isHttpOrHttps(String scanResult) {
		return scanResult.startsWith("http:") || scanResult.startsWith("https:");
	}

	@Override
	protected String getApplicationName() {
		return APPLICATION_INTERNAL_NAME;
	}

	@Override
	protected String getGcmProjectApiId() {
		return GCM_API_PROJECT_ID;
	}

	public static final String GCM_APPLICATION_ID = "12";
	public static final String GCM_API_PROJECT_ID = "YOUR_GCM_PROJECT_ID";

	@Override
	protected String getGcmApplicationId() {
		return GCM_APPLICATION_ID;
	}

	@Override
	protected Class<?> getNotificationConfigurationActivityClass() {
		return NotificationConfigActivity.class;
	}

	@Override
	protected String getSettingsFileUrl() {
		return SETTINGS_FILE_URL + ".xml";
	}

	
	private static String extractStringFromQrIntent(Intent intent) {
		// SCAN_RESULT is the extra the scanner fills with the decoded text; getStringExtra gives
		// null when it is absent.
		return intent.getStringExtra("SCAN_RESULT");
	}

	private void readPreferences() {
		// The settings store is private to the app; each value falls back to its compiled-in
		// default when its key is absent.
		prefs                    = this.getSharedPreferences("settings", MODE_PRIVATE);
		contentURL               = prefs.getString("contentURL", CONTENT_URL);
		articleUrlPrefix         = prefs.getString("articleUrlPrefix", ARTICLE_URL_PREFIX);
		log.debug("startPageUrl = %s", contentURL);
	}
	
}
