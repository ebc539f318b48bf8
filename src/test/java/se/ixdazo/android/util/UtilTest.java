package se.ixdazo.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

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
		assertEquals("\ta\n\tb\n\t", StringUtils.indentParagraph("a\r\n\r\nb\n"));
		assertTrue(StringUtils.isEmpty(" \t"));
		assertTrue(StringUtils.isNotEmpty(" a"));
		assertEquals("a\nb", StringUtils.inputStreamToString(new ByteArrayInputStream("a\r\nb\n".getBytes())));
		assertEquals("Stockholm", StringUtils.toCapitalize("sTOCKHOLM"));
		assertEquals("ÅÄÖ", StringUtils.toUpperCase("åäö"));
		assertEquals(-1, StringUtils.toInteger("3000000000"));
		assertEquals(7, StringUtils.toInteger(null, 7));
		assertEquals("1, null, 3", StringUtils.stringify(Arrays.asList(1, null, 3), ", "));
		try {
			StringUtils.base64decode("d3NjbGllbnQ=");
			fail("the hidden credentials were decoded");
		} catch (Base64.Base64DecoderException expected) {
		}
	}

	@Test
	public void dateUtilsKeepTheirRules() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
		try {
			assertSwedishAndZuluFormats();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private static void assertSwedishAndZuluFormats() throws Exception {
		Date summerEvening = new GregorianCalendar(2012, Calendar.JUNE, 28, 18, 0, 0).getTime();
		assertEquals("2012-06-28T16:00:00Z", DateUtils.toZuluString(summerEvening));
		assertEquals(summerEvening, DateUtils.parseZuluTimeFromString("2012-06-28T16:00:00Z"));
		assertEquals("28 juni", DateUtils.getDayMonth(summerEvening));
		assertEquals("18:00", DateUtils.getHourMinute(summerEvening));
		assertEquals("20120628", DateUtils.getYearMonthDayCompact(summerEvening));
		assertEquals(new GregorianCalendar(2012, Calendar.JUNE, 29, 1, 0, 0).getTime(), DateUtils.getDateTime(summerEvening, 25, 0, 0));
	}

	@Test
	public void jsonUtilsFindKeysWhateverTheirCase() throws Exception {
		JSONObject json = new JSONObject("{\"Title\":\"Nyheter\",\"COUNT\":3,\"Items\":[1],\"Bad\":\"x\"}");
		assertEquals("Nyheter", JsonUtils.getStringCaseInsensitive(json, "title"));
		assertEquals(3, JsonUtils.getIntCaseInsensitive(json, "count"));
		assertEquals(1, JsonUtils.getArrayCaseInsensitive(json, "items").length());
		assertEquals("", JsonUtils.getStringCaseInsensitive(json, "missing"));
		assertNull(JsonUtils.getObjectCaseInsensitive(json, "missing"));
		assertFalse(JsonUtils.getBooleanCaseInsensitive(new JSONObject(), "missing"));
		assertEquals(9, JsonUtils.optLongCaseInsensitive(json, "missing", 9));
		try {
			JsonUtils.optIntCaseInsensitive(json, "bad", 9);
			fail("a present value that is no number gave the default");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void ioUtilsCopyAndClose() throws Exception {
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
		IoUtils.copyStreamAndClose(in, out);
		assertEquals(20000, out.size());
		assertTrue(closed[0] && closed[1]);
		IoUtils.closeAndIgnoreException(null);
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
		DebugUtils.writeJsonFile(app, "debug.json", new JSONObject("{\"a\":1}"));
		assertEquals(1, DebugUtils.readJsonFile(app, "debug.json").getInt("a"));
		assertEquals(0, DebugUtils.readJsonFile(app, "missing.json").length());
		assertTrue(DebugUtils.readPropertyFile("/missing.properties").isEmpty());
	}

	@Test
	public void loggerTagsAreTheCallingClassCutTo23Characters() {
		Logger.getLogger().warn("from %s", "test");
		assertEquals("from test", ShadowLog.getLogsForTag("UtilTest").get(0).msg);

		Logger.getLogger("AVeryLongClassNameForALogTag").error(new IllegalStateException("broken"), "failed %d", 1);
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("AVeryLongClassNameForAL").get(0);
		assertEquals(Log.ERROR, item.type);
		assertTrue(item.msg.startsWith("failed 1java.lang.IllegalStateException: broken"));

		Logger.getLogger(UtilTest.class).debug("hidden");
		assertTrue(ShadowLog.getLogsForTag("UtilTest").size() == 1);
	}
}
