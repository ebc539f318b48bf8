/*
 * Lets the user compose and send one tweet in a layout chosen by the caller, whose layout and view
 * ids arrive as intent extras. The text can be prefilled, and when both bit.ly extras are given
 * its links are shortened on a worker thread first. A counter and the send button track the
 * 140-character limit. Sending posts through TwitterBase on a worker thread, and a 401 reply
 * starts the Twitter login and repeats the post once it succeeds; results reach the UI through
 * mHandler.
 */
package com.ixdazo.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdazo.R;
import com.rosaloves.bitlyj.Bitly;
import com.rosaloves.bitlyj.BitlyException;
import com.rosaloves.bitlyj.Url;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TwitterUpdateActivity extends Activity {

	/**
	 * Extra keys; getActivityIntent fills the view ids and message, while the caller must add the
	 * bit.ly, toast and location extras.
	 */
	public static final String	LAYOUT_ID			= "layoudId";
	public static final String	CHARS_COUNT_ID		= "charsCountId";
	public static final String	MESSAGE_ID			= "messageId";
	public static final String	SEND_ID				= "sendId";
	public static final String	BITLY_LOGIN			= "bitlyLogin";
	public static final String	BITLY_API_KEY		= "bitlyApiKey";
	public static final String	MESSAGE				= "message";
	public static final String	TWEET_SUCCESS_TOAST	= "tweetSuccessToast";
	public static final String	TWEET_FAILURE_TOAST	= "tweetFailureToast";
	public static final String	TWEET_ID			= "throughID";
	public static final String	LONG				= "long";
	public static final String	LAT					= "lat";

	/**
	 * Limit used both for the counter text and for enabling the send button.
	 */
	static final int			TWITTER_MAX_INPUT	= 140;

	private Bitly.Provider		provider;
	private TextView			mCharsCountView;
	private EditText			mMessageView;
	private Button				mSendButton;
	private ProgressDialog		mProgressDialog;
	private String				mTweetSuccessToast, mTweetFailureToast;
	/**
	 * Double.MAX_VALUE means no location was passed; both values must be set for coordinates to be
	 * sent.
	 */
	private double				mLong;
	private double				mLat;
	private TextView			mTweetThrough;

	/**
	 * Created on the UI thread, so runnables posted from worker threads run there.
	 */
	private Handler				mHandler	= new Handler();

	public static Intent getActivityIntent(Context context, int layoutId, int charsCountId, int messageId, int sendId, int throughID, String messsage) {
		Intent intent = new Intent(context, TwitterUpdateActivity.class);
		intent.putExtra(LAYOUT_ID, layoutId);
		intent.putExtra(CHARS_COUNT_ID, charsCountId);
		intent.putExtra(MESSAGE_ID, messageId);
		intent.putExtra(SEND_ID, sendId);
		intent.putExtra(TWEET_ID, throughID);
		intent.putExtra(MESSAGE, messsage);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		int layoutId = intent.getIntExtra(LAYOUT_ID, 0);
		int charsCountId = intent.getIntExtra(CHARS_COUNT_ID, 0);
		int messageId = intent.getIntExtra(MESSAGE_ID, 0);
		int sendId = intent.getIntExtra(SEND_ID, 0);
		String bitlyLogin = intent.getStringExtra(BITLY_LOGIN);
		String bitlyApiKey = intent.getStringExtra(BITLY_API_KEY);
		mTweetSuccessToast = intent.getStringExtra(TWEET_SUCCESS_TOAST);
		mTweetFailureToast = intent.getStringExtra(TWEET_FAILURE_TOAST);
		mLong = intent.getDoubleExtra(LONG, Double.MAX_VALUE);
		mLat = intent.getDoubleExtra(LAT, Double.MAX_VALUE);

		// Without both bit.ly extras, provider stays null and links are left as typed.
		if (bitlyLogin != null && bitlyApiKey != null) {
			provider = Bitly.as(bitlyLogin, bitlyApiKey);
		}

		int tweetID = intent.getIntExtra(TWEET_ID, 0);
		String message = intent.getStringExtra(MESSAGE);

		setContentView(layoutId);

		mCharsCountView = (TextView) findViewById(charsCountId);
		mMessageView = (EditText) findViewById(messageId);
		mSendButton = (Button) findViewById(sendId);
		mTweetThrough = (TextView) findViewById(tweetID);
		mTweetThrough.setText("via " + getString(R.string.app_resource));
		mMessageView.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int length = s.length();
				// Example: 150 characters gives 140 - 150 = -10, shown as 10 with the over-limit
				// text; 100 characters gives 40 with the remaining text. Send is enabled only for
				// 1 to 140 characters.
				mCharsCountView.setText(((TWITTER_MAX_INPUT - length) < 0 ? -(TWITTER_MAX_INPUT - length) + " tecken för mycket" : (TWITTER_MAX_INPUT - length) + " tecken kvar"));
				mSendButton.setEnabled(length > 0 && length <= TWITTER_MAX_INPUT);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		mSendButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("status", mMessageView.getText().toString()));
				// Coordinates are added only when both extras were given; display_coordinates asks
				// Twitter to show them.
				if (mLong != Double.MAX_VALUE && mLat != Double.MAX_VALUE) {
					data.add(new BasicNameValuePair("lat", Double.toString(mLat)));
					data.add(new BasicNameValuePair("long", Double.toString(mLong)));
					data.add(new BasicNameValuePair("display_coordinates", "true"));
				}
				post(data);
			}
		});

		// Set after the watcher is attached, so the counter and send button match the prefilled
		// text from the start.
		mMessageView.setText(message);
		if (provider != null) {
			shortenUrls();
		}
	}

	// Replaces every URL in the message with a bit.ly short link on a background thread
	private void shortenUrls() {
		// Editing and sending are blocked while links are replaced; the final setText re-runs the
		// watcher, which enables send again if the length fits.
		mMessageView.setEnabled(false);
		mSendButton.setEnabled(false);
		new Thread() {
			@Override
			public void run() {
				String message = mMessageView.getText().toString();
				Pattern p = Pattern.compile("http(s)?://[^ ]+");
				Matcher m = p.matcher(message);
				// The matcher keeps scanning the original text even though message is reassigned,
				// and replace swaps every copy of that link. A link that bit.ly fails to shorten
				// stays unchanged.
				while (m.find()) {
					String url = m.group();
					Url bUrl;
					try {
						bUrl = provider.call(Bitly.shorten(url));
						message = message.replace(m.group(), bUrl.getShortUrl());
					} catch (BitlyException e) {
						e.printStackTrace();
					}
				}

				final String newMessage = message;
				// Views may only be touched on the UI thread, so the result goes through mHandler.
				mHandler.post(new Runnable() {
					public void run() {
						mMessageView.setText(newMessage);
						mMessageView.setEnabled(true);
					}
				});
			}
		}.start();
	}

	private void post(final List<NameValuePair> data) {
		showProgressDialog();
		// postUpdate blocks on the network, so it runs on this thread; its listener is called here
		// too, which is why both callbacks post to mHandler.
		new Thread() {
			@Override
			public void run() {
				TwitterBase.getInstance(TwitterUpdateActivity.this).postUpdate(data, new TwitterBase.ResponseListener() {

					public void onSuccess(final int statusCode, final JSONObject result) {
						mHandler.post(new Runnable() {
							public void run() {
								hideProgressDialog();
								if (mTweetSuccessToast != null) {
									Toast.makeText(TwitterUpdateActivity.this, mTweetSuccessToast, Toast.LENGTH_LONG).show();
								}
								finish();
							}
						});
					}

					public void onFailure(final int statusCode, final JSONObject result, final Throwable t) {
						mHandler.post(new Runnable() {
							public void run() {
								hideProgressDialog();
								// A 401 means the token was missing or rejected, so the same data
								// is posted again after a login. A failure toast appears only when
								// the failure-toast extra was supplied.
								if (statusCode == 401) {
									login(data);
								} else {
									if (mTweetFailureToast != null) {
										Toast.makeText(TwitterUpdateActivity.this, "Tweet misslyckades (Har du redan delat denna artikel?)", Toast.LENGTH_LONG).show();
									}
								}
							}
						});
					}
				});
			}
		}.start();
	}

	/**
	 * TwitterBase ignores this call while another login runs or after one has completed, and login
	 * failures are dropped. onSuccess arrives on a TwitterBase worker thread, hence the post to
	 * mHandler.
	 */
	private void login(final List<NameValuePair> data) {
		TwitterBase.getInstance(this).login(this, new TwitterBase.LoginListener() {

			public void onSuccess() {
				if (data != null) {
					mHandler.post(new Runnable() {
						public void run() {
							post(data);
						}
					});
				}
			}

			public void onFailure(Throwable t) {
			}
		});
	}

	private void showProgressDialog() {
		// Only one dialog exists at a time; cancelling it just hides it and does not stop a post
		// already running.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(TwitterUpdateActivity.this, null, "Skickar tweet...", true, true, new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					hideProgressDialog();
				}
			});
		}
	}

	/**
	 * Clearing the field lets the next showProgressDialog build a new dialog.
	 */
	private void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
