/*
 * Hosts the login flow behind a cancellable progress dialog. Each resume hands control to
 * TwitterBase.continueLogin, and the OAuth callback intent that arrives at onNewIntent passes its
 * URI to TwitterBase.callback. Cancelling the dialog marks the login aborted.
 */
package com.ixdazo.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class TwitterLoginActivity extends Activity {

	private ProgressDialog	mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showProgressDialog();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// onNewIntent runs before the onResume that follows, so the verifier is set by the time
		// continueLogin reaches VERIFY.
		Uri data = intent.getData();
		TwitterBase.getInstance(this).callback(data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		TwitterBase.getInstance(this).continueLogin(this);
	}

	@Override
	public void onDestroy() {
		hideProgressDialog();
		super.onDestroy();
	}

	protected void showProgressDialog() {
		mProgressDialog = ProgressDialog.show(this, null, "Loggar in på Twitter...", true, true, new OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				TwitterBase.getInstance(TwitterLoginActivity.this).abortLogin();
			}
		});
	}

	protected void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
}
