package se.ixdazo.android.util;

import android.util.Log;

/**
 * Logger. May be used to log some info, and work-arounds for bugs and differences in the Android
 * logging implementation.
 * 
 * Each {@link Logger} instance is associated with a specific "tag" that can be used to filter the
 * output in the LogCat widget and on the command-line.
 * <p>
 * Use {@link #getLogger(Class)} for getting one instance of {@link Logger} per class.
 * <p>
 * Mostly used like this:
 * <p>
 * <code>Logger log = Logger.getLogger(MyClass.class);</code>
 * 
 */
public final class Logger
{
	/**
	 * The tag used when getLogger() cannot determine the calling class.
	 */
	private static final String DEFAULT_TAG = "AB";

	/**
	 * Log.isLoggable rejects tags longer than this on many Android versions, so every tag is cut
	 * to this length.
	 */
	private static final int MAX_TAG_LENGTH = 23;

	/**
	 * A log entry holds about 4000 bytes; the platform cuts a longer message.
	 */
	private static final int MAX_MESSAGE_LENGTH = 4000;

	private String tag;
	private final LogWrapper logWrapper;

	/**
	 * Tries the class context first, then a stack trace, then DEFAULT_TAG; the package is stripped
	 * before the tag is built.
	 */
	public static Logger getLogger()
	{
		String classname = getClassnameFromCallstack();

		if (classname == null)
		{
			classname = getClassnameFromThrowableStackframe();
		}

		if (classname == null)
		{
			classname = DEFAULT_TAG;
		}

		return getLogger(extractClassName(classname));
	}

	/**
	 * Creates a logger for logging on the name of the specified class.
	 * 
	 * @param clazz
	 *            The class to use as the basis for the logger name.
	 * @return a logger instance to be used.
	 */
	public static Logger getLogger(Class<?> clazz)
	{
		// The package is stripped before cutting, e.g. "se.ixdazo.android.util.DebugUtils"
		// becomes "DebugUtils".
		return getLogger(extractClassName(clazz.getName()));
	}

	/**
	 * Creates a {@link Logger} instance using a given TAG name.
	 * 
	 * @param tagname
	 *            the name of the tag.
	 * @return the tagged logger instance.
	 */
	public static Logger getLogger(String tagname)
	{
		return new Logger(tagname);
	}

	/**
	 * Creates a logger that writes through the given log wrapper.
	 * 
	 * @param fullname
	 *            name of tag.
	 * @return a logger instance
	 */
	static Logger getLogger(String fullname, LogWrapper logWrapper)
	{
		return new Logger(fullname, logWrapper);
	}

	/**
	 * Creates a logger that writes through the given log wrapper.
	 * 
	 * @param clazz
	 *            name of class of object to log.
	 * @return a logger instance
	 */
	static Logger getLogger(Class<?> clazz, LogWrapper logWrapper)
	{
		return new Logger(extractClassName(clazz.getName()), logWrapper);
	}

	// Constructors ///////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a logger for the given tag.
	 * 
	 * @param tag
	 *            the name of the tag.
	 */
	private Logger(String tag)
	{
		this(tag, new LogWrapper());
	}

	/**
	 * Creates a logger for the given tag using a custom log wrapper.
	 * 
	 * @param tag
	 *            the name of the tag.
	 */
	private Logger(String tag, LogWrapper logWrapper)
	{
		// The tag must be cut before the first isLoggable check, which the debug call below
		// already makes.
		this.tag = getAtMostMaxLengthString(tag);
		this.logWrapper = logWrapper;
		// The message shows the uncut tag name, while the output is filed under the cut tag.
		debug("Setting up logger for %s", tag);
	}

	// Instance methods ///////////////////////////////////////////////////////////////////////////

	public void error(Throwable throwable, String fmt, Object... fmtArgs)
	{
		// The level check comes first so String.format runs only for levels that will be printed.
		if (isLoggable(Log.ERROR))
		{
			println(Log.ERROR, String.format(fmt, fmtArgs), throwable);
		}
	}

	public void error(String fmt, Object... fmtArgs)
	{
		if (isLoggable(Log.ERROR))
		{
			println(Log.ERROR, String.format(fmt, fmtArgs));
		}
	}

	public void warn(Throwable throwable, String fmt, Object... fmtArgs)
	{
		if (isLoggable(Log.WARN))
		{
			println(Log.WARN, String.format(fmt, fmtArgs), throwable);
		}
	}

	public void warn(String fmt, Object... fmtArgs)
	{
		if (isLoggable(Log.WARN))
		{
			println(Log.WARN, String.format(fmt, fmtArgs));
		}
	}

	public void info(Throwable throwable, String fmt, Object... fmtArgs)
	{
		if (isLoggable(Log.INFO))
		{
			println(Log.INFO, String.format(fmt, fmtArgs), throwable);
		}
	}

	public void info(String fmt, Object... fmtArgs)
	{
		if (isLoggable(Log.INFO))
		{
			println(Log.INFO, String.format(fmt, fmtArgs));
		}
	}

	public void debug(Throwable throwable, String fmt, Object... fmtArgs)
	{
		if (isLoggable(Log.DEBUG))
		{
			println(Log.DEBUG, String.format(fmt, fmtArgs), throwable);
		}
	}

	public void debug(String fmt, Object... fmtArgs)
	{
		if (isLoggable(Log.DEBUG))
		{
			println(Log.DEBUG, String.format(fmt, fmtArgs));
		}
	}

	public void verbose(Throwable throwable, String fmt, Object... fmtArgs)
	{
		if (isLoggable(Log.VERBOSE))
		{
			println(Log.VERBOSE, String.format(fmt, fmtArgs), throwable);
		}
	}

	public void verbose(String fmt, Object... fmtArgs)
	{
		if (isLoggable(Log.VERBOSE))
		{
			println(Log.VERBOSE, String.format(fmt, fmtArgs));
		}
	}

	// Non Public Methods /////////////////////////////////////////////////////////////////////////

	/**
	 * Prints a message at the given log level.
	 * 
	 * @param msg
	 *            the log message.
	 */
	private void println(int level, String msg)
	{
		logWrapper.println(level, tag, msg);
	}

	/**
	 * Prints a message and the stack trace of a throwable at the given log level.
	 * 
	 * @param msg
	 *            the log message.
	 * @param throwable
	 *            to be logged.
	 */
	private void println(int level, String msg, Throwable throwable)
	{
		logWrapper.println(level, tag, msg, throwable);
	}

	/**
	 * Check if the tag should be logged with the given log level.
	 * 
	 * @param level
	 *            the log level to check against.
	 * @return <code>true</code> if the level has been set for logging for the given tag. <code>false</code>
	 *         otherwise.
	 */
	public final boolean isLoggable(int level)
	{
		// android.util.Log.isLoggable defaults to INFO for a tag, so debug and verbose output
		// appears only when the tag's level is lowered on the device.
		return logWrapper.isLoggable(tag, level);
	}

	/**
	 * The class that called the log method.
	 * 
	 * @return fully quantified name of class.
	 */
	static String getClassnameFromCallstack()
	{
		Class<?> aClass = new CallStackGetter().getCallStackClass(3);
		// Null when no class context is available, which sends getLogger() on to the stack-trace
		// lookup.
		return aClass != null ? aClass.getName() : null;
	}

	static String getClassnameFromThrowableStackframe()
	{
		StackTraceElement[] stackTrace = new Throwable().getStackTrace();
		for (StackTraceElement item : stackTrace)
		{
			Log.d("Logger", "item = " + item.getClassName());
		}

		ThrowableStackGetter stackGetter = new ThrowableStackGetter();

		// Returns the first frame not exactly named Logger. Nested classes have their own names,
		// so they are not skipped.
		return stackGetter.getCallingClassname(2);
	}

	private static String extractClassName(String className)
	{
		return hasPackagePrefix(className) ? extractClassNamePart(className) : className;
	}

	private static boolean hasPackagePrefix(String fullname)
	{
		return fullname.indexOf('.') != -1;
	}

	private static String extractClassNamePart(String classname)
	{
		int index = classname.lastIndexOf('.');
		return index != -1 ? classname.substring(index + 1) : classname;
	}

	private static String getAtMostMaxLengthString(String className)
	{
		int len = className.length();
		if (len > MAX_TAG_LENGTH)
		{
			len = MAX_TAG_LENGTH;
		}
		// Names longer than 23 characters keep their first 23; shorter ones are returned whole.
		return className.substring(0, len);
	}

	// Used to access method in SecurityManager which is protected.
	private static class CallStackGetter extends SecurityManager
	{
		public Class<?> getCallStackClass(int positionInStackFrame)
		{
			Class<?>[] classes = getClassContext();
			return classes == null ? null : classes[positionInStackFrame];
		}
	}

	private static class ThrowableStackGetter extends Throwable
	{
		public String getCallingClassname(int positionInStackFrame)
		{
			StackTraceElement[] stackTrace = getStackTrace();
			for (StackTraceElement item : stackTrace)
			{
				if (!Logger.class.getName().equals(item.getClassName()))
				{
					return item.getClassName();
				}
			}

			// Reached only when every frame belongs to Logger.
			return stackTrace[positionInStackFrame].getClassName();
		}
	}

	// Thin wrapper around android.util.Log
	static class LogWrapper
	{
		public boolean isLoggable(String tag, int level)
		{
			return android.util.Log.isLoggable(tag, level);
		}

		public int println(int level, String tag, String msg, Throwable throwable)
		{
			// The stack trace is appended right after the message with no separator; a null
			// throwable adds "".
			return println(level, tag, msg + android.util.Log.getStackTraceString(throwable));
		}

		public int println(int level, String tag, String msg)
		{
			int logMessageLength = msg.length();
			int partLength = Math.min(logMessageLength, MAX_MESSAGE_LENGTH);

			// Log.println returns the bytes of the whole entry, tag and header included, or an error
			// value, so it tells nothing of where the message was cut. At most MAX_MESSAGE_LENGTH
			// characters are written at a time.
			int writtenChars = printWholeOrPartOfLogMessage(level, tag, msg.substring(0, partLength));
			if (partLength < logMessageLength)
			{
				// The text from partLength on is logged by a recursive call and its count is added.
				writtenChars += println(level, tag, msg.substring(partLength));
			}

			return writtenChars;
		}

		private int printWholeOrPartOfLogMessage(int level, String tag, String msg)
		{
			return android.util.Log.println(level, tag, msg);
		}
	}
}
