/*
 * Robolectric tests of the sharing screens: the Twitter login through TwitterLoginActivity and
 * TwitterAuthActivity, the tweet compose screen, the account screen and the Facebook share screen.
 * Before each test, the TwitterBase singleton is reset through reflection and the Facebook session
 * is left without a token. The login tests drive the screens by hand. login() opens the login
 * screen from a caller; the test then cancels it, redirects it or resumes it, and waits for the
 * listener's fields, which other threads may set. Where a real request would be made, the tests
 * expect a failure message other than "aborted".
 */
package com.ixdazo.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.apegroup.facebook.FBSession;
import com.ixdazo.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import se.ixdazo.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	/**
	 * The callback given to TwitterBase.init; the verifier test expects the authorization web view
	 * to take over only URLs that start with it.
	 */
	private static final String CALLBACK = "ixdazo://oauth_callback";

	private final Application app = RuntimeEnvironment.getApplication();

	/** What a login reported. */
	private static class Login implements TwitterBase.LoginListener {
		/**
		 * Volatile because the login may report from a background thread while waitUntil polls
		 * these fields on the test thread.
		 */
		volatile boolean succeeded;
		volatile Throwable failure;

		@Override
		public void onSuccess() {
			succeeded = true;
		}

		@Override
		public void onFailure(Throwable error) {
			failure = error;
		}
	}

	@Before
	public void newTwitterBaseAndFacebookSession() throws Exception {
		// Clearing the private static sInstance makes the next getInstance build a new object, so
		// no token or provider carries over from an earlier test.
		Field instance = TwitterBase.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		TwitterBase.init("consumerKey", "consumerSecret", CALLBACK);
		// Leaves the Facebook session signed out; the first case of the share test depends on
		// this.
		FBSession.getInstance(app).setAccessToken(null);
	}

	/** Starts a login from a caller's screen and returns the login screen it opened, created. */
	private ActivityController<TwitterLoginActivity> login(Login listener) {
		// setup() takes the caller through create, start and resume, so it can start other
		// activities.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		TwitterBase.getInstance(app).login(caller, listener);
		// Takes the intent that login is expected to start off the caller's queue, rather than
		// opening the screen directly.
		Intent loginScreen = shadowOf(caller).getNextStartedActivity();
		assertEquals(TwitterLoginActivity.class.getName(), loginScreen.getComponent().getClassName());
		// Only created here, so each test chooses when start and resume run and can cancel the
		// screen or send it a new intent first.
		return Robolectric.buildActivity(TwitterLoginActivity.class, loginScreen).create();
	}

	@Test
	public void loginFailsForWantOfTheTwitterHost() throws Exception {
		final Login listener = new Login();
		ActivityController<TwitterLoginActivity> screen = login(listener).start().resume();
		// waitUntil idles the main looper while it polls, so callbacks posted there can run.
		TestSupport.waitUntil(() -> listener.failure != null);
		// A message other than "aborted" separates a failed request from a cancel by the user.
		assertNotEquals("aborted", listener.failure.getMessage());
		assertFalse(listener.succeeded);
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void cancellingTheLoginOrGoingBackFromTheAuthorizationReportsAborted() {
		Login cancelled = new Login();
		ActivityController<TwitterLoginActivity> screen = login(cancelled);
		// The login screen's progress dialog is taken to be the latest dialog; cancelling it
		// should report "aborted" once the looper has run.
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		screen.start().resume();
		assertEquals("aborted", cancelled.failure.getMessage());
		assertTrue(screen.get().isFinishing());

		Login back = new Login();
		ActivityController<TwitterLoginActivity> loginScreen = login(back);
		// Back on the authorization screen is expected to finish it; the login screen that is
		// still waiting then reports "aborted" when it resumes.
		TwitterAuthActivity authorization = Robolectric.buildActivity(TwitterAuthActivity.class,
				new Intent().putExtra("url", "https://api.twitter.com/oauth/authorize")).setup().get();
		authorization.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(authorization.isFinishing());
		loginScreen.start().resume();
		assertEquals("aborted", back.failure.getMessage());
	}

	@Test
	public void theCallbackRedirectHandsTheVerifierOnToTheTokenRequest() throws Exception {
		Login withoutVerifier = new Login();
		TwitterAuthActivity authorization = Robolectric.buildActivity(TwitterAuthActivity.class,
				new Intent().putExtra("url", "https://api.twitter.com/oauth/authorize")).setup().get();
		WebView web = (WebView) authorization.findViewById(R.id.TwitterAuthWeb);
		ActivityController<TwitterLoginActivity> screen = login(withoutVerifier);
		// An ordinary URL is left to the web view (false); a URL that starts with CALLBACK is
		// taken over (true), and without an oauth_verifier the login counts as aborted.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://twitter.com/other"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, CALLBACK + "?denied=1"));
		assertTrue(authorization.isFinishing());
		screen.start().resume();
		assertEquals("aborted", withoutVerifier.failure.getMessage());

		final Login withVerifier = new Login();
		ActivityController<TwitterLoginActivity> redirected = login(withVerifier);
		// The callback reaches the login screen as a VIEW intent that carries a verifier, so the
		// token request starts; without a reachable host it should fail with a message other than
		// "aborted".
		redirected.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK + "?oauth_token=t&oauth_verifier=v")));
		redirected.start().resume();
		TestSupport.waitUntil(() -> withVerifier.failure != null);
		assertNotEquals("aborted", withVerifier.failure.getMessage());
	}

	@Test
	public void aStoredTokenPairOrOneALoginGotMeansSignedIn() throws Exception {
		// The first instance after the reset, with no stored pair, reports not authed.
		assertFalse(TwitterBase.getInstance(app).isAuthed());
		// Resets again, so that the pair written next is read by a newly built instance.
		newTwitterBaseAndFacebookSession();
		// Mode 0 is MODE_PRIVATE; token and tokenSecret in this file form the stored pair the test
		// expects to be read.
		app.getSharedPreferences("com.ixdazo.social.Twitter", 0).edit().putString("token", "t").putString("tokenSecret", "s").commit();
		assertTrue(TwitterBase.getInstance(app).isAuthed());
		assertEquals("t", TwitterBase.getInstance(app).getToken());

		app.getSharedPreferences("com.ixdazo.social.Twitter", 0).edit().clear().commit();
		// With the stored pair cleared and the instance rebuilt, the second half depends only on
		// the token request.
		newTwitterBaseAndFacebookSession();
		// Stands in for Twitter's token endpoint, which answers the verifier with an access token pair.
		Field provider = TwitterBase.class.getDeclaredField("mProvider");
		provider.setAccessible(true);
		provider.set(TwitterBase.getInstance(app), new CommonsHttpOAuthProvider("", "", "") {
			@Override
			public synchronized void retrieveAccessToken(OAuthConsumer consumer, String verifier, String... params) {
				// Setting a token pair on the consumer is how retrieveAccessToken hands back its
				// result; the test expects onSuccess and isAuthed to follow.
				consumer.setTokenWithSecret("access", "secret");
			}
		});
		final Login login = new Login();
		ActivityController<TwitterLoginActivity> redirected = login(login);
		redirected.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK + "?oauth_token=t&oauth_verifier=v")));
		redirected.start().resume();
		TestSupport.waitUntil(() -> login.succeeded);
		assertTrue(TwitterBase.getInstance(app).isAuthed());
	}

	private TwitterUpdateActivity compose(String message, Bundle extras) {
		// Passes the layout and view ids that the compose screen looks up, plus the starting text;
		// each test adds its own extras: coordinates, bitly keys or the toast switch.
		Intent intent = TwitterUpdateActivity.getActivityIntent(app, R.layout.twitter_update_dialog, R.id.charsLeft, R.id.message, R.id.send,
				R.id.TweetThrough, message);
		intent.putExtras(extras);
		return Robolectric.buildActivity(TwitterUpdateActivity.class, intent).setup().get();
	}

	private static String repeat(int count) {
		// new char[count] holds only '\0', and each one becomes 'a', so count 3 gives "aaa".
		return new String(new char[count]).replace('\0', 'a');
	}

	@Test
	public void theComposeScreenCountsCharactersAndAllowsOneTo140() {
		Bundle coordinates = new Bundle();
		coordinates.putDouble(TwitterUpdateActivity.LAT, 59.33);
		coordinates.putDouble(TwitterUpdateActivity.LONG, 18.06);
		TwitterUpdateActivity activity = compose("Hej", coordinates);
		TextView charsLeft = (TextView) activity.findViewById(R.id.charsLeft);
		EditText message = (EditText) activity.findViewById(R.id.message);
		// The limit 140 minus the 3 letters of "Hej" gives 137.
		assertEquals("137 tecken kvar", charsLeft.getText().toString());
		assertTrue(activity.findViewById(R.id.send).isEnabled());
		assertEquals("via " + activity.getString(R.string.app_resource), ((TextView) activity.findViewById(R.id.TweetThrough)).getText().toString());

		// At exactly 140 characters none are left and sending is still allowed.
		message.setText(repeat(140));
		assertEquals("0 tecken kvar", charsLeft.getText().toString());
		assertTrue(activity.findViewById(R.id.send).isEnabled());
		// 150 is 10 over the limit, so the counter reports the excess and send is disabled.
		message.setText(repeat(150));
		assertEquals("10 tecken för mycket", charsLeft.getText().toString());
		assertFalse(activity.findViewById(R.id.send).isEnabled());
		// An empty message disables send too, so the range allowed is 1 to 140.
		message.setText("");
		assertFalse(activity.findViewById(R.id.send).isEnabled());
	}

	@Test
	public void aUrlThatBitlyCannotShortenStaysAsItIs() throws Exception {
		Bundle bitly = new Bundle();
		bitly.putString(TwitterUpdateActivity.BITLY_LOGIN, "login");
		bitly.putString(TwitterUpdateActivity.BITLY_API_KEY, "key");
		final TwitterUpdateActivity activity = compose("Se http://tv.newsportal.example/clip/1 nu", bitly);
		final EditText message = (EditText) activity.findViewById(R.id.message);
		// The field is expected to be disabled while shortening runs, so being enabled again marks
		// its end; the failed request leaves the text as it was.
		TestSupport.waitUntil(() -> message.isEnabled());
		assertEquals("Se http://tv.newsportal.example/clip/1 nu", message.getText().toString());
		assertTrue(activity.findViewById(R.id.send).isEnabled());
	}

	@Test
	public void aTweetThatCannotBePostedShowsTheFailureToast() throws Exception {
		Bundle toasts = new Bundle();
		toasts.putString(TwitterUpdateActivity.TWEET_FAILURE_TOAST, "on");
		TwitterUpdateActivity activity = compose("Hej", toasts);
		// Posting cannot succeed here; the screen is expected to show the failure toast and stay
		// open.
		activity.findViewById(R.id.send).performClick();
		TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Tweet misslyckades (Har du redan delat denna artikel?)", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void theAccountScreenFillsInVerifiedCredentialsAndReportsAFailedVerification() throws Exception {
		// twitterVerified set to true makes the account screen fill in the stored name and
		// password.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("twitterVerified", true)
				.putString("twitterUsername", "ixdazo").putString("twitterPassword", "secret").commit();
		TwitterActivity activity = Robolectric.buildActivity(TwitterActivity.class).setup().get();
		EditText username = (EditText) activity.findViewById(R.id.TwitterUsername);
		EditText password = (EditText) activity.findViewById(R.id.TwitterPassword);
		assertEquals("ixdazo", username.getText().toString());
		assertEquals("secret", password.getText().toString());

		// The Done action on the password field is expected to start verification as an AsyncTask;
		// finishAsyncTasks waits for it and for the toast it posts.
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		TestSupport.finishAsyncTasks();
		assertEquals("Verifiering misslyckades", ShadowToast.getTextOfLatestToast());
	}

	private ShareFacebookActivity share() {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("message", "Se klippet");
		// An empty name makes the screen show placeholder texts for the title and the description.
		fields.put("name", "");
		return Robolectric.buildActivity(ShareFacebookActivity.class,
				new Intent().putExtra(ShareFacebookActivity.EXTRA_DATA, ShareFacebookActivity.mapToBundle(fields))).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aFacebookSharePublishesForASignedInSessionOnly() throws Exception {
		final ShareFacebookActivity unsigned = share();
		assertEquals("Se klippet", text(unsigned, R.id.status));
		assertEquals("Titel kommer hämtas automatiskt vid publicering.", text(unsigned, R.id.name));
		assertEquals("Beskrivning och bild hämtas automatiskt vid publicering.", text(unsigned, R.id.description));
		unsigned.findViewById(R.id.publish).performClick();
		TestSupport.waitUntil(() -> unsigned.isFinishing());
		// Without a token, publishing is expected to end with RESULT_ABORTED rather than
		// RESULT_CANCELED.
		assertEquals(ShareFacebookActivity.RESULT_ABORTED, shadowOf(unsigned).getResultCode());

		FBSession.getInstance(app).setAccessToken("token");
		final ShareFacebookActivity signedIn = share();
		((EditText) signedIn.findViewById(R.id.status)).setText("Se klippet nu");
		signedIn.findViewById(R.id.publish).performClick();
		TestSupport.waitUntil(() -> signedIn.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signedIn).getResultCode());
		Field data = ShareFacebookActivity.class.getDeclaredField("mData");
		data.setAccessible(true);
		assertEquals("Se klippet nu", ((Map<?, ?>) data.get(signedIn)).get("message"));

		ShareFacebookActivity cancelled = share();
		// Cancel finishes at once with RESULT_CANCELED, so no wait is needed.
		cancelled.findViewById(R.id.cancel).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}
}
