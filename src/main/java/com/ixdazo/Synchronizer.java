package com.ixdazo;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import se.ixdazo.android.util.IoUtils;
import se.ixdazo.android.util.Logger;

/**
 * Fetches a settings file and stores its values in the given preferences, each under
 * convertToOldKey of its name. The file is a Java properties XML file:
 *
 * <pre>
 * &lt;!DOCTYPE properties SYSTEM "http://java.sun.com/dtd/properties.dtd"&gt;
 * &lt;properties&gt;
 *     &lt;entry key="contentURL"&gt;http://...&lt;/entry&gt;
 * &lt;/properties&gt;
 * </pre>
 *
 * A failed fetch leaves the preferences as they were.
 */
public class Synchronizer extends AsyncTask<Void, Void, Void> {

	private static final Logger log = Logger.getLogger(Synchronizer.class);

	private final String url;
	private final SharedPreferences prefs;

	public Synchronizer(String url, SharedPreferences prefs) {
		this.url = url;
		this.prefs = prefs;
	}

	/**
	 * The preferences key of a setting: its name as it stands in the file, the key that the apps
	 * have always read.
	 */
	public static String convertToOldKey(String name) {
		return name;
	}

	@Override
	protected Void doInBackground(Void... params) {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			in = connection.getInputStream();
			Properties settings = new Properties();
			settings.loadFromXML(in);
			SharedPreferences.Editor editor = prefs.edit();
			for (String name : settings.stringPropertyNames()) {
				editor.putString(convertToOldKey(name), settings.getProperty(name));
			}
			editor.commit();
			log.debug("synchronized %d settings from %s", settings.size(), url);
		} catch (IOException e) {
			log.warn(e, "Failed to synchronize settings from %s", url);
		} finally {
			IoUtils.closeAndIgnoreException(in);
			IoUtils.disconnect(connection);
		}
		return null;
	}
}
