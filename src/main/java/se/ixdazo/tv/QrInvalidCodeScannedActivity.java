/*
 * Shows the screen telling the user that a scanned QR code was not an accepted link. Its close
 * button is the only action on the screen.
 */
package se.ixdazo.tv;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import se.ixdazo.android.util.Logger;

public class QrInvalidCodeScannedActivity extends Activity {

	private static final Logger log = Logger.getLogger();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_not_a_valid_url);

		final Button closeButton = (Button) findViewById(R.id.close_invalid_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeButtonPressed();
			}
		});
	}

	/**
	 * Finishing returns to whatever started this screen, which is TvActivity after a rejected
	 * scan.
	 */
	private void closeButtonPressed() {
		log.debug("close button pressed");
		finish();
	}

}
