/*
 * Shows a preview of a Facebook post built from a string map passed in the launching intent, lets
 * the user edit the message, and posts the map to the user's feed. The map arrives as a bundle
 * written by mapToBundle and is rebuilt by bundleToMap, and a text watcher keeps its message entry
 * in step with the edit field. Publishing runs on a worker thread, which hands creation of the
 * progress dialog to MessageHandler on the main thread. Each way out sets a result first: OK on a
 * 200 response, ABORTED on any other response or a cancelled dialog, and CANCELED for the cancel
 * button and any other finish().
 */
package com.ixdazo.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdazo.R;
import com.apegroup.facebook.FBActivity;
import com.apegroup.facebook.FBBasicPost;
import com.apegroup.facebook.FBClient;
import com.apegroup.facebook.FBResponse;
import com.apegroup.facebook.FBSession;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import se.ixdazo.android.util.Logger;

public class ShareFacebookActivity extends FBActivity {
	public static final String EXTRA_DATA = "extraData"; // api data
	public static final int RESULT_OK = Activity.RESULT_OK; // -1
	public static final int RESULT_CANCELED = Activity.RESULT_CANCELED; // 0
	/**
	 * Set by actionAbort when the post gets a non-200 response or the progress dialog is
	 * cancelled.
	 */
	public static final int RESULT_ABORTED = 101;
	public static final int RESULT_QUOTA_REACHED = 400;

	private static final Logger log = Logger.getLogger(ShareFacebookActivity.class);
	/* Message ids */
	private static final int MESSAGE_SHOW_PROGRESS = 1;
	private static final int MESSAGE_HIDE_PROGRESS = 2;
	private static final int MESSAGE_CREATE_PROGRESS = 3;

	/* Members */
	private Map<String, String> mData;
	private FBClient mFBClient;

	/* Views */
	private EditText mStatus;
	private ImageView mPicture;
	private TextView mText1, mName, mDescription, mFooter;
	private Button mPublishBtn;
	private Button mCancelBtn;

	/* Dialogs */
	private ProgressDialog mProgressDialog;

	/* Handlers */
	private MessageHandler mHandler = new MessageHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_facebook);
		
		Intent intent = getIntent();
		// The extra must hold a bundle from mapToBundle, because bundleToMap reads its key list to
		// rebuild the map that is later posted.
		mData = bundleToMap(intent.getBundleExtra(EXTRA_DATA));
		setupButtons();
		setupViews();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog window from outliving an activity that is destroyed
		// while the dialog is shown.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onDestroy();
	}

	private void setupViews() {
		mText1 = (TextView) findViewById(R.id.text1);
		mStatus = (EditText) findViewById(R.id.status);
		mPicture = (ImageView) findViewById(R.id.picture);
		mName = (TextView) findViewById(R.id.name);
		mDescription = (TextView) findViewById(R.id.description);
		mFooter = (TextView) findViewById(R.id.FbPublishFooter);
		mFooter.setText("Publicering via " + getString(R.string.app_resource));

		// The listener is registered before the views are filled, so the setText below also runs
		// it and writes the shown message back into mData; an absent message becomes an empty
		// string.
		mStatus.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				mData.put("message", s.toString());
			}
		});
	

		/* Fill views with data */
		mStatus.setText(mData.get("message"));
		mName.setText(mData.get("name"));
		mDescription.setText(mData.get("description"));
		loadPicture(mData.get("picture"));
		
		/* Other */
		if (mName.getText().length() < 1) {
			// Placeholders go only into the views and not into mData, so the posted map still
			// lacks these keys.
			mName.setText("Titel kommer hämtas automatiskt vid publicering.");
		}
		if (mDescription.getText().length() < 1) {
			mDescription.setText("Beskrivning och bild hämtas automatiskt vid publicering.");
		}
		
	}

	private void setupButtons() {
		mPublishBtn = (Button) findViewById(R.id.publish);
		mPublishBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				actionPublish();
			}

		});

		mCancelBtn = (Button) findViewById(R.id.cancel);
		mCancelBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				actionCancel();
			}

		});
	}

	/**
	 * An address that fails to parse leaves the image view empty.
	 */
	private void loadPicture(String url) {
		try {
			URL loadUrl = new URL(url);
			loadPicture(loadUrl);
		} catch (MalformedURLException ex) {
			// No url supplied
		}
	}

	/**
	 * Download and decoding run off the main thread, and the drawable is handed back with post
	 * because views may only be changed on the UI thread. A stream that does not decode to a
	 * bitmap, or an I/O error, leaves the view unchanged.
	 */
	private void loadPicture(final URL url) {
		new Thread() {

			@Override
			public void run() {
				try {
					InputStream is = url.openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();

					if (bitmap != null) {
						final Drawable drawable = new BitmapDrawable(bitmap);
						mPicture.post(new Runnable() {
							public void run() {
								mPicture.setImageDrawable(drawable);
							}
						});
					}
				} catch (IOException ex) {
					// Picture could not be loaded
				}
			}

		}.start();
	}

	/**
	 * Every plain finish(), including the default back-key handling, ends with a CANCELED result.
	 * The success and abort paths call super.finish() directly so their own result stands.
	 */
	public void finish() {
		actionCancel();
	}

	/**
	 * Posts the whole map, including the edited message, to /me/feed with the session. Cancelling
	 * the progress dialog disconnects the client and aborts.
	 */
	private void actionPublish() {
		final FBSession session = FBSession.getInstance(this);
		mFBClient = new FBClient();

		new Thread() {

			public void run() {
				showProgress("Publicerar, var god vänta...", true, new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						if (mFBClient != null) {
							mFBClient.disconnect();
						}
						actionAbort();
					}
				});

				mFBClient.execute(new FBBasicPost(session, "/me/feed", mData), new FBClient.ResponseListener() {

					public void onResponse(FBResponse response) {
						if (response.getResponseCode() == 200) {
							setResult(RESULT_OK);
							ShareFacebookActivity.super.finish();
						}
						else {
							actionAbort();
						}
					}

				});
			}

		}.start();
	}

	private void actionCancel() {
		setResult(RESULT_CANCELED);
		super.finish();
	}

	private void actionAbort() {
		mFBClient = null;
		setResult(RESULT_ABORTED);
		super.finish();
	}

	/**
	 * Called from the publish worker thread. The dialog itself is built in createProgress on the
	 * main thread, and ProgressData carries the three arguments because a Message holds only one
	 * object.
	 */
	private void showProgress(CharSequence text, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		ProgressData data = new ProgressData(text, cancelable, cancelListener);
		Message msg = mHandler.obtainMessage(MESSAGE_CREATE_PROGRESS, data);
		mHandler.sendMessage(msg);
	}

	private void createProgress(CharSequence text, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		mProgressDialog = ProgressDialog.show(this, null, text, true, cancelable, cancelListener);
		mProgressDialog.show();
	}

	private void hideProgress() {
		mHandler.sendEmptyMessage(MESSAGE_HIDE_PROGRESS);
	}

	/**
	 * Stores each entry as a string and the list of keys under __keys__, because bundleToMap
	 * rebuilds the map from that list. For example, {message=Hi, name=X} gives a bundle holding
	 * message, name and __keys__=[message, name].
	 */
	public static Bundle mapToBundle(Map<String, String> map) {
		Bundle bundle = new Bundle();
		ArrayList<String> keys = new ArrayList<String>();
		for (Map.Entry<String, String> e : map.entrySet()) {
			String key = e.getKey();
			keys.add(key);
			bundle.putString(key, e.getValue());
		}
		bundle.putStringArrayList("__keys__", keys);

		return bundle;
	}

	/**
	 * Needs a bundle that carries the __keys__ list written by mapToBundle; a listed key with no
	 * string value maps to null.
	 */
	public static Map<String, String> bundleToMap(Bundle bundle) {
		Map<String, String> map = new HashMap<String, String>();

		ArrayList<String> keys = bundle.getStringArrayList("__keys__");
		for (String key : keys) {
			map.put(key, bundle.getString(key));
		}

		return map;
	}

	/**
	 * Message handler for main thread
	 *
	 */
	private static class MessageHandler extends Handler {
		/**
		 * The reference is weak so queued messages do not keep a finished activity alive; once the
		 * activity is collected, messages are only logged.
		 */
		private WeakReference<ShareFacebookActivity> activityRef;

		public MessageHandler(ShareFacebookActivity activity) {
			activityRef = new WeakReference<ShareFacebookActivity>(activity);
		}

		public void handleMessage(Message msg) {
			ShareFacebookActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {

				case MESSAGE_CREATE_PROGRESS: {
					ProgressData data = (ProgressData) msg.obj;
					activity.createProgress(data.text, data.cancelable, data.cancelListener);
					break;
				}

				case MESSAGE_SHOW_PROGRESS: {
					if (activity.mProgressDialog != null) {
						activity.mProgressDialog.show();
					}
					break;
				}

				case MESSAGE_HIDE_PROGRESS: {
					if (activity.mProgressDialog != null) {
						activity.mProgressDialog.dismiss();
						activity.mProgressDialog = null;
					}
					break;
				}

				}
			} else {
				log.warn("Activity ref is null");
			}
		}

	}

	/**
	 * Holds the three showProgress arguments as the single object of a create message.
	 */
	private static class ProgressData {
		CharSequence text;
		boolean cancelable;
		DialogInterface.OnCancelListener cancelListener;

		ProgressData(CharSequence text, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
			this.text = text;
			this.cancelable = cancelable;
			this.cancelListener = cancelListener;
		}
	}

}
