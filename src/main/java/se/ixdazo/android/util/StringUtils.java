package se.ixdazo.android.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class StringUtils
{
	/**
	 * Indents a string by prefixing it with a tab and following every line break with a tab.
	 * 
	 * @param in
	 *            the string to indent
	 * @return the indented string
	 */
	public static String indentParagraph(String in)
	{
		// Each run of CR/LF characters becomes a single newline plus tab: "a\r\n\r\nb" gives
		// "\ta\n\tb". A trailing newline leaves a trailing tab.
		return "\t" + in.replaceAll("[\r\n]+", "\n\t");
	}

	public static boolean isEmpty(String string)
	{
		// Null and whitespace-only strings both count as empty.
		return (string == null) || (string.trim().length() == 0);
	}

	public static boolean isNotEmpty(String string)
	{
		return !isEmpty(string);
	}

	/**
	 * Line breaks are normalized to "\n" and a final newline is dropped: "a\r\nb\n" gives "a\nb".
	 * Bytes are decoded with the platform default charset.
	 */
	public static String inputStreamToString(InputStream stream) throws IOException
	{
		List<String> strings = inputStreamToStrings(stream);
		if (strings.size() == 0)
		{
			return "";
		}

		StringBuilder b = new StringBuilder();
		b.append(strings.get(0));

		int n = strings.size();
		for (int i = 1; i < n; i++)
		{
			b.append('\n').append(strings.get(i));
		}

		return b.toString();
	}

	public static List<String> inputStreamToStrings(InputStream stream) throws IOException
	{
		// Closing the reader also closes the caller's stream.
		BufferedReader in = new BufferedReader(new InputStreamReader(stream));
		List<String> strings = new LinkedList<String>();
		try
		{
			String s;
			while ((s = in.readLine()) != null)
			{
				strings.add(s);
			}
		}
		finally
		{
			in.close();
		}

		return strings;
	}

	public static String toUpperCase(final String string)
	{
		// Null and blank strings are returned unchanged.
		return !isEmpty(string) ? string.toUpperCase(new Locale("SE")) : string;
	}

	public static String toLowerCase(final String string)
	{
		return !isEmpty(string) ? string.toLowerCase(new Locale("SE")) : string;
	}

	public static String toCapitalize(final String string)
	{
		if (!isEmpty(string))
		{
			StringBuilder b = new StringBuilder();
			Locale l = new Locale("SE");
			// Upper-cases the first character and lower-cases the rest: "sTOCKHOLM" gives
			// "Stockholm". A leading space stays as it is.
			b.append(string.substring(0, 1).toUpperCase(l));
			if (string.length() > 1)
			{
				b.append(string.substring(1).toLowerCase(l));
			}

			return b.toString();
		}

		return string;
	}

	/**
	 * Parses given string for integer.
	 * 
	 * @param integer
	 * @return <code>integer</code> if parseable, <code>-1</code> otherwise
	 */
	public static int toInteger(String integer)
	{
		return toInteger(integer, -1);
	}

	/**
	 * Parses given string for integer.
	 * 
	 * @param integer
	 * @param defaultInt
	 * @return <code>integer</code> if parseable, <code>defaultInt</code> otherwise
	 */
	public static int toInteger(String integer, int defaultInt)
	{
		int ret = defaultInt;
		try
		{
			// Null, non-numeric and out-of-range input such as "3000000000" all give the default.
			ret = Integer.parseInt(integer);
		}
		catch (NumberFormatException ignore)
		{
			// Ignore exception
		}

		return ret;
	}

	/**
	 * Decodes a base 64 string and returns it in clear text.
	 * 
	 * @param base64Encoded
	 *            the Base64-string
	 * @return the decoded string as clear text
	 */
	public static String base64decode(String base64Encoded) throws Base64.Base64DecoderException
	{
		// The decoded bytes are turned into text with the platform default charset.
		return new String(Base64.decode(base64Encoded));
	}

	public static String stringify(List<? extends Object> strings, String separator)
	{
		if (strings.isEmpty())
		{
			return "";
		}

		StringBuilder b = new StringBuilder();
		// Elements are appended through String.valueOf, so a null element becomes "null". [1, 2,
		// 3] with ", " gives "1, 2, 3".
		b.append(strings.get(0));

		if (strings.size() == 1)
		{
			return b.toString();
		}

		int n = strings.size();
		for (int i = 1; i < n; i++)
		{
			b.append(separator).append(strings.get(i));
		}

		return b.toString();
	}

	private StringUtils()
	{
	}
}
