/*
 * Stand-in for FBBasicPost of the com.apegroup.facebook client, which no registry serves: a post of
 * the given fields to a Graph path for a session.
 */
package com.apegroup.facebook;

import java.util.Map;

public class FBBasicPost {

	final FBSession session;
	final String path;
	final Map<String, String> fields;

	public FBBasicPost(FBSession session, String path, Map<String, String> fields) {
		this.session = session;
		this.path = path;
		this.fields = fields;
	}
}
