package com.ixdazo.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Class managing access to twitter including saving, authenticating and using a Twitter account
 */
public class Twitter {

	/* States */
	protected boolean verified;

	protected String username;
	protected String password;

	/**
	 * Creates new Twitter by loading previously stored credentials from app preferences
	 */
	public Twitter(Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

		verified = prefs.getBoolean("twitterVerified", false);
		username = prefs.getString("twitterUsername", null);
		password = prefs.getString("twitterPassword", null);
	}

	/**
	 * Creates new Twitter, but does not verify the credentials
	 *
	 * use verify(), or verifyAsynchronously(TwitterVerificationObserver observer) to ensure validity
	 */
	public Twitter(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Saves the verification state and, if set, the credentials to app preferences
	 */
	public void saveTwitter(Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("twitterVerified", verified);

		if (this.username != null && this.password != null) {
			editor.putString("twitterUsername", this.username);
			editor.putString("twitterPassword", this.password);
		}

		editor.commit();
	}

	/**
	 * Check the verification state of last loaded or authenticated account
	 */
	public boolean isVerified() {
		return verified;
	}

	/**
	 * Synchronous
	 * Verify twitter credentials currently in use, stores result, blocks thread !, returns result
	 */
	public boolean verify() {
		verified = (verifyAccount() == TwitterResultCode.TWITTER_VERIFIED);
		return verified;
	}

	/**
	 * Asynchronous
	 * Verifies twitter credentials currently in use, stores result, notifies observer
	 */
	public void verifyAsynchronously(TwitterVerificationObserver observer) {
		TwitterVerificationRequest req = new TwitterVerificationRequest(this, observer);
		req.execute();
	}

	/**
	 * Helper method doing the actual call to twitter
	 */
	protected TwitterResultCode verifyAccount() {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getCredentialsProvider().setCredentials(
				new AuthScope("twitter.com", 443),
				new UsernamePasswordCredentials(username, password));

		HttpGet twitterGet = new HttpGet("https://twitter.com/account/verify_credentials.xml");

		HttpResponse response;
		try {
			response = httpclient.execute(twitterGet);
			int status = response.getStatusLine().getStatusCode();
			response.getEntity().consumeContent();

			if (status == TwitterResultCode.WEBSTATUS_OK) {
				verified = true;
				return TwitterResultCode.TWITTER_VERIFIED;
			}
		} catch (Exception e) {
			e.printStackTrace();
			verified = false;
			return TwitterResultCode.TWITTER_ERROR;
		}

		verified = false;
		return TwitterResultCode.TWITTER_NOTVERIFIED;
	}

	/**
	 * Synchronous
	 * Sends a tweet, blocks thread !, returns whether it succeeded
	 */
	public boolean tweet(String tweet) {
		return (this.sendTweet(tweet) == TwitterResultCode.TWITTER_SUCCESS);
	}

	/**
	 * Asynchronous
	 * Sends a tweet using the credentials in use, calls back on result
	 */
	public void tweetAsynchronously(TwitterSendObserver observer, String tweet) {
		TweetSendRequest req = new TweetSendRequest(this, observer);
		req.execute(tweet);
	}

	/**
	 * Helper method performing the actual sending of tweet using post
	 */
	protected TwitterResultCode sendTweet(String tweet) {
		DefaultHttpClient client = new DefaultHttpClient();
		client.getCredentialsProvider().setCredentials(new AuthScope("twitter.com", 443),
				new UsernamePasswordCredentials(username, password));

		HttpPost post = new HttpPost("https://twitter.com/statuses/update.xml");

		try {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("status", tweet));
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parameters, "UTF-8");
			post.setEntity(formEntity);

			// Disable the "Expect: 100-continue" handshake
			post.getParams().setBooleanParameter("http.protocol.expect-continue", false);

			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			response.getEntity().consumeContent();
			if (status == TwitterResultCode.WEBSTATUS_OK)
				return TwitterResultCode.TWITTER_SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return TwitterResultCode.TWITTER_ERROR;
	}

	/**
	 * Result codes
	 */
	public static enum TwitterResultCode {
		TWITTER_VERIFIED, TWITTER_NOTVERIFIED, TWITTER_SUCCESS, TWITTER_ERROR;

		private static final int WEBSTATUS_OK = 200;
	}

	/* Internal asynchronous helpers */
	protected static class TwitterVerificationRequest extends AsyncTask<Void, Void, TwitterResultCode> {
		protected TwitterVerificationObserver observer;
		protected Twitter credentials;

		public TwitterVerificationRequest(Twitter credentials, TwitterVerificationObserver observer) {
			this.credentials = credentials;
			this.observer = observer;
		}

		@Override
		protected TwitterResultCode doInBackground(Void... params) {
			return credentials.verifyAccount();
		}

		@Override
		public void onPostExecute(TwitterResultCode result) {
			if (observer != null && result != null) {
				if (result != TwitterResultCode.TWITTER_ERROR) {
					observer.verificationDidFinish(credentials, (result == TwitterResultCode.TWITTER_VERIFIED));
				} else {
					observer.verificationDidFail(credentials);
				}
			}
		}
	}

	protected static class TweetSendRequest extends AsyncTask<String, Void, TwitterResultCode> {
		protected TwitterSendObserver observer;
		protected Twitter credentials;

		public TweetSendRequest(Twitter credentials, TwitterSendObserver observer) {
			this.credentials = credentials;
			this.observer = observer;
		}

		@Override
		protected TwitterResultCode doInBackground(String... params) {
			return credentials.sendTweet(params[0]);
		}

		@Override
		public void onPostExecute(TwitterResultCode result) {
			if (observer != null && result != null) {
				if (result != TwitterResultCode.TWITTER_ERROR) {
					observer.tweetDidFinish(credentials, true);
				} else {
					observer.tweetDidFail(credentials);
				}
			}
		}
	}

	/* Internal asynchronous observer interfaces */
	public static interface TwitterVerificationObserver {
		public void verificationDidFinish(Twitter credentials, boolean verified);

		public void verificationDidFail(Twitter credentials);
	}

	public static interface TwitterSendObserver {
		public void tweetDidFinish(Twitter credentials, boolean success);

		public void tweetDidFail(Twitter credentials);
	}

}
