/*
 * Collects a Twitter username and password and checks them against Twitter through the Twitter
 * class, showing a progress dialog while the check runs. Any editor action on the password field
 * starts a verification, and the verification callbacks dismiss the dialog. On success the
 * credentials are saved to the default preferences. If the activity was started with a tweet
 * extra, that tweet is then sent asynchronously and the activity closes, with the send result
 * reported as a toast.
 */
package com.ixdazo.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdazo.R;

public class TwitterActivity extends Activity implements Twitter.TwitterVerificationObserver, Twitter.TwitterSendObserver, TextView.OnEditorActionListener{
	
	/* Tags */
	protected static final String TAG = "TwitterActivity";
	
	/* States */
	protected EditText username;
	protected EditText password;
	
	/* Stored */
	private SharedPreferences prefs;
	
	private ProgressDialog progress;
	
	public static final String INTENT_EXTRA_TWEET = "tweet"; // tweet extra key
	// If we came here by intent with a tweet in extras
	private String tweet = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.twitter);
		
		// Only save tweet if sent by intent.
		if (getIntent().getExtras() != null) {
			tweet = getIntent().getExtras().getString(INTENT_EXTRA_TWEET);
		}
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		username = (EditText) findViewById(R.id.TwitterUsername);
		password = (EditText) findViewById(R.id.TwitterPassword);
		
		password.setOnEditorActionListener(this);
		
		// Fields are prefilled only after an earlier successful check; these keys are the ones
		// Twitter.saveTwitter writes.
		if (prefs.getBoolean("twitterVerified", false)) {
			username.setText(prefs.getString("twitterUsername", ""));
			password.setText(prefs.getString("twitterPassword", ""));
		}
		
		progress = new ProgressDialog(this);
		progress.setTitle("Ansluter");
		progress.setMessage("Verifierar ditt twitter-konto");
	}

	public void tweetDidFail(Twitter twitter) {
		Log.v(TAG, "Tweet failed");
		Toast.makeText(this, "Ett fel uppstod", Toast.LENGTH_SHORT).show();
		
	}

	public void tweetDidFinish(Twitter twitter, boolean success) {
		if (success) {
			Log.v(TAG, "Tweet successful");
			// The application context lets the toast show after finish() has already closed the
			// activity.
			Toast.makeText(getApplicationContext(), "Skickat", Toast.LENGTH_SHORT).show();
		} else {
			Log.v(TAG, "Tweet reported fail but finished");
			Toast.makeText(getApplicationContext(), "Ett fel uppstod", Toast.LENGTH_SHORT).show();
		}
	}

	public void verificationDidFail(Twitter twitter) {
		progress.dismiss();
		
		Log.v(TAG, "Failed to verify account");
		Toast.makeText(getApplicationContext(), "Verifiering misslyckades", Toast.LENGTH_SHORT)
			.show();
	}

	public void verificationDidFinish(Twitter twitter, boolean verified) {
		progress.dismiss();
		
		if (verified) {
			Log.v(TAG, "Verified twitter account");
			Toast.makeText(getApplicationContext(), "Konto verifierat", Toast.LENGTH_SHORT).show();
			
			// Save account
			twitter.saveTwitter(this);			
				
			//If an intent with a tweet was sent with this activity
			//Send when account has been verified
			if (tweet != null) {
				// The send outlives this screen: finish() runs at once, and the send callbacks
				// arrive later on this activity.
				twitter.tweetAsynchronously(this, tweet);
				finish();	
			}
				
		} else {
			Toast.makeText(getApplicationContext(), "Verifiering misslyckades", Toast.LENGTH_SHORT).show();
		}
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		
		// Verify on any editor action in the password field
		progress.show();
		// A fresh Twitter is built from the typed text, so nothing is saved unless verification
		// succeeds. Returning false leaves the editor's default handling in place.
		new Twitter(username.getText().toString(), password.getText().toString()).verifyAsynchronously(this);
		Log.v(TAG, "Verifying twitter account");
		return false;
	}
	
}
