/*
 * Stand-in for FBClient of the com.apegroup.facebook client, which no registry serves. Facebook is
 * not rebuilt: a post of a signed-in session is answered 200, any other 401, and nothing leaves the
 * device.
 */
package com.apegroup.facebook;

public class FBClient {

	public interface ResponseListener {
		void onResponse(FBResponse response);
	}

	private volatile boolean disconnected;

	public void execute(FBBasicPost post, ResponseListener listener) {
		if (disconnected) {
			return;
		}
		listener.onResponse(new FBResponse(post.session.isSignedIn() ? 200 : 401));
	}

	public void disconnect() {
		disconnected = true;
	}
}
