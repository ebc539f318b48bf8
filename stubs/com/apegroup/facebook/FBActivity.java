/*
 * Stand-in for FBActivity of the com.apegroup.facebook client, which no registry serves. Facebook
 * is a sign-in service and is not rebuilt; this is the plain Activity that the share screen extends.
 */
package com.apegroup.facebook;

import android.app.Activity;

public class FBActivity extends Activity {
}
