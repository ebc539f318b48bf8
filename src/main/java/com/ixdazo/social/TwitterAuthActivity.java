package com.ixdazo.social;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdazo.R;

public class TwitterAuthActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_auth);

		WebView login = (WebView) findViewById(R.id.TwitterAuthWeb);
		login.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				boolean callback = false;
				
				if (url.startsWith("ixdazo://oauth_callback")) {
					TwitterBase.getInstance(getApplicationContext()).callback(Uri.parse(url));
					
					finish();
					callback = true;
				}

				// True stops the WebView from loading the callback address; any other URL loads
				// normally.
				return callback;
			}
		});
		
		login.loadUrl(getIntent().getStringExtra("url"));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			TwitterBase.getInstance(getApplicationContext()).abortLogin();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
