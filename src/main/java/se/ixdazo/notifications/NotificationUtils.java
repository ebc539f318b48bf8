/*
 * Sets up push notifications: makes sure the device has a GCM registration id, fetches the
 * server's topic list with NotificationsLoaderTask, adjusts which topics are subscribed and hands
 * the result to NotificationRegistrar. register either runs a handler's deviceIsRegistered at once
 * when an id is stored, or attaches the handler to GcmMessageObserver and asks GCM to register,
 * continuing only when a REGISTERED message arrives. reloadConfiguration uses
 * InitialNotificationsLoaderListener, which on the very first run adds preset topics by type.
 * merginInTipsaTopicConfiguration uses UpdateNotificationsLoaderListener, which changes only the
 * tipsa topic's flag. The app type stored in the shared preferences picks the prod or stage URL
 * for listing here and for subscribing in NotificationRegistrar.
 */
package se.ixdazo.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import se.ixdazo.android.util.AppType;
import se.ixdazo.android.util.Logger;
import se.ixdazo.android.util.StringUtils;
import se.ixdazo.notifications.NotificationRegistrar.NotificationResultListener;
import se.ixdazo.notifications.NotificationsLoaderTask.NotificationsLoaderListener;
import se.ixdazo.notifications.NotificationsLoaderTask.PushConfiguration;
import se.ixdazo.notifications.NotificationsLoaderTask.Topic;

public class NotificationUtils {

    /**
     * Topic type values compared against Topic.getType; within this file only TIPSA_TOPIC_TYPE is
     * tested directly, the others serve as preset types passed in by callers.
     */
    public static final String NEWS_TOPIC_TYPE = "newsFlash";
    public static final String NOJES_NEWS_TOPIC_TYPE = "nojesNewsFlash";
    public static final String TIPSA_TOPIC_TYPE = "tipsa";

    /**
     * Preference key holding the AppType suffix; when it was never set, the empty default is what
     * getAppTypeFromSuffix receives.
     */
    private static final String APP_TYPE_KEY = "AppType";
    private static final String PREFERENCE_NAME = "NotificationPrefs";
    private static final Logger log = Logger.getLogger(NotificationUtils.class);
    /**
     * Flag that reads as true until firstTime first sees it and stores false.
     */
    private static final String FIRST_TIME_INVOCATION = "firstTimeInvocation";

    public static AppType getAppType(final Context context) {
        String appTypeStr = getPrefs(context).getString(APP_TYPE_KEY, "");
        return AppType.getAppTypeFromSuffix(appTypeStr);
    }

    public static void setAppType(final Context context, final AppType appType) {
        // commit writes synchronously, so a following getAppType on any thread sees the new value.
        getPrefs(context).edit().putString(APP_TYPE_KEY, appType.getSuffix()).commit();
    }

    public static boolean isDeviceRegistered(final Context context) {
        return GCMRegistrar.isRegistered(context);
    }

    /**
     * Same flow without a result listener, so outcomes are only logged.
     */
    public static void reloadConfiguration(final Context context, final List<String> presetTopics, final String gcmProjectApiId, final String gcmApplicationId) {
        reloadConfiguration(context, presetTopics, gcmProjectApiId, gcmApplicationId, null);
    }

    /**
     * resultListener gets the fetched configuration before presets are added, and fetch errors;
     * the subscription call later receives null, so its own success or failure is only logged.
     */
    public static void reloadConfiguration(final Context context, final List<String> presetTopics, final String gcmProjectApiId, final String gcmApplicationId, final NotificationResultListener resultListener) {
        log.debug("reloadConfiguration");
        register(context, gcmProjectApiId, new GcmRegistrationHandler() {
            @Override
            protected void deviceIsRegistered() {
                InitialNotificationsLoaderListener listener = new InitialNotificationsLoaderListener(context, presetTopics, gcmApplicationId, resultListener);
                NotificationsLoaderTask task = new NotificationsLoaderTask(context, getTopicUrl(context, gcmApplicationId), listener);
                task.execute();
            }
        });
    }

    /**
     * Here resultListener is passed on to the subscription call, so it hears savedOk or
     * errorOccurred for the request as well as fetch errors.
     */
    public static void merginInTipsaTopicConfiguration(final Context context, final String gcmProjectApiId, final String gcmApplicationId, final NotificationResultListener resultListener,
                                                       final boolean tipsaTopicActive) {
        log.debug("mergingInTipsaTopic");
        register(context, gcmProjectApiId, new GcmRegistrationHandler() {
            @Override
            protected void deviceIsRegistered() {
                UpdateNotificationsLoaderListener listener = new UpdateNotificationsLoaderListener(context, gcmApplicationId, tipsaTopicActive, resultListener);
                NotificationsLoaderTask task = new NotificationsLoaderTask(context, getTopicUrl(context, gcmApplicationId), listener);
                task.execute();
            }
        });
    }

    /**
     * The handler is attached before GCMRegistrar.register is called so the REGISTERED message
     * cannot arrive before anyone listens; when an id is already stored, deviceIsRegistered runs
     * synchronously on the calling thread.
     */
    public static void register(final Context context, final String gcmApiProjectId, final GcmRegistrationHandler handler) {
        String regId = GCMRegistrar.getRegistrationId(context);
        if (StringUtils.isEmpty(regId)) {
            GcmMessageObserver.registerListener(handler);
            log.debug("registering the device for GCM");
            GCMRegistrar.register(context, gcmApiProjectId);
        } else {
            handler.deviceIsRegistered();
        }
    }

    public static boolean isGcmAvailable(final Context context) {
        boolean gcmAvailable = true;
        try {
            // GCMRegistrar.checkDevice throws UnsupportedOperationException on devices without GCM
            // support, which this turns into false.
            GCMRegistrar.checkDevice(context);
        } catch (UnsupportedOperationException e) {
            gcmAvailable = false;
            log.debug(e, "Device does not support push notifications");
        }
        return gcmAvailable;

    }

    public static String getTopicUrl(Context context, String gcmApplicationId) {
        String regId = GCMRegistrar.getRegistrationId(context);
        log.debug("getTopicUrl: registrationId = %s", regId);
        AppType appType = getAppType(context);
        int serverUrl = getServerUrl(appType);
        // The list resource is a format string filled with the registration id and the application
        // id; callers reach this after register, so an id is normally stored.
        return context.getResources().getString(serverUrl, regId, gcmApplicationId);
    }

    private static int getServerUrl(AppType appType) {
        return (appType == AppType.PROD) ? R.string.base_url_message_server_list : R.string.base_url_message_server_list_stage;
    }

    /**
     * A missing registration id is caught and logged here, so resultListner is not told in that
     * case.
     */
    public static void storePushConfiguration(final PushConfiguration pushConfig, final Context context, final String gcmApplicationId, final NotificationResultListener resultListner) {
        try {
            List<Topic> topics = pushConfig.getSubscribedTopics();
            log.debug("initial topic config update = %s", topics);
            NotificationRegistrar.registerNotifications(context, gcmApplicationId, topics, resultListner);
        } catch (NotRegisteredException e) {
            log.error(e, "User device does not seem to be registered. Not good!");
        }
    }


    // Adds the server topics whose type is among the preset types, marked as subscribed, to the subscribed topics
    private static List<Topic> addPresetsIfFirstTimeStarted(final List<String> presetTopicTypes, final List<Topic> serverTopics, final List<Topic> subscribedTopics) {
        List<Topic> presetTopics = getPresetTopics(presetTopicTypes, serverTopics);
        for (Topic p : presetTopics) {
            // contains relies on Topic.equals to skip topics already subscribed; e.g. preset types
            // [newsFlash], server topics A(newsFlash) and B(tipsa), subscribed [] gives [A].
            if (!subscribedTopics.contains(p)) {
                subscribedTopics.add(p);
            }
        }
        return subscribedTopics;
    }

    private static boolean firstTime(final Context context) {
        // Reading also clears the flag, so only the first call ever returns true, even if the
        // configuration that follows fails to store.
        boolean isFirstTimeInvocation = getPrefs(context).getBoolean(FIRST_TIME_INVOCATION, true);
        if (isFirstTimeInvocation) {
            getPrefs(context).edit().putBoolean(FIRST_TIME_INVOCATION, false).commit();
        }
        return isFirstTimeInvocation;
    }

    private static List<Topic> getPresetTopics(final List<String> presetTopicTypes, final List<Topic> serverTopics) {
        List<Topic> presets = new ArrayList<Topic>();
        for (Topic topic : serverTopics) {
            if (presetTopicTypes.contains(topic.getType())) {
                // Sets the flag on the server's own Topic objects, so the configuration passed in
                // is changed as well.
                topic.setSubscribed(true);
                presets.add(topic);
            }
        }
        return presets;
    }

    private static SharedPreferences getPrefs(final Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }


    /**
     * Handles the topic list fetched by reloadConfiguration and stores the subscribed topics,
     * adding the presets on the first run.
     */
    private static class InitialNotificationsLoaderListener implements NotificationsLoaderListener {

        private final Context context;
        private final List<String> presetTopicTypes;
        private final String gcmApplicationId;
        private final NotificationResultListener resultListener;

        public InitialNotificationsLoaderListener(final Context context, final List<String> presetTopicTypes, final String gcmApplicationId, final NotificationResultListener resultListener) {
            this.context = context;
            this.presetTopicTypes = presetTopicTypes;
            this.gcmApplicationId = gcmApplicationId;
            this.resultListener = resultListener;
        }

        @Override
        public void onSuccessfulResponse(PushConfiguration response) {
            if (resultListener != null) {
                resultListener.pushConfiguration(response);
            }
            // firstTime is consulted once per successful response and consumes the flag here.
            PushConfiguration config = (firstTime(context)) ? setDefaultTopics(response) : response;
            storePushConfiguration(config, context, gcmApplicationId, null);
        }

        private PushConfiguration setDefaultTopics(PushConfiguration config) {
            List<Topic> topics = addPresetsIfFirstTimeStarted(presetTopicTypes, config.getTopics(), config.getSubscribedTopics());
            return new PushConfiguration(topics);
        }

        @Override
        public void onError(Throwable ex) {
            log.error(ex, "Something went wrong while fetching push topic data");
            // The exception message, which may be null, is passed on as is.
            errorOccurred(ex.getMessage());
        }

        @Override
        public void onError(String errorMessage) {
            log.error("Something went wrong while fetching topic data: %s", errorMessage);
            errorOccurred(errorMessage);
        }

        private void errorOccurred(final String errorMessage) {
            if (resultListener != null) {
                resultListener.errorOccurred(errorMessage);
            }
        }
    }

    /**
     * Handles the topic list fetched by merginInTipsaTopicConfiguration and stores it with the
     * tipsa subscription set as requested.
     */
    private static class UpdateNotificationsLoaderListener implements NotificationsLoaderListener {

        private final Context context;
        private final String gcmApplicationId;
        private final NotificationResultListener resultListener;
        private final boolean isTipsaActive;

        public UpdateNotificationsLoaderListener(final Context context, final String gcmApplicationId, final boolean isTipsaActive, final NotificationResultListener resultListener) {
            this.context = context;
            this.gcmApplicationId = gcmApplicationId;
            this.isTipsaActive = isTipsaActive;
            this.resultListener = resultListener;
        }

        @Override
        public void onSuccessfulResponse(PushConfiguration response) {
            PushConfiguration config = updateConfig(response);
            storePushConfiguration(config, context, gcmApplicationId, resultListener);
        }

        /**
         * Copies every server topic and overwrites only the tipsa topic's flag; e.g.
         * newsFlash(subscribed) and tipsa(unsubscribed) with isTipsaActive true both end up
         * subscribed.
         */
        private PushConfiguration updateConfig(PushConfiguration config) {
            List<Topic> topics = new ArrayList<Topic>();
            for (Topic top : config.getTopics()) {
                if (TIPSA_TOPIC_TYPE.equals(top.getType())) {
                    top.setSubscribed(isTipsaActive);
                }
                topics.add(top);
            }
            return new PushConfiguration(topics);
        }

        @Override
        public void onError(Throwable ex) {
            log.error(ex, "Something went wrong while fetching push topic data");
            errorOccurred(ex.getMessage());
        }

        @Override
        public void onError(String errorMessage) {
            log.error("Something went wrong while fetching topic data: %s", errorMessage);
            errorOccurred(errorMessage);
        }

        private void errorOccurred(final String errorMessage) {
            if (resultListener != null) {
                resultListener.errorOccurred(errorMessage);
            }
        }

    }

    /**
     * Receives GCM registration events from GcmMessageObserver; the no-argument Handler
     * constructor binds it to the Looper of the thread that creates it, so that thread must have
     * one.
     */
    private static class GcmRegistrationHandler extends Handler {
        public GcmRegistrationHandler() {
            super();
        }

        public void handleMessage(final Message msg) {
            // The handler detaches on the answer to the registration, registered or error. After an
            // error, deviceIsRegistered never runs and the caller gets no callback.
            if (msg.what == GcmMessageObserver.REGISTERED || msg.what == GcmMessageObserver.ERROR) {
                unregisterImmediatlyAfterResponse();
            }
            switch (msg.what) {
                // Only REGISTERED continues the flow. The other codes are just logged.
                case GcmMessageObserver.REGISTERED:
                    deviceIsRegistered();
                    break;
                case GcmMessageObserver.UNREGISTERED:
                    log.debug("GCM unregistered");
                    break;
                case GcmMessageObserver.MESSAGE:
                    log.debug("onMessage");
                    break;
                case GcmMessageObserver.DELETED_MESSAGES:
                    // Assumes the observer sends the deleted count as an Integer.
                    Integer totalDeleted = (Integer) msg.obj;
                    log.warn("%d messages deleted", totalDeleted);
                    break;
                case GcmMessageObserver.RECOVERABLE_ERROR:
                    String errorId = (String) msg.obj;
                    log.warn("Recoverable error, msg = %s", errorId);
                    break;
                case GcmMessageObserver.ERROR:
                    log.error("GCM registration failed. code = " + msg.obj);
                    break;
            }
        }

        /**
         * No-op by default; the anonymous subclasses in reloadConfiguration and
         * merginInTipsaTopicConfiguration start the topic fetch here.
         */
        protected void deviceIsRegistered() {

        }

        private void unregisterImmediatlyAfterResponse() {
            // Detaching keeps later GCM messages from running this handler's flow again.
            GcmMessageObserver.unregisterListener(this);
        }
    }
}
