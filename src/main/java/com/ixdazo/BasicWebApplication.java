package com.ixdazo;

import android.app.Application;

/**
 * The Application of the web apps. It holds nothing of its own; the apps extend it.
 */
public class BasicWebApplication extends Application {
}
