/*
 * Stand-in for the Sifo audience measurement, an analytics service that is not rebuilt: it logs the
 * session it is handed and sends nothing.
 */
package se.sifo.analytics;

import android.content.Context;
import android.util.Log;

public final class SifoAnalytics {

	public static void startSession(Context context, String appIdentifier) {
		Log.i("SifoAnalytics", "session started for " + context.getPackageName() + " as " + appIdentifier);
	}

	private SifoAnalytics() {
	}
}
