/*
 * Shown when no installed app can handle the QR scan intent. It lets the user either close the
 * screen or open the store listing of the ZXing scanner app. Both buttons finish the activity.
 */
package se.ixdazo.tv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import se.ixdazo.android.util.Logger;

public class QrMissingScannerActivity extends Activity {

	private static final Logger log = Logger.getLogger();

	/**
	 * A market: URI, resolved by the store app on the device; it names the same package whose SCAN
	 * action TvActivity looks for.
	 */
	private static final String ZXING_CLIENT_ANDROID = "market://details?id=com.google.zxing.client.android";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_missing_scanner);

		final Button closeButton = (Button) findViewById(R.id.close_missing_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeButtonPressed();
			}
		});

		final Button playButton = (Button) findViewById(R.id.open_google_play_button);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playButtonPressed();
			}
		});
	}

	private void closeButtonPressed() {
		log.debug("close button pressed");
		finish();
	}

	private void playButtonPressed() {
		Uri uri = Uri.parse(ZXING_CLIENT_ANDROID);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		// finish() follows immediately, so this screen is gone once the store opens; TvActivity is
		// left on top when the user comes back.
		startActivityForResult(i, 42);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only logs the returned codes.
		log.debug("returned, requestCode = %d, resultCode = %d", requestCode, resultCode);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Logs the launching intent for debugging only.
		log.debug("onResume, intent = %s", getIntent());
	}
}
