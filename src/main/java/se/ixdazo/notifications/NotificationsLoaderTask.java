/*
 * Fetches the notification topic list from a server over HTTP on a background thread and reports
 * it to a listener on the UI thread. doInBackground downloads the JSON text and parses it into a
 * sorted list of Topic objects wrapped in a PushConfiguration. It returns either that
 * configuration, an error message string or the caught exception. onPostExecute then picks the
 * listener callback by the runtime type of that result. Topic holds one topic's id, description,
 * type and a mutable subscribed flag.
 */
package se.ixdazo.notifications;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import se.ixdazo.android.util.Base64;
import se.ixdazo.android.util.Logger;
import se.ixdazo.android.util.StringUtils;

/**
 * Result is typed Object so one return value can carry a PushConfiguration on success, a String
 * message or a Throwable, and onPostExecute branches on which one arrived.
 */
public class NotificationsLoaderTask extends AsyncTask<Void, Void, Object> {

	private final static Logger log = Logger.getLogger(NotificationsLoaderTask.class);
	
	/**
	 * Message server JSON keys.
	 */
	private final static String JSON_KEY_SUBSCRIBED_TOPICS = "subscribedTopics";
	private final static String JSON_KEY_UNSUBSCRIBED_TOPICS = "unsubscribedTopics";
	private final static String JSON_KEY_SUBS_TOPIC_ATTRS = "attributes";
	private final static String JSON_KEY_SUBS_TOPIC_ID = "topicId";
	private final static String JSON_KEY_SUBS_TOPIC_DESC = "topicDesc";
	private final static String JSON_KEY_SUBS_TOPIC_ATTR_NAME = "name";
	private final static String JSON_KEY_SUBS_TOPIC_ATTR_VALUE = "value";
	
	/**
	 * The listener to fire events to.
	 */
	private NotificationsLoaderListener listener;
	
	/**
	 * The url from which the topic data shall be fetched.
	 */
	private String topicUrl;
	
	/**
	 * Callbacks run on the UI thread from onPostExecute; exactly one is called per completed,
	 * non-cancelled task.
	 */
	public static interface NotificationsLoaderListener {
		void onSuccessfulResponse(PushConfiguration topics);
		void onError(Throwable t);
		void onError(String msg);
	}
	
	private static class TopicReadException extends Exception {
		
		private static final long serialVersionUID = 1489256327902254277L;

		public TopicReadException(final String message, final Throwable t) {
			super(message, t);
		}
	
	}
	
	/**
	 * Each element is rebuilt through Topic.clone, so calling setSubscribed on a copy leaves the
	 * original topics untouched; the list itself is also new.
	 */
	public static List<Topic> makeDeepCopy(final List<Topic> topics) {
		final List<Topic> topicsClone = new ArrayList<Topic>(topics.size());
		
		for (final Topic t : topics) {
			topicsClone.add(Topic.clone(t));
		}
		
		return topicsClone;
	}
	
	public NotificationsLoaderTask(final Context ctx, final String topicUrl, 
			final NotificationsLoaderListener listener) {
		this.listener = listener;
		this.topicUrl = topicUrl;
	}
	
	/**
	 * Every exception from reading or parsing is caught and returned as the result rather than
	 * thrown, so failures reach the listener through onError(Throwable).
	 */
	@Override
	protected Object doInBackground(final Void... params) {
		Object response = null;
		String responseText = null;
		try {
			log.debug("Loading topic data from url = %s", this.topicUrl);
			responseText = readPushTopics(this.topicUrl);

			// The literal text "null" is treated like an empty body and turned into an error
			// message instead of being handed to the JSON parser.
			if (StringUtils.isEmpty(responseText) || responseText.equals("null")) {
				// No response
				response = "Failed to fetch topic data from url = " + this.topicUrl;
			} else {
				final JSONObject jsonObj = new JSONObject(responseText);
				response = new PushConfiguration(extractPushTopicData(jsonObj));
			}
		} catch (final Exception e) {
			response = e;
			log.warn("Failed to convert to json. Content read = %s", responseText);
			log.error(e, "Failed to read topic data from url = %s", this.topicUrl);
		}
		
		return response;
	}
	
	/**
	 * Subscribed topics are added before unsubscribed ones, then sorted by description;
	 * Collections.sort is stable, so topics with equal descriptions keep subscribed ahead of
	 * unsubscribed.
	 */
	private static List<Topic> extractPushTopicData(final JSONObject jsonObj) {
		final List<Topic> topics = new ArrayList<Topic>();
		
		final JSONArray subscribed = jsonObj
				.optJSONArray(JSON_KEY_SUBSCRIBED_TOPICS);
		final JSONArray unsubscribed = jsonObj
				.optJSONArray(JSON_KEY_UNSUBSCRIBED_TOPICS);
		
		extractData(topics, subscribed, true);
		extractData(topics, unsubscribed, false);
		
		Collections.sort(topics);
		
		return topics;
	}

	/**
	 * A missing or empty array adds nothing, so a response lacking either key still yields the
	 * topics from the other.
	 */
	private static void extractData(final List<Topic> topicHolders,
			final JSONArray jTopics, final boolean subscribed) {
		if ((jTopics == null) || (jTopics.length() == 0)) {
			return;
		}

		final int n = jTopics.length();
		for (int i = 0; i < n; i++) {
			final JSONObject topic = jTopics.optJSONObject(i);
			// optString returns an empty string for an absent key, so id and description are not
			// null here.
			final String id = topic.optString(JSON_KEY_SUBS_TOPIC_ID);
			final String description = topic.optString(JSON_KEY_SUBS_TOPIC_DESC);
			final JSONArray attrs = topic.optJSONArray(JSON_KEY_SUBS_TOPIC_ATTRS);

			final String type = getTopicType(attrs);
			
			// Topics without a type attribute are dropped from the result after a warning, not
			// reported as an error.
			if (type == null) {
				log.warn("No type attribute for topicId = %s", id);
				continue;
			}
			
			topicHolders.add(new Topic(id, description, type, subscribed));
		}
	}
	
	/**
	 * The first attribute named "type" wins. Its value can be an empty string if it has no value
	 * field. Null is returned only when the attributes are missing or none is named "type".
	 */
	private static String getTopicType(final JSONArray attrs) {
		final int n = attrs == null ? 0 : attrs.length();
		for (int i = 0; i < n; i++) {
			final JSONObject attr = attrs.optJSONObject(i);
			final String attrName = attr.optString(JSON_KEY_SUBS_TOPIC_ATTR_NAME);
			if ("type".equals(attrName)) {
				return attr.optString(JSON_KEY_SUBS_TOPIC_ATTR_VALUE);
			}
		}
		
		return null;
	}
	
	/**
	 * Throws the wrapped TopicReadException for protocol, I/O, state and Base64 failures; anything
	 * else propagates unchanged to doInBackground's catch.
	 */
	private static String readPushTopics(final String url) throws Exception {
		final DefaultHttpClient httpclient = new DefaultHttpClient();
		final HttpGet httpget = new HttpGet(url);

		try {
			final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
					StringUtils.base64decode("d3NjbGllbnQ="),
					StringUtils.base64decode("c3VwZXI0dGhld2lu"));
			
			httpget.setHeader("Accept", "application/json");

			// The credentials are Base64-decoded at run time by StringUtils and sent preemptively
			// as a Basic authentication header.
			httpget.addHeader(BasicScheme.authenticate(credentials, "UTF-8", false));
			
			final HttpResponse response = httpclient.execute(httpget);
			final HttpEntity entity = response.getEntity();
			
			// Only an explicit zero length counts as empty; an unknown length (-1) still reads the
			// stream.
			if (entity.getContentLength() == 0) {
				// No response
				return null;
			}
			
			// The body must be fully read into a string here, before the finally block shuts the
			// connection manager down and closes the stream.
			return StringUtils.inputStreamToString(entity.getContent());
		} catch (final ClientProtocolException cpe) {
			throw new TopicReadException("Failed to read topics", cpe);
		} catch (final IOException ioe) {
			throw new TopicReadException("Failed to read topics", ioe);
		} catch (final IllegalStateException ise) {
			throw new TopicReadException("Failed to read topics", ise);
		} catch (Base64.Base64DecoderException e) {
			throw new TopicReadException("Failed convert base 64 strings", e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	@Override
	protected void onPostExecute(final Object result) {
		// A cancelled task notifies no one. A null result maps to onError with an empty message,
		// and any other result type is ignored.
		if (!this.isCancelled()) {
			if (result == null) {
				this.listener.onError("");
			} else if (result instanceof String) {
				this.listener.onError((String) result);
			} else if (result instanceof Throwable) {
				this.listener.onError((Throwable) result);
			} else if (result instanceof PushConfiguration) {
				this.listener.onSuccessfulResponse((PushConfiguration) result);
			}
		}
	}
	
	/**
	 * Wraps the sorted topic list without copying it, so callers share the list that the parser
	 * produced.
	 */
	public static class PushConfiguration {

		private final List<Topic> topics;
		
		public PushConfiguration(final List<Topic> topics) {
			this.topics = topics;
		}

		public List<Topic> getTopics() {
			return this.topics;
		}
		
		/**
		 * Returns a new list but the same Topic instances, so toggling one changes it in the
		 * configuration too.
		 */
		public List<Topic> getSubscribedTopics() {
			final List<Topic> subscribed = new ArrayList<Topic>();
			
			for (final Topic t : this.getTopics()) {
				if (t.isSubscribed()) {
					subscribed.add(t);
				}
			}
			
			return subscribed;
		}
		
		/**
		 * Two topics print as
		 * "[{a,\"A\",type:t,subscribed:true},{b,\"B\",type:t,subscribed:false}]", with commas only
		 * between elements.
		 */
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append('[');
			
			final Iterator<Topic> itr = this.getTopics().iterator();
			if (itr.hasNext()) {
				sb.append(itr.next());
			}
			
			while (itr.hasNext()) {
				sb.append(',').append(itr.next());
			}
			
			sb.append(']');
			
			return sb.toString();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.topics == null) ? 0 : this.topics.hashCode());
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			PushConfiguration other = (PushConfiguration) obj;
			if (this.topics == null) {
				if (other.topics != null) {
					return false;
				}
			} else if (!this.topics.equals(other.topics)) {
				return false;
			}
			return true;
		}
		
	}
	
	/**
	 * Ordering uses the description, while equality and hashing use only id and the subscribed
	 * flag; type and description play no part in equals.
	 */
	public static class Topic implements Comparable<Topic> {

		private final String id;
		private final String desc;
		private final String type;
		/**
		 * Not final because setSubscribed lets callers toggle subscription after parsing.
		 */
		private boolean subscribed;
		
		public Topic(final String id, final String desc, final String type, 
				final boolean subscribed) {
			this.id = id;
			this.desc = desc;
			this.type = type;
			this.setSubscribed(subscribed);
		}
		
		public static Topic clone(final Topic topic) {
			return new Topic(topic.id, topic.desc, topic.type, topic.subscribed);
		}
		
		public String getId() {
			return this.id;
		}

		public String getDescription() {
			return this.desc;
		}

		public boolean isSubscribed() {
			return this.subscribed;
		}

		public String getType() {
			return this.type;
		}

		public void setSubscribed(final boolean subscribed) {
			this.subscribed = subscribed;
		}

		@Override
		public int compareTo(final Topic another) {
			// Throws if either description is null; descriptions produced by extractData come from
			// optString and are not null.
			return this.getDescription().compareTo(another.getDescription());
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
			// 1231 and 1237 are the values Boolean.hashCode gives for true and false. For id "a"
			// subscribed, 31 + 97 = 128, then 31*128 + 1231 = 5199.
			result = prime * result + (this.subscribed ? 1231 : 1237);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final Topic other = (Topic) obj;
			if (this.id == null) {
				if (other.id != null) {
					return false;
				}
			} else if (!this.id.equals(other.id)) {
				return false;
			}
			// The same id with a different subscribed state is unequal, so a topic toggled after
			// being put in a hash set changes its hash.
			if (this.subscribed != other.subscribed) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append('{');
			sb.append(this.id).append(',');
			sb.append('"').append(this.getDescription()).append("\",");
			sb.append("type:").append(this.type).append(',');
			sb.append("subscribed:").append(this.isSubscribed());
			sb.append('}');
			
			return sb.toString();
		}
		
	}
	
}
