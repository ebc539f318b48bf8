package se.ixdazo.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utilities for working with dates and time.
 */
public final class DateUtils
{
	private static final Locale SWEDISH_LOCALE = new Locale("sv");
	/**
	 * Shared by parseZuluTimeFromString and toZuluString; toZuluString replaces this formatter's
	 * calendar on every call, so its state changes between uses. Both methods are synchronized, as a
	 * SimpleDateFormat is not safe for use by several threads at once.
	 */
	private static SimpleDateFormat ZULU_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", SWEDISH_LOCALE);

	static
	{
		// The quoted 'Z' in the pattern is literal text, not a zone field, so the zone has to be
		// set here or parsed times would be read in the device's zone.
		ZULU_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("Zulu"));
	}

	/**
	 * Only hour, minute and second are set on the current moment in the default zone, so
	 * milliseconds carry over: at 14:23:05.417, (6, 0, 0) gives today 06:00:00.417.
	 */
	public static Date getTodayDateTime(int hour, int minute, int second)
	{
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);

		return calendar.getTime();
	}

	/**
	 * Calendar is lenient by default, so out-of-range values roll over: hour 25 gives 01:00 on the
	 * following day.
	 */
	public static Date getDateTime(Date date, int hour, int minute, int second)
	{
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);

		return calendar.getTime();
	}

	/**
	 * Format: "yyyyMMdd".
	 *
	 * @param date
	 *            date that should be formatted
	 * @return the formatted date
	 */
	public static String getYearMonthDayCompact(Date date)
	{
		return getTime(date, "yyyyMMdd");
	}

	/**
	 * 24h format: "HH:mm"
	 *
	 * @param date
	 *            the date to be formatted
	 * @return the formatted date
	 */
	public static String getHourMinute(Date date)
	{
		return getTime(date, "HH:mm");
	}

	/**
	 * 24h format: "HH:mm:ss"
	 *
	 * @param date
	 *            the date to be formatted
	 * @return the formatted date
	 */
	public static String getHourMinuteSeconds(Date date)
	{
		return getTime(date, "HH:mm:ss");
	}

	/**
	 * 24h format: "EEEE d MMMM HH:mm"
	 *
	 * @param date
	 *            the date to be formatted
	 * @return the formatted date
	 */
	public static String getFullDateHourMinute(Date date)
	{
		return getTime(date, "EEEE d MMMM HH:mm");
	}

	/**
	 * Format: "d MMMM"
	 *
	 * @param date
	 *            the date to be formatted
	 * @return the formatted date
	 */
	public static String getDayMonth(Date date)
	{
		return getTime(date, "d MMMM");
	}

	public static synchronized Date parseZuluTimeFromString(String timeString) throws ParseException
	{
		return ZULU_DATE_FORMAT.parse(timeString);
	}

	/**
	 * Formats a date to a string on Zulu time.
	 *
	 * @param date
	 *            the date to format as Zulu.
	 * @return a representation of the date in Zulu time, e.g. "2012-06-28T16:00:00Z"
	 */
	public static synchronized String toZuluString(Date date)
	{
		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("Zulu"));
		cal.setTime(date);

		// Points the shared formatter at a Zulu calendar so the output is UTC, e.g. 18:00 in UTC+2
		// becomes "16:00:00Z".
		ZULU_DATE_FORMAT.setCalendar(cal);
		return ZULU_DATE_FORMAT.format(cal.getTime());
	}

	private static String getTime(Date date, String timeFormat)
	{
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(date);

		SimpleDateFormat prettyFormat = new SimpleDateFormat(timeFormat, SWEDISH_LOCALE);
		prettyFormat.setTimeZone(TimeZone.getTimeZone("Zulu"));
		// This replaces the formatter's calendar, and with it the Zulu zone set just above, so
		// fields are written in the device's default zone. Swedish names are used, e.g. "d MMMM"
		// gives "28 juni".
		prettyFormat.setCalendar(calendar);

		return prettyFormat.format(calendar.getTime());
	}

	/**
	 * @return a convenient Timer instance. Is started when the object is created. See {@link Timer}.
	 */
	public static Timer getTimingObject()
	{
		return new Timer();
	}

	/**
	 * Simple timer class for measuring elapsed time.
	 */
	public static class Timer
	{
		private final long start;
		/**
		 * -1 means "not yet measured".
		 */
		private long elapsed = -1;

		public Timer()
		{
			start = getTime();
		}

		/**
		 * @return total time since the timer was started, in millisecond.
		 */
		public long getElapsedMillis()
		{
			// Only the first call measures; later calls, including toString, return that same
			// frozen value.
			if (elapsed == -1)
			{
				elapsed = getTime() - start;
			}
			return elapsed;
		}

		@Override
		public String toString()
		{
			StringBuilder b = new StringBuilder();
			b.append(getElapsedMillis()).append("ms");
			return b.toString();
		}

		private static long getTime()
		{
			// Wall-clock time, so a change to the system clock while timing shifts the result.
			return System.currentTimeMillis();
		}
	}
}
