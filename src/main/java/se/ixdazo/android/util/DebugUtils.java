/*
 * Copies streams and JSON objects to files, to standard error or to app-private storage, reads
 * property files and private JSON files, and makes a timestamp string. The public writers open a
 * file or take a given stream, then pass it to one of two private helpers: writeStreamToStream,
 * which closes both streams, or writeJsonFile(OutputStream, ...), which only flushes. Failures are
 * logged through the shared logger and swallowed, so no method here throws. Readers return an
 * empty Properties or JSONObject when anything goes wrong.
 */
package se.ixdazo.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for debugging.
 */
public class DebugUtils
{
	private static final Logger log = Logger.getLogger(DebugUtils.class);

	public static void writeStreamToFile(InputStream inStream, String outFilename)
	{
		File outFile = new File(outFilename);
		writeStreamToFile(inStream, outFile);
	}

	public static void writeStreamToFile(InputStream inStream, File outFile)
	{
		try
		{
			// Any failure is logged at debug and swallowed. Once the file is open, both streams
			// are closed, whether the copy completes or fails.
			final FileOutputStream outStream = new FileOutputStream(outFile);
			writeStreamToStream(inStream, outStream);
		}
		catch (Exception e)
		{
			log.debug(e, "Write of stream to file = %s failed", outFile.getAbsoluteFile());
		}
	}

	/**
	 * Reads a property file and returns the key/value pairs.
	 *
	 * @param filename
	 */
	public static Properties readPropertyFile(String filename)
	{
		Properties properties = new Properties();
		// Try-with-resources closes the file stream after loading, whether or not the load
		// succeeds.
		try (FileInputStream inStream = new FileInputStream(filename))
		{
			properties.load(inStream);
		}
		catch (IOException e)
		{
			// Any IOException is logged as a missing file, including a read failure after the file
			// was opened.
			log.warn("No such property file: %s", filename);
		}
		return properties;
	}

	public static void writeJsonFileToStderr(JSONObject jsonObject)
	{
		writeJsonFile(System.err, jsonObject);
	}

	public static void writeJsonFile(JSONObject jsonObject, String outFilename)
	{
		writeJsonFile(new File(outFilename), jsonObject);
	}

	public static void writeJsonFile(File outFile, JSONObject jsonObject)
	{
		try (FileOutputStream outStream = new FileOutputStream(outFile))
		{
			writeJsonFile(outStream, jsonObject);
		}
		catch (Exception e)
		{
			log.debug(e, "Write of JSON data to file = %s failed", outFile.getAbsoluteFile());
		}
	}

	public static JSONObject readJsonFile(Context context, String filename)
	{
		try
		{
			// No close is needed here: StringUtils.inputStreamToString closes the stream through
			// its reader.
			final InputStream inStream = context.openFileInput(filename);
			return new JSONObject(StringUtils.inputStreamToString(inStream));
		}
		catch (final FileNotFoundException e)
		{
			log.debug(e, "Could not find the input file = %s", filename);
		}
		catch (final JSONException e)
		{
			log.debug(e, "Could not parse the input file = %s", filename);
		}
		catch (final IOException e)
		{
			log.debug(e, "Could not read the input file = %s", filename);
		}
		// All three failures end here with an empty object, so a caller can't tell a missing file
		// from an empty one.
		return new JSONObject();
	}

	/**
	 * Writes a JSONObject to the app's private data folder.
	 */
	public static void writeJsonFile(Context context, String filename, JSONObject jsonObject)
	{
		// MODE_PRIVATE replaces any earlier contents of the file instead of appending.
		try (FileOutputStream outStream = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			writeJsonFile(outStream, jsonObject);
		}
		catch (Exception e)
		{
			log.debug(e, "Write of JSON data to file = %s failed", filename);
		}
	}

	public static String getTimeStamp()
	{
		// The pattern has no locale argument and the calendar uses the device's default zone,
		// giving a 24-hour local time of 19 characters.
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final Calendar cal = Calendar.getInstance();

		df.setCalendar(cal);
		return df.format(cal.getTime());
	}

	private static void writeStreamToStream(InputStream inStream, FileOutputStream outStream) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;
		try
		{
			// A read of -1 marks the end of the stream, and a read of 0 also ends the loop.
			while ((read = inStream.read(buffer)) > 0)
			{
				outStream.write(buffer, 0, read);
			}
		}
		finally
		{
			inStream.close();
			outStream.close();
		}
	}

	private static void writeJsonFile(OutputStream outStream, JSONObject jsonObject)
	{
		// Starts empty so the log line still has a value if toString itself fails.
		String data = "";
		try
		{
			// The argument 4 indents each nesting level by four spaces.
			data = jsonObject.toString(4);
			// getBytes uses the platform default charset. The stream is flushed, not closed: its
			// opener closes it, and standard error stays open.
			outStream.write(data.getBytes());
			outStream.flush();
		}
		catch (Exception e)
		{
			try
			{
				// The object is rendered again so the log shows the data even when the write
				// failed after a successful toString.
				data = jsonObject.toString(4);
			}
			catch (JSONException ignore)
			{
			}
			log.debug(e, "Write of JSON data failed. Data = %s", data);
		}
	}
}
