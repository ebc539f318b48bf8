package se.ixdazo.android.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is intended as a utility class for common operations on JSON objects such as reading items in a
 * non case-sensitive way.
 */
public class JsonUtils
{
	/**
	 * @param jsonObject
	 *            JSONObject
	 * @param key
	 *            JSONObject key (case insensitive)
	 * @return JSONArray or null
	 */
	public static JSONArray getArrayCaseInsensitive(JSONObject jsonObject, String key)
	{
		String keyMatch = findKeyCaseInsensitive(jsonObject, key);
		// With no case-insensitive match the key is tried as given, which then also misses, so the
		// result is null.
		return jsonObject.optJSONArray(keyMatch != null ? keyMatch : key);
	}

	/**
	 * @param jsonObject
	 *            JSONObject
	 * @param key
	 *            JSONObject key (case insensitive)
	 * @return JSONObject or null
	 */
	public static JSONObject getObjectCaseInsensitive(JSONObject jsonObject, String key)
	{
		String keyMatch = findKeyCaseInsensitive(jsonObject, key);
		return jsonObject.optJSONObject(keyMatch != null ? keyMatch : key);
	}

	/**
	 * @param jsonObject
	 *            JSONObject
	 * @param key
	 *            JSONObject key (case insensitive)
	 * @return boolean value or false if not found
	 */
	public static boolean getBooleanCaseInsensitive(JSONObject jsonObject, String key)
	{
		String keyMatch = findKeyCaseInsensitive(jsonObject, key);
		return jsonObject.optBoolean(keyMatch != null ? keyMatch : key);
	}

	/**
	 * @param jsonObject
	 *            JSONObject
	 * @param key
	 *            JSONObject key (case insensitive)
	 * @return int value
	 * @throws JSONException
	 *             if the key is not found or the value is not an int
	 */
	public static int getIntCaseInsensitive(JSONObject jsonObject, String key) throws JSONException
	{
		String keyMatch = findKeyCaseInsensitive(jsonObject, key);
		// With no match the lookup uses the key as given and throws JSONException, because that
		// key is absent too.
		return jsonObject.getInt(keyMatch != null ? keyMatch : key);
	}

	/**
	 * @param jsonObject
	 *            JSONObject
	 * @param key
	 *            JSONObject key (case insensitive)
	 * @param defaultValue
	 *            Default value if key not found.
	 * @return int value or defaultValue as specified if key not found
	 */
	public static int optIntCaseInsensitive(JSONObject jsonObject, String key, int defaultValue) throws JSONException
	{
		String keyMatch = findKeyCaseInsensitive(jsonObject, key);
		// The default applies only when the key is missing. A key that is present but holds a
		// value getInt cannot convert still throws.
		return (keyMatch != null) ? jsonObject.getInt(keyMatch) : defaultValue;
	}

	/**
	 * @param jsonObject
	 *            JSONObject
	 * @param key
	 *            JSONObject key (case insensitive)
	 * @return long value
	 * @throws JSONException
	 *             if the key is not found or the value is not a long
	 */
	public static long getLongCaseInsensitive(JSONObject jsonObject, String key) throws JSONException
	{
		String keyMatch = findKeyCaseInsensitive(jsonObject, key);
		// Same rules as getIntCaseInsensitive: no match means a JSONException.
		return jsonObject.getLong(keyMatch != null ? keyMatch : key);
	}

	/**
	 * @param jsonObject
	 *            JSONObject
	 * @param key
	 *            JSONObject key (case insensitive)
	 * @param defaultValue
	 *            Default value if key not found.
	 * @return long value or defaultvalue as specified if key not found
	 */
	public static long optLongCaseInsensitive(JSONObject jsonObject, String key, long defaultValue) throws JSONException
	{
		String keyMatch = findKeyCaseInsensitive(jsonObject, key);
		// The default applies only to a missing key; a present, unconvertible value throws.
		return (keyMatch != null) ? jsonObject.getLong(keyMatch) : defaultValue;
	}

	/**
	 * @param jsonObject
	 *            JSONObject
	 * @param key
	 *            JSONObject key (case insensitive)
	 * @return String or "" empty string if not found
	 */
	public static String getStringCaseInsensitive(JSONObject jsonObject, String key)
	{
		String keyMatch = findKeyCaseInsensitive(jsonObject, key);
		return jsonObject.optString(keyMatch != null ? keyMatch : key);
	}

	/**
	 * @param jsonObject
	 *            JSONObject
	 * @param key
	 *            JSONObject key (case insensitive)
	 * @return JSON key (not just normalized) or null if no match found.
	 */
	private static String findKeyCaseInsensitive(JSONObject jsonObject, String key)
	{
		// A linear scan on every lookup. If keys differ only by case, e.g. "Id" and "ID", the
		// first one in the order names() gives is returned.
		JSONArray names = jsonObject.names();
		// An object without keys has no names array
		if (names == null)
		{
			return null;
		}

		String name;
		int n = names.length();
		for (int i = 0; i < n; i++)
		{
			// Object keys are strings, so this cast holds for names().
			name = (String) names.opt(i);
			if (name.equalsIgnoreCase(key))
			{
				return name;
			}
		}

		return null;
	}
}
