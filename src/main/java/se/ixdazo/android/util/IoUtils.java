/*
 * Offers helpers that close a stream and disconnect a connection when given null, plus a buffered
 * stream copy. copyStream moves 8192-byte chunks until end of stream and leaves both streams open.
 * copyStreamAndClose also closes them afterwards. closeAndIgnoreException logs a failed close at
 * warn level.
 */
package se.ixdazo.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public final class IoUtils
{
	private static final Logger log = Logger.getLogger(IoUtils.class);

	public static void closeAndIgnoreException(InputStream stream)
	{
		try
		{
			close(stream);
		}
		catch (final IOException e)
		{
			log.warn(e, "Failed to close stream %s", stream);
		}
	}

	public static void close(InputStream stream) throws IOException
	{
		if (stream != null)
		{
			stream.close();
		}
	}

	/**
	 * Disconnects the HTTP connection if it's not null.
	 */
	public static void disconnect(HttpURLConnection connection)
	{
		if (connection != null)
		{
			connection.disconnect();
		}
	}

	public static void copyStreamAndClose(InputStream inputStream, OutputStream outputStream) throws IOException
	{
		copyStream(inputStream, outputStream);
		// If copyStream throws, these closes are skipped and the caller must close both streams.
		inputStream.close();
		outputStream.close();
	}

	public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException
	{
		final byte buffer[] = new byte[8192];
		for (;;)
		{
			final int count = inputStream.read(buffer);
			// Only -1 ends the loop; a zero count writes nothing and reads again.
			if (count == -1)
			{
				break;
			}
			outputStream.write(buffer, 0, count);
		}
	}
}
