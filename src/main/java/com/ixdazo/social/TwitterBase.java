/*
 * Wraps a Twitter OAuth session for the app as a process-wide singleton: init stores the consumer
 * credentials, and getInstance builds the one instance, which reloads any saved token pair from
 * private preferences. Login is a state machine driven from outside. login opens
 * TwitterLoginActivity, whose resumes call continueLogin, which fetches a request token on a
 * worker thread and opens TwitterAuthActivity on the authorize URL. After callback stores the
 * verifier, the next step exchanges it for an access token and saves it. verifyCredentials and
 * postUpdate sign blocking HTTP calls with the held token and report through ResponseListener on
 * the calling thread.
 */
package com.ixdazo.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterBase {
	/**
	 * The token and secret are stored under these keys in a private preferences file; the
	 * constructor reads them and writePersistent writes them.
	 */
	private static final String	PREFS_NAME			= "com.ixdazo.social.Twitter";
	private static final String	PREFS_TOKEN			= "token";
	private static final String	PREFS_TOKEN_SECRET	= "tokenSecret";

	/**
	 * Created lazily by getInstance; later calls return it whatever Context they pass, so
	 * preferences come from the first caller's Context.
	 */
	private static TwitterBase	sInstance;
	private static boolean		sInitialized		= false;

	/**
	 * Set by init; they take effect only when the singleton is first built, so calling init again
	 * later does not change an existing instance's consumer or callback.
	 */
	private static String		sConsumerKey;
	private static String		sConsumerSecret;
	private static String		sCallbackUrl;

	private static final String	REQUEST_URL			= "https://api.twitter.com/oauth/request_token";
	private static final String	ACCESS_URL			= "https://api.twitter.com/oauth/access_token";
	private static final String	AUTH_URL			= "https://api.twitter.com/oauth/authorize";

	/**
	 * Negative states mark a finished failed attempt, and positive ones a login in progress or
	 * done; login only starts from NONE or a negative state. continueLogin handles
	 * LOGIN_STATE_GET_ACCESS_TOKEN the same as START.
	 */
	private static final int	LOGIN_STATE_ERROR			= -1;
	private static final int	LOGIN_STATE_ABORTED			= -2;
	private static final int	LOGIN_STATE_NONE			= 0;
	private static final int	LOGIN_STATE_START			= 1;
	private static final int	LOGIN_STATE_GET_ACCESS_TOKEN= 2;
	private static final int	LOGIN_STATE_AUTH			= 3;
	private static final int	LOGIN_STATE_VERIFY			= 4;
	private static final int	LOGIN_STATE_DONE			= 5;
	
	private CommonsHttpOAuthConsumer	mConsumer;
	private CommonsHttpOAuthProvider	mProvider;
	private String						mCallbackUrl;
	/**
	 * Verifier taken from the callback URI; it is null when the callback carried no
	 * oauth_verifier, which continueLogin treats as an abort.
	 */
	private String						mVerifier;
	private String						mAuthUrl;
	private int							mLoginState			= LOGIN_STATE_NONE;
	private boolean						mHasAccessToken		= false;
	private SharedPreferences			mPreferances;

	/**
	 * Replaced on each accepted login call and told once the flow ends; token errors and success
	 * are reported from a worker thread.
	 */
	private LoginListener				mLoginListener;

	/**
	 * Restores any saved token pair. mHasAccessToken is true only when both the token and the
	 * secret were stored, here or by a login that got its access token.
	 */
	private TwitterBase(Context context, String consumerKey, String consumerSecret, String callback) {
		mPreferances = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mConsumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
		mProvider = new CommonsHttpOAuthProvider(REQUEST_URL, ACCESS_URL, AUTH_URL);
		mCallbackUrl = callback;
		mConsumer.setTokenWithSecret(mPreferances.getString(PREFS_TOKEN, null), mPreferances.getString(PREFS_TOKEN_SECRET, null));
		mHasAccessToken = (mConsumer.getToken() != null && mConsumer.getTokenSecret() != null);
	}
	
	/**
	 * Must run before the first getInstance, or getInstance throws IllegalStateException.
	 */
	public static void init(String consumerKey, String consumerSecret, String callback) {
		sConsumerKey = consumerKey;
		sConsumerSecret = consumerSecret;
		sCallbackUrl = callback;
		sInitialized = true;
	}

	public static TwitterBase getInstance(Context context) {
		if (sInstance == null) {
			if (!sInitialized) {
				throw new IllegalStateException();
			}
			sInstance = new TwitterBase(context, sConsumerKey, sConsumerSecret, sCallbackUrl);
		}
		return sInstance;
	}
	
	/**
	 * Ignored while a login runs, and also after one has finished with DONE, because state 5 is
	 * greater than 0; after ERROR (-1) or ABORTED (-2) a new attempt may start. The real work
	 * begins when TwitterLoginActivity resumes and calls continueLogin.
	 */
	public void login(Context context, LoginListener listener) {
		if (mLoginState > LOGIN_STATE_NONE) {
			return;
		}

		mLoginListener = listener;
		
		mLoginState = LOGIN_STATE_START;
		Intent loginIntent = new Intent(context, TwitterLoginActivity.class);
		context.startActivity(loginIntent);
	}

	/**
	 * Advances one step per call, keyed on mLoginState, and is called from
	 * TwitterLoginActivity.onResume and again from the request-token thread. Example: START
	 * fetches the request token, sets AUTH and re-enters to open the authorize page; callback then
	 * sets VERIFY, and the next resume exchanges the verifier. NONE, ERROR and DONE do nothing.
	 */
	void continueLogin(final Activity activity) {
		switch (mLoginState) {
		// Reached on the first continueLogin call after abortLogin; it closes the activity and
		// reports an "aborted" failure.
		case LOGIN_STATE_ABORTED:
			activity.finish();
			mLoginState = LOGIN_STATE_ABORTED;
			if (mLoginListener != null) {
				mLoginListener.onFailure(new Throwable("aborted"));
			}
			break;
		case LOGIN_STATE_START:
		case LOGIN_STATE_GET_ACCESS_TOKEN:
			// The network call runs off the UI thread; on success the recursive call also runs on
			// this worker thread, so the AUTH branch starts the activity from here.
			new Thread() {
				@Override
				public void run() {
					try {
						mAuthUrl = mProvider.retrieveRequestToken(mConsumer, mCallbackUrl, new String[] {});
						mLoginState = LOGIN_STATE_AUTH;
						continueLogin(activity);
					} catch (Throwable t) {
						activity.finish();
						mLoginState = LOGIN_STATE_ERROR;
						mLoginListener.onFailure(t);
					}
				}
			}.start();
			break;
		case LOGIN_STATE_AUTH:
			Intent intent = new Intent(activity, TwitterAuthActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// TwitterAuthActivity receives the authorize URL under the "url" extra.
			intent.putExtra("url", mAuthUrl);
			activity.startActivity(intent);
			break;
		case LOGIN_STATE_VERIFY:
			// A callback without a verifier ends the flow as aborted, with no token exchange.
			if (mVerifier == null) {
				activity.finish();
				mLoginState = LOGIN_STATE_ABORTED;
				mLoginListener.onFailure(new Throwable("aborted"));
				break;
			}
			new Thread() {
				@Override
				public void run() {
					try {
						// Exchanges the request token held by mConsumer for the access token using
						// the verifier. The pair is saved before mHasAccessToken is set, and the
						// listener runs on this worker thread.
						mProvider.retrieveAccessToken(mConsumer, mVerifier, new String[] {});
						writePersistent();
						mHasAccessToken = true;
						activity.finish();
						mLoginState = LOGIN_STATE_DONE;
						mLoginListener.onSuccess();
					} catch (Throwable t) {
						activity.finish();
						mLoginState = LOGIN_STATE_ERROR;
						mLoginListener.onFailure(t);
					}
				}
			}.start();
			break;
		default:
		}
	}

	/**
	 * Only records the verifier and moves to VERIFY; the exchange waits for the next continueLogin
	 * call.
	 */
	void callback(Uri data) {
		mVerifier = data.getQueryParameter(oauth.signpost.OAuth.OAUTH_VERIFIER);
		mLoginState = LOGIN_STATE_VERIFY;
	}

	/**
	 * Only marks the state; the flow stops when continueLogin next runs.
	 */
	public void abortLogin() {
		mLoginState = LOGIN_STATE_ABORTED;
	}

	/**
	 * True after a saved pair was loaded or an access token was obtained; nothing in this class
	 * clears it.
	 */
	public boolean isAuthed() {
		return mHasAccessToken;
	}

	public String getToken() {
		return mConsumer.getToken();
	}

	public String getTokenSecret() {
		return mConsumer.getTokenSecret();
	}

	/**
	 * commit writes before returning, and synchronized keeps two writes from interleaving.
	 */
	private synchronized void writePersistent() {
		String token = mConsumer.getToken();
		String tokenSecret = mConsumer.getTokenSecret();

		SharedPreferences.Editor edit = mPreferances.edit();
		edit.putString(PREFS_TOKEN, token);
		edit.putString(PREFS_TOKEN_SECRET, tokenSecret);
		edit.commit();
	}

	/**
	 * Blocks on the network. statusCode stays 0 when signing or the request fails before a
	 * response, and result stays null when there is no body or it is not JSON. Any status other
	 * than 200 goes to onFailure with an empty-message Throwable.
	 */
	public void verifyCredentials(ResponseListener listener) {
		HttpGet get = new HttpGet("https://twitter.com/account/verify_credentials.json");
		int statusCode = 0;
		JSONObject result = null;
		try {
			mConsumer.sign(get);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(get);
			statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream in = entity.getContent();
				try {
					result = getJsonObject(in);
				} finally {
					in.close();
				}
				entity.consumeContent();
			}
			if (statusCode == 200) {
				listener.onSuccess(statusCode, result);
			} else {
				listener.onFailure(statusCode, result, new Throwable(""));
			}

		} catch (Throwable t) {
			listener.onFailure(statusCode, result, t);
		}
	}

	/**
	 * Same flow as verifyCredentials, but POSTs the given pairs UTF-8 form-encoded to the status
	 * update endpoint; callers supply "status" and, if they have them, location pairs.
	 */
	public void postUpdate(List<NameValuePair> data, ResponseListener listener) {
		HttpPost post = new HttpPost("https://api.twitter.com/1/statuses/update.json");
		int statusCode = 0;
		JSONObject result = null;
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(data, HTTP.UTF_8);
			post.setEntity(entity);
			// Turns off the Expect: 100-continue handshake, so the body is sent right after the
			// headers.
			post.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			// Signing after the entity is set lets the OAuth signature cover the form parameters.
			mConsumer.sign(post);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(post);
			statusCode = response.getStatusLine().getStatusCode();
			HttpEntity rEntity = response.getEntity();
			if (rEntity != null) {
				InputStream in = rEntity.getContent();
				try {
					result = getJsonObject(in);
				} finally {
					in.close();
				}
				rEntity.consumeContent();
			}
			if (statusCode == 200) {
				listener.onSuccess(statusCode, result);
			} else {
				listener.onFailure(statusCode, result, new Throwable(""));
			}

		} catch (Throwable t) {
			listener.onFailure(statusCode, result, t);
		}
	}
	
	/**
	 * Reads the whole stream in 1024-char chunks with the platform default charset, then parses
	 * it; returns null instead of throwing when the text is not a JSON object.
	 */
	private static JSONObject getJsonObject(InputStream in) throws IOException {
		Reader r = new InputStreamReader(new BufferedInputStream(in));

		char[] buf = new char[1024];
		StringBuilder buffer = new StringBuilder();
		int l;
		// read returns -1 at end of stream; a zero result also ends the loop.
		while ((l = r.read(buf)) > 0) {
			buffer.append(buf, 0, l);
		}

		JSONObject jo = null;
		try {
			jo = new JSONObject(buffer.toString());
		} catch (JSONException e) {
		}
		return jo;
	}
	
	/**
	 * Both callbacks run on the thread that called verifyCredentials or postUpdate.
	 */
	public interface ResponseListener {
		public void onSuccess(int statusCode, JSONObject result);
		public void onFailure(int statusCode, JSONObject result, Throwable error);
	}
	
	/**
	 * Called from the worker threads in continueLogin, except in the aborted cases, which run on
	 * the thread that called continueLogin.
	 */
	public interface LoginListener {
		public void onSuccess();
		public void onFailure(Throwable error);
	}
}
