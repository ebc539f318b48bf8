/*
 * Base screen for a web app. onCreate builds a JavaScript-enabled WebView, adds the app name to
 * its user agent, shows the subclass's splash dialog and reloads the push configuration; the
 * WebViewClient dismisses the splash once a page finishes. Pushes arrive two ways. A launch or new
 * intent goes to notificationDataMaybeReceived. A push that arrives between onResume and onPause
 * comes through gcmMessageHandler and goes to notificationReceivedWhenAppActive. Subclasses supply
 * the splash, topics, GCM ids, settings URL and configuration screen.
 */
package com.ixdazo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.List;

import se.ixdazo.android.util.Logger;
import se.ixdazo.notifications.GcmMessageObserver;
import se.ixdazo.notifications.NotificationData;
import se.ixdazo.notifications.NotificationUtils;
import se.sifo.analytics.SifoAnalytics;

/**
 * A web app's main screen: a web view under a splash dialog that stays until the first page has
 * loaded, the options menu, settings synchronization, analytics and push notifications.
 */
public abstract class BasicWebActivity extends Activity {

	private static final Logger log = Logger.getLogger(BasicWebActivity.class);

	/**
	 * Matches GcmMessageObserver's MESSAGE code; registration and error events, codes 0, 1 and 3
	 * to 5, fall through handleMessage unhandled.
	 */
	private static final int GCM_MESSAGE = 2;

	protected String contentURL;
	/**
	 * Never assigned in this class; a subclass must set it before calling synchronizePreferences,
	 * which passes it to Synchronizer.
	 */
	protected SharedPreferences prefs;

	private WebView webView;
	private Dialog splashDialog;

	/**
	 * Registered while the activity is active: a push that arrives then is handed to
	 * notificationReceivedWhenAppActive.
	 */
	private final Handler gcmMessageHandler = new Handler() {
		// A Handler built without a Looper binds to the thread that builds the activity, the main
		// thread, so this runs there even when GcmMessageObserver posts from another thread.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GCM_MESSAGE) {
				// obj is the Intent that GcmMessageObserver.onMessage sent; the parsed result is
				// passed on without a null check.
				notificationReceivedWhenAppActive(NotificationData.getNewsFlashFromIntentOrNull((Intent) msg.obj));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		webView = (WebView) findViewById(R.id.MainWebcontent);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Appends the name after a space, so a default agent "X" with name "App" becomes "X App".
		settings.setUserAgentString(settings.getUserAgentString() + " " + getApplicationName());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Fires for every finished page, but hideSplash checks isShowing, so only the
				// first one has an effect.
				hideSplash();
			}
		});
		splashDialog = createSplashDialog();
		splashDialog.show();
		NotificationUtils.reloadConfiguration(this, getPresetTopics(), getGcmProjectApiId(), getGcmApplicationId());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate has finished, so the subclass's setup is complete before a push that
		// launched the activity is handled.
		notificationDataMaybeReceived(NotificationData.getNewsFlashFromIntentOrNull(getIntent()));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the newest intent, so later reads see this push rather than
		// the launch intent.
		setIntent(intent);
		notificationDataMaybeReceived(NotificationData.getNewsFlashFromIntentOrNull(intent));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// registerListener ignores a handler that is already listed, so repeated resumes never add
		// it twice.
		GcmMessageObserver.registerListener(gcmMessageHandler);
	}

	@Override
	protected void onPause() {
		// Once this runs, no further push messages are sent to this screen; messages already
		// queued still reach handleMessage.
		GcmMessageObserver.unregisterListener(gcmMessageHandler);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Dismisses a splash that is still showing when the activity is destroyed before any page
		// has finished.
		hideSplash();
		super.onDestroy();
	}

	private void hideSplash() {
		if (splashDialog != null && splashDialog.isShowing()) {
			splashDialog.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuForwardItem:
			webView.goForward();
			return true;
		case R.id.menuPushConfig:
			startActivityForClass(getNotificationConfigurationActivityClass());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	protected void disableForwardMenuItem(Menu menu) {
		// Assumes the menu was inflated from R.menu.menu; without menuForwardItem, findItem
		// returns null.
		menu.findItem(R.id.menuForwardItem).setEnabled(false);
	}

	protected void loadUrl(String url) {
		log.debug("loading %s", url);
		webView.loadUrl(url);
	}

	protected void refreshContents() {
		webView.reload();
	}

	protected void synchronizePreferences() {
		// Builds a new task on each call, because a single AsyncTask instance can execute only
		// once.
		new Synchronizer(getSettingsFileUrl(), prefs).execute();
	}

	protected void startFlurry(String apiKey) {
		FlurryAgent.onStartSession(this, apiKey);
	}

	protected void setupStatisticsFramework(String appIdentifier) {
		SifoAnalytics.startSession(this, appIdentifier);
	}

	protected void displayLongToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	protected void startActivityForClass(Class<?> activityClass) {
		startActivity(new Intent(this, activityClass));
	}

	protected abstract Dialog createSplashDialog();

	protected abstract void notificationDataMaybeReceived(NotificationData notificationData);

	protected abstract void notificationReceivedWhenAppActive(NotificationData notificationData);

	protected abstract List<String> getPresetTopics();

	protected abstract String getApplicationName();

	protected abstract String getGcmProjectApiId();

	protected abstract String getGcmApplicationId();

	protected abstract Class<?> getNotificationConfigurationActivityClass();

	protected abstract String getSettingsFileUrl();
}
