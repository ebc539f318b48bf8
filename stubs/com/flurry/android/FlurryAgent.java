/*
 * Stand-in for the Flurry analytics agent (com.flurry.android), an analytics service that is not
 * rebuilt: it logs the session it is handed and sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
		Log.i("FlurryAgent", "session started for " + context.getPackageName() + " with key " + apiKey);
	}

	private FlurryAgent() {
	}
}
