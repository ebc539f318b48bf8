/*
 * Stand-in for FBResponse of the com.apegroup.facebook client, which no registry serves: the HTTP
 * status of an answer.
 */
package com.apegroup.facebook;

public class FBResponse {

	private final int responseCode;

	FBResponse(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
