/*
 * Subscribes a GCM-registered device to a list of topics by calling a message-server URL over HTTP
 * GET. The two shorter entry points read the registration id from GCMRegistrar and throw
 * NotRegisteredException when none is stored. Otherwise they pass it to the five-argument form,
 * which returns at once and runs performTopicRegistration on a new thread. That method builds the
 * URL from a string resource chosen by the stored app type, with one topic parameter per topic,
 * and makeRequest sends it with basic authentication and up to three tries. The optional listener
 * hears the outcome on that worker thread, not on the caller's thread.
 */
package se.ixdazo.notifications;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;

import se.ixdazo.android.util.AppType;
import se.ixdazo.android.util.Base64;
import se.ixdazo.android.util.Installation;
import se.ixdazo.android.util.Logger;
import se.ixdazo.android.util.StringUtils;
import se.ixdazo.notifications.NotificationsLoaderTask.PushConfiguration;
import se.ixdazo.notifications.NotificationsLoaderTask.Topic;

public class NotificationRegistrar {

    /**
     * Callbacks for callers; savedOk and errorOccurred are called from the worker thread in
     * performTopicRegistration, while pushConfiguration is invoked by NotificationUtils when a
     * topic list has been fetched.
     */
    public interface NotificationResultListener {
        public void savedOk();
        public void errorOccurred(final String errorMessage);
        public void pushConfiguration(final PushConfiguration pushConfig);
    }

    private static final int STATUS_CODE_OK = 200;
    private static final int MAX_REGISTER_ATTEMPS = 3;
    /**
     * Base wait between failed tries, doubled per attempt by throttleExecution.
     */
    private static final int THROTTLE_DELAY_MILLIS = 3000;
    private static final Logger log = Logger.getLogger(NotificationRegistrar.class);

    public static void registerNotifications(final Context context,
                                             final String appKey,
                                             final List<Topic> topics) throws NotRegisteredException {
        // With a null listener the outcome is only logged.
        registerNotifications(context, appKey, topics, null);
    }

    public static void registerNotifications(final Context context,
                                             final String appKey,
                                             final List<Topic> topics,
                                             final NotificationResultListener listener) throws NotRegisteredException {
        String regId = GCMRegistrar.getRegistrationId(context);
        // A null or empty id throws before any thread is started, so no request is made.
        if (StringUtils.isEmpty(regId)) {
            throw new NotRegisteredException();
        }
        registerNotifications(context, regId, appKey, topics, listener);
    }

    public static void registerNotifications(final Context context,
                                             final String registrationId,
                                             final String appKey,
                                             final List<Topic> topics,
                                             final NotificationResultListener listener) {
        log.debug("register notification: registrationId = %s, applicationId = %s, topics = %s", registrationId, appKey, topics);
        // The network call runs off the caller's thread; this method returns before the request is
        // sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                performTopicRegistration(context, registrationId, appKey, topics, listener);
            }
        }).start();
    }

    private static void performTopicRegistration(final Context context,
                                                 final String registrationId,
                                                 final String applicationId,
                                                 final List<Topic> topics,
                                                 final NotificationResultListener listener) {
        final String topicParameter = context.getString(R.string.base_url_message_server_topic_param);
        AppType appType = NotificationUtils.getAppType(context);
        int serverUrl = getServerUrl(appType);
        // The resource is a format string filled with the registration id, the application id and
        // this installation's id; each topic then appends the topic parameter followed by its id,
        // so topics with ids 5 and 7 give url + param + "5" + param + "7".
        String url = context.getString(serverUrl, registrationId, applicationId, new Installation().getId(context));
        // An empty list still sends the request with no topic parameters.
        log.debug("topics length = %d", topics.size());
        StringBuilder subscribeUrl = new StringBuilder(url);
        for (Topic topic : topics) {
            log.debug("topic = %s", topic);
            subscribeUrl.append(topicParameter).append(topic.getId());
        }
        log.debug("Subscription url = %s", subscribeUrl);
        boolean ok = makeRequest(subscribeUrl.toString());
        log.info("Notifications registration was %s", ok ? "succesful" : "not successfull");
        if (listener != null) {
            if (ok) listener.savedOk();
            else listener.errorOccurred("Failed to store push notification configuration");
        }
    }

    private static int getServerUrl(AppType appType) {
        // Every app type other than PROD selects the stage URL.
        return (appType == AppType.PROD) ? R.string.base_url_message_server_register : R.string.base_url_message_server_register_stage;
    }

    /**
     * Returns true only when an attempt gets status 200; when getCredentials yields null no
     * request is made and the result is false.
     */
    private static boolean makeRequest(final String url) {
        UsernamePasswordCredentials credentials = getCredentials();
        boolean registered = false;
        if (credentials != null) {
            int register_attempt = 0;
            int statusCode = 0;
            // The post-increment makes register_attempt take the values 1, 2 and 3 inside the
            // loop.
            while (register_attempt++ < MAX_REGISTER_ATTEMPS) {
                try {
                    // Each try reports the previous status code and its own number: the first
                    // sends scode=0&attempt=1, and if it got 500 the second sends
                    // scode=500&attempt=2. After an exception statusCode keeps its last value.
                    final String fetch_url = url + "&scode=" + statusCode + "&attempt=" + register_attempt;
                    DefaultHttpClient client = new DefaultHttpClient();
                    log.debug("Fetching attempt = %d, url = %s", register_attempt, fetch_url);
                    HttpGet get = new HttpGet(fetch_url);
                    get.setHeader("Accept", "application/json");
                    // Adds a preemptive Authorization header built from the credentials; false
                    // means it is not a proxy header.
                    get.addHeader(BasicScheme.authenticate(credentials, "UTF-8", false));
                    HttpResponse response = client.execute(get);
                    statusCode = response.getStatusLine().getStatusCode();
                    client.getConnectionManager().shutdown();
                    log.debug("returned status code = %s", statusCode);
                    if (statusCode == STATUS_CODE_OK) {
                        registered = true;
                        break;
                    } else {
                        // No wait follows the last failed attempt; tries that end in an exception
                        // also skip the wait, so the next one starts at once.
                        if (register_attempt < MAX_REGISTER_ATTEMPS) {
                            throttleExecution(register_attempt);
                        }
                    }
                } catch (ClientProtocolException e) {
                    log.error(e, "Failed to execute request");
                } catch (IOException e) {
                    log.error(e, "Failed to execute request");
                } catch (IllegalStateException e) {
                    log.error(e, "Failed to execute request");
                }
            }
            if (!registered) {
                log.error("Failed to call url = %s", url);
            }
        }
        return registered;
    }

    /**
     * Credentials come from base64-decoded strings; a decode failure yields null, which makes
     * makeRequest return false.
     */
    private static UsernamePasswordCredentials getCredentials() {
        UsernamePasswordCredentials credentials;
        try {
            credentials = new UsernamePasswordCredentials(StringUtils.base64decode("d3NjbGllbnQ="), StringUtils.base64decode("c3JsZHX6uRske0lv"));
        } catch (Base64.Base64DecoderException e) {
            log.error(e, "Failed to parse base64 string: %s", e.getMessage());
            credentials = null;
        }
        return credentials;
    }

    private static void throttleExecution(final int register_attempt) {
        try {
            // Wait is 2^(attempt-1) × 3000 ms: 3000 ms after attempt 1 and 6000 ms after attempt
            // 2, the only attempts that reach here.
            int throttle_time = (int) Math.pow(2, register_attempt - 1) * THROTTLE_DELAY_MILLIS;
            log.debug("throttle time = %d millis", throttle_time);
            Thread.sleep(throttle_time);
        } catch (InterruptedException e) {
            // An interrupted wait is only logged, and the next attempt starts early.
            log.warn("Sleep interrupted");
        }
    }

}
