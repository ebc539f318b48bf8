/*
 * Exercises the string, date, JSON, I/O, debug-file and logging helpers of this package under
 * Robolectric, with each test calling the helpers directly and asserting their outputs. The date
 * test changes the JVM default time zone and the debug test swaps System.err, and each puts the
 * old value back in a finally block so later tests see neither change. The logger tests read
 * entries back through ShadowLog, which records Android log calls per tag.
 */
package se.ixdazo.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void stringUtilsKeepTheirRules() throws Exception {
		// The CRLF pairs become plain newlines, the blank line between a and b is dropped, each
		// line gets a leading tab, and the trailing newline is followed by one more tab.
		assertEquals("\ta\n\tb\n\t", StringUtils.indentParagraph("a\r\n\r\nb\n"));
		// A string of only whitespace counts as empty, while any non-blank character, as in the
		// next check, makes it not empty.
		assertTrue(StringUtils.isEmpty(" \t"));
		assertTrue(StringUtils.isNotEmpty(" a"));
		// Carriage returns are dropped and lines are joined with single newlines, with no newline
		// kept after the last line.
		assertEquals("a\nb", StringUtils.inputStreamToString(new ByteArrayInputStream("a\r\nb\n".getBytes())));
		// Only the first letter ends up upper case, whatever the case of the input.
		assertEquals("Stockholm", StringUtils.toCapitalize("sTOCKHOLM"));
		// The Swedish letters are upper-cased as well.
		assertEquals("ÅÄÖ", StringUtils.toUpperCase("åäö"));
		// 3000000000 is above Integer.MAX_VALUE (2147483647), and such a number yields -1 rather
		// than an exception.
		assertEquals(-1, StringUtils.toInteger("3000000000"));
		// A null string gives the supplied default.
		assertEquals(7, StringUtils.toInteger(null, 7));
		// A null element is written as the text null, with the separator placed between each pair
		// of elements.
		assertEquals("1, null, 3", StringUtils.stringify(Arrays.asList(1, null, 3), ", "));
		// base64decode must reject this input with Base64DecoderException; returning any result
		// fails the test.
		try {
			StringUtils.base64decode("d3NjbGllbnQ=");
			fail("the hidden credentials were decoded");
		} catch (Base64.Base64DecoderException expected) {
		}
	}

	@Test
	public void dateUtilsKeepTheirRules() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A fixed zone makes the local-time assertions independent of the machine they run on, and
		// the finally block restores the previous default even when an assertion fails.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
		try {
			assertSwedishAndZuluFormats();
		} finally {
			TimeZone.setDefault(zone);
		}

		// Zulu times formatted and parsed on four threads at once each come back as they were.
		List<Callable<Boolean>> roundTrips = new ArrayList<Callable<Boolean>>();
		for (int thread = 0; thread < 4; thread++) {
			// Each thread starts 40000000000 ms, about 463 days, after the previous one, and its
			// 2000 steps of 61000 ms span 122000 seconds, so the four ranges never overlap; the
			// 61-second step makes the seconds change as well as the minutes.
			final long start = 1340899200000L + thread * 40000000000L;
			roundTrips.add(() -> {
				for (int i = 0; i < 2000; i++) {
					Date date = new Date(start + i * 61000L);
					// The first date that does not survive formatting and parsing ends that thread
					// with false; every date lies on a whole second, so second precision is enough
					// for Date.equals.
					if (!date.equals(DateUtils.parseZuluTimeFromString(DateUtils.toZuluString(date)))) {
						return false;
					}
				}
				return true;
			});
		}
		ExecutorService threads = Executors.newFixedThreadPool(4);
		// invokeAll waits for all four tasks, and Future.get rethrows any exception from a task,
		// so a false result or a thrown error both fail the test.
		for (Future<Boolean> roundTrip : threads.invokeAll(roundTrips)) {
			assertTrue(roundTrip.get());
		}
		threads.shutdown();
	}

	private static void assertSwedishAndZuluFormats() throws Exception {
		// GregorianCalendar builds the time in the default zone, here Stockholm, where summer time
		// is two hours ahead of UTC, so 18:00 local becomes 16:00 in the Zulu string.
		Date summerEvening = new GregorianCalendar(2012, Calendar.JUNE, 28, 18, 0, 0).getTime();
		assertEquals("2012-06-28T16:00:00Z", DateUtils.toZuluString(summerEvening));
		assertEquals(summerEvening, DateUtils.parseZuluTimeFromString("2012-06-28T16:00:00Z"));
		// Day and month use Swedish month names, and the compact form packs year, month and day
		// without separators.
		assertEquals("28 juni", DateUtils.getDayMonth(summerEvening));
		assertEquals("18:00", DateUtils.getHourMinute(summerEvening));
		assertEquals("20120628", DateUtils.getYearMonthDayCompact(summerEvening));
		// An hour of 25 rolls over past midnight, giving 01:00 on the following day.
		assertEquals(new GregorianCalendar(2012, Calendar.JUNE, 29, 1, 0, 0).getTime(), DateUtils.getDateTime(summerEvening, 25, 0, 0));
	}

	@Test
	public void jsonUtilsFindKeysWhateverTheirCase() throws Exception {
		// Keys are stored in mixed and upper case, while every lookup below uses lower case.
		JSONObject json = new JSONObject("{\"Title\":\"Nyheter\",\"COUNT\":3,\"Items\":[1],\"Bad\":\"x\"}");
		assertEquals("Nyheter", JsonUtils.getStringCaseInsensitive(json, "title"));
		assertEquals(3, JsonUtils.getIntCaseInsensitive(json, "count"));
		assertEquals(1, JsonUtils.getArrayCaseInsensitive(json, "items").length());
		// Missing keys give type-specific fallbacks: an empty string, null for an object, false
		// for a boolean and the given default for the opt form.
		assertEquals("", JsonUtils.getStringCaseInsensitive(json, "missing"));
		assertNull(JsonUtils.getObjectCaseInsensitive(json, "missing"));
		assertFalse(JsonUtils.getBooleanCaseInsensitive(new JSONObject(), "missing"));
		assertEquals(9, JsonUtils.optLongCaseInsensitive(json, "missing", 9));
		// A key that is present but holds a non-numeric value raises JSONException instead of
		// falling back to the default.
		try {
			JsonUtils.optIntCaseInsensitive(json, "bad", 9);
			fail("a present value that is no number gave the default");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void ioUtilsCopyAndClose() throws Exception {
		// Anonymous subclasses can only write through a final reference, so the close flags live
		// in an array, index 0 for the input and 1 for the output.
		final boolean[] closed = new boolean[2];
		ByteArrayInputStream in = new ByteArrayInputStream(new byte[20000]) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream() {
			@Override
			public void close() {
				closed[1] = true;
			}
		};
		// The copy must move all 20000 bytes and close both streams.
		IoUtils.copyStreamAndClose(in, out);
		assertEquals(20000, out.size());
		assertTrue(closed[0] && closed[1]);
		// Null is accepted without an exception.
		IoUtils.closeAndIgnoreException(null);
		// The IOException thrown by close must be swallowed; if it escaped, the test would end
		// with an error.
		IoUtils.closeAndIgnoreException(new ByteArrayInputStream(new byte[0]) {
			@Override
			public void close() throws IOException {
				throw new IOException("broken");
			}
		});
	}

	@Test
	public void debugUtilsReadWhatTheyWroteAndGiveEmptyResultsForMissingFiles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// From Android 7 on, a file may no longer be opened readable by every other app.
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		DebugUtils.writeJsonFile(app, "debug.json", new JSONObject("{\"a\":1}"));
		assertEquals(1, DebugUtils.readJsonFile(app, "debug.json").getInt("a"));
		// A file that does not exist yields an empty JSONObject, and a missing property resource
		// an empty result, rather than an exception.
		assertEquals(0, DebugUtils.readJsonFile(app, "missing.json").length());
		assertTrue(DebugUtils.readPropertyFile("/missing.properties").isEmpty());

		PrintStream stderr = System.err;
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// System.err points at a buffer only for the duration of the write and is restored in
		// finally.
		System.setErr(new PrintStream(written));
		try {
			DebugUtils.writeJsonFileToStderr(new JSONObject("{\"a\":1}"));
			System.err.print("after");
			// Printing after the write and finding no error shows that writeJsonFileToStderr left
			// System.err open, since a PrintStream over a closed stream flags an error on its next
			// write.
			assertFalse(System.err.checkError());
		} finally {
			System.setErr(stderr);
		}
		// The JSON is pretty-printed with four-space indentation and no trailing newline, so the
		// marker follows the closing brace directly.
		assertEquals("{\n    \"a\": 1\n}after", written.toString());
	}

	@Test
	public void loggerTagsAreTheCallingClassCutTo23Characters() {
		// With no argument, getLogger tags entries with the calling class's simple name, and the
		// message is formatted from the pattern and its arguments.
		Logger.getLogger().warn("from %s", "test");
		assertEquals("from test", ShadowLog.getLogsForTag("UtilTest").get(0).msg);

		// The 28-character tag is cut to its first 23 characters.
		Logger.getLogger("AVeryLongClassNameForALogTag").error(new IllegalStateException("broken"), "failed %d", 1);
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("AVeryLongClassNameForAL").get(0);
		assertEquals(Log.ERROR, item.type);
		// The exception's text follows the formatted message with no separator in between.
		assertTrue(item.msg.startsWith("failed 1java.lang.IllegalStateException: broken"));

		// The debug call adds no entry, so the warning above is still the only one for this tag.
		Logger.getLogger(UtilTest.class).debug("hidden");
		assertTrue(ShadowLog.getLogsForTag("UtilTest").size() == 1);
	}

	@Test
	public void loggerWritesALongMessageWholeInParts() {
		// 9000 copies of the letter a followed by end make 9003 characters, long enough to be
		// split.
		String longMessage = new String(new char[9000]).replace('\0', 'a') + "end";
		Logger.getLogger("Long").warn("%s", longMessage);
		StringBuilder parts = new StringBuilder();
		for (ShadowLog.LogItem part : ShadowLog.getLogsForTag("Long")) {
			parts.append(part.msg);
		}
		// The message arrives as three separate entries, and joining them in order must give the
		// original text with nothing lost or added at the cuts.
		assertEquals(3, ShadowLog.getLogsForTag("Long").size());
		assertEquals(longMessage, parts.toString());
	}
}
