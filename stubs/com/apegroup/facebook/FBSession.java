/*
 * Stand-in for FBSession of the com.apegroup.facebook client, which no registry serves. No sign-in
 * happens here: the session counts as signed in only once a caller's own call stored an access
 * token in it.
 */
package com.apegroup.facebook;

import android.content.Context;

public class FBSession {

	private static FBSession sInstance;

	private String mAccessToken;

	public static synchronized FBSession getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FBSession();
		}
		return sInstance;
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	public boolean isSignedIn() {
		return mAccessToken != null;
	}
}
