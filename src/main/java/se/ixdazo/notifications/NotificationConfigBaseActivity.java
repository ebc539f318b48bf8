/*
 * Lets the user choose which push topics to subscribe to. On create, a registered device loads its
 * topic list at once. Otherwise, if GCM is available, the activity attaches a handler to
 * GcmMessageObserver and asks GCMRegistrar to register, and the REGISTERED event starts the load.
 * Loaded topics fill a NotificationListAdapter that works on a copy. Saving compares the edited
 * copy with the loaded configuration and sends the subscribed topics through NotificationRegistrar
 * only if they differ. Subclasses supply the GCM ids and receive the new configuration once the
 * save succeeds.
 */
package se.ixdazo.notifications;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import se.ixdazo.android.util.AppType;
import se.ixdazo.android.util.Logger;
import se.ixdazo.notifications.NotificationRegistrar.NotificationResultListener;
import se.ixdazo.notifications.NotificationsLoaderTask.NotificationsLoaderListener;
import se.ixdazo.notifications.NotificationsLoaderTask.PushConfiguration;

public abstract class NotificationConfigBaseActivity extends Activity {

	private final static Logger log = Logger.getLogger(NotificationConfigBaseActivity.class);

	private View progressView;
	private LinearLayout topicConfiguration;
	private ListView topicList;
	private NotificationListAdapter adapter;
	private PushConfiguration pushConfig;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * handleMessage runs there and can change views directly.
	 */
	private Handler gcmMessageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// The handler removes itself on the answer to the registration, registered or error,
			// so only one answer per registration attempt reaches this screen. Other events, such
			// as a recoverable error while GCM retries, leave it listening.
			if (msg.what == GcmMessageObserver.REGISTERED || msg.what == GcmMessageObserver.ERROR) {
				unregisterImmediatlyAfterResponse();
			}

			switch (msg.what) {
				case GcmMessageObserver.REGISTERED:
					deviceIsRegistered();
					break;
				case GcmMessageObserver.UNREGISTERED:
					deviceIsUnregisterd();
					break;
				case GcmMessageObserver.MESSAGE:
					log.debug("onMessage");
					break;
				case GcmMessageObserver.DELETED_MESSAGES:
					Integer messagesTotal = (Integer) msg.obj;
					log.warn("%d messages deleted", messagesTotal);
					break;
				case GcmMessageObserver.RECOVERABLE_ERROR:
					String errorMessage = (String) msg.obj;
					log.warn("Recoverable error, msg = %s", errorMessage);
					break;
				case GcmMessageObserver.ERROR:
					// Calling equals on the constant means a null error object falls through to
					// the generic not-registered message.
					if ("AUTHENTICATION_FAILED".equals(msg.obj)) {
						authenticationFailed();
					} else if ("ACCOUNT_MISSING".equals(msg.obj)) {
						accountMissing();
					} else {
						notRegisteredError();
					}
					break;
				default:
					break;
			}
		}

		private void unregisterImmediatlyAfterResponse() {
			GcmMessageObserver.unregisterListener(this);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_config);
		initWidgets();

		// An already registered device loads topics at once. Otherwise loading waits for the
		// registered event in the handler.
		if (NotificationUtils.isDeviceRegistered(this)) {
			deviceIsRegistered();
		} else {
			registerDeviceIfGcmIsAvailable();
		}
	}

	private void deviceIsUnregisterd() {
		log.debug("unregistered message received. Device is registered = %s", GCMRegistrar.isRegisteredOnServer(this));

	}

	private void initWidgets() {

		topicConfiguration = (LinearLayout) findViewById(R.id.topicConfiguration);
		topicList = (ListView) findViewById(R.id.topicList);
		progressView = findViewById(R.id.loader);
	}

	/**
	 * pushConfig keeps the configuration as loaded while the adapter edits its own copy, so
	 * saveTopicConfiguration can tell whether anything changed.
	 */
	private void setPushConfiguration(PushConfiguration pushConfiguration) {

		log.debug("setting push configuration = %s", pushConfiguration);
		pushConfig = pushConfiguration;
		adapter = new NotificationListAdapter(this, pushConfiguration);
		topicList.setAdapter(adapter);
	}

	public void saveTopicConfiguration(View view) {
		PushConfiguration newConfig = adapter.getPushConfiguration();

		log.debug("push configuration from gui = %s", newConfig);
		if (!newConfig.equals(pushConfig)) {
			log.debug("Registring new push configuration");
			handleRegistrations(newConfig);
		}

		// The screen closes whether or not a change was sent; currentPushConfiguration is called
		// only from the registrar's savedOk callback.
		finish();
	}

	public void closeTopicConfiguration(View view) {
		finish();
	}

	private void showProgressView() {
		progressView.setVisibility(View.VISIBLE);
	}

	private void hideProgressView() {
		progressView.setVisibility(View.GONE);
	}

	private void showTopicConfigView() {
		topicConfiguration.setVisibility(View.VISIBLE);
	}

	private void hideTopicConfigView() {
		topicConfiguration.setVisibility(View.GONE);
	}

	private void showErrorMessageView() {
		findViewById(R.id.error_message_holder).setVisibility(View.VISIBLE);
	}

	private void hideErrorMessageView() {
		findViewById(R.id.error_message_holder).setVisibility(View.GONE);
	}

	private void showNoSupportView() {
		findViewById(R.id.no_support).setVisibility(View.VISIBLE);
	}

	private void showErrorView() {
		showErrorMessage(R.string.notification_error);
	}

	private void deviceIsRegistered() {
		loadData();
	}

	private void loadData() {
		// The task's results arrive in NotificationsLoaderListenerImpl, which either shows the
		// topics or shows the error view.
		new NotificationsLoaderTask(this, getTopicUrl(), new NotificationsLoaderListenerImpl()).execute();
	}

	private String getTopicUrl() {
		// The server URL resource is a format string, filled first with the registration id and
		// then with the GCM application id.
		String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
		log.debug("getTopicUrl: registrationId = %s", regId);
		return getString(getServerUrl(NotificationUtils.getAppType(getApplicationContext())), regId, getGcmApplicationId(
			));
	}

	/**
	 * Only AppType.PROD uses the production list URL; every other app type uses the stage URL.
	 */
	private static int getServerUrl(AppType appType) {
		return appType == AppType.PROD
			? R.string.base_url_message_server_list
			: R.string.base_url_message_server_list_stage;
	}

	private void accountMissing() {
		log.debug("Account missing");
		showErrorMessage(R.string.notification_no_account);
	}

	private void notRegisteredError() {
		log.debug("Failed to register");
		showErrorMessage(R.string.notification_not_registered);
	}

	private void authenticationFailed() {
		log.debug("Authentication failed");
		showErrorMessage(R.string.notification_invalid_password);
	}

	/**
	 * Every error path ends here: the progress and topic views are hidden and the given text
	 * appears in the error holder.
	 */
	private void showErrorMessage(int id) {
		hideProgressView();
		hideTopicConfigView();

		TextView textView = (TextView) findViewById(R.id.error_message_textview);
		textView.setText(id);
		showErrorMessageView();
	}

	/**
	 * The progress view stays visible until the registration answer arrives through the handler.
	 */
	private void registerDeviceIfGcmIsAvailable() {
		showProgressView();
		hideTopicConfigView();
		hideErrorMessageView();

		if (NotificationUtils.isGcmAvailable(this)) {
			registerDevice();
		} else {
			setupGuiForNoPushNotificationsSupport();
		}
	}

	private void setupGuiForNoPushNotificationsSupport() {
		showNoSupportView();
		hideProgressView();
		hideTopicConfigView();
	}

	private void registerDevice() {
		// The handler is attached before registration is requested, so the REGISTERED or ERROR
		// answer cannot arrive before anything is listening.
		GcmMessageObserver.registerListener(gcmMessageHandler);
		GCMRegistrar.register(getApplicationContext(), getGcmProjectApiId());
	}

	private void handleRegistrations(final PushConfiguration newConfig) {
		try {
			// Only savedOk acts; the other two callbacks do nothing, so the subclass hears only
			// about success.
			NotificationResultListener notRegListener = new NotificationResultListener() {

				@Override
				public void savedOk() {
					currentPushConfiguration(newConfig);
				}


				@Override
				public void pushConfiguration(PushConfiguration pushConfiguration) {
				}

				@Override
				public void errorOccurred(String message) {
				}
			};
			// Only the subscribed topics are sent, not the full topic list.
			NotificationRegistrar.registerNotifications(getApplicationContext(), getGcmApplicationId(), newConfig
					.getSubscribedTopics(), notRegListener);
		} catch (NotRegisteredException e) {
			log.error(e, "User device does not seem to be registered. Not good!");
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Detaching here also covers the case where no registration answer came, so later GCM
		// events do not reach a closed screen.
		GcmMessageObserver.unregisterListener(gcmMessageHandler);
		log.debug("finish");
	}


	/**
	 * Handles the result of the topic load: success fills and shows the list, and either kind of
	 * error shows the generic error text.
	 */
	private class NotificationsLoaderListenerImpl implements NotificationsLoaderListener {

		@Override
		public void onSuccessfulResponse(PushConfiguration pushConfiguration) {
			setPushConfiguration(pushConfiguration);
			hideProgressView();
			showTopicConfigView();
		}

		@Override
		public void onError(Throwable t) {
			log.error(t, "Something went wrong while fetching push topic data");
			showErrorView();
		}

		@Override
		public void onError(String errorMessage) {
			log.error("Something went wrong while fetching topic data: %s", errorMessage);
			showErrorView();
		}
	}

	/**
	 * Called with the saved configuration after the registrar reports success.
	 */
	protected abstract void currentPushConfiguration(PushConfiguration newConfig);
	protected abstract String getGcmApplicationId();
	protected abstract String getGcmProjectApiId();

}
