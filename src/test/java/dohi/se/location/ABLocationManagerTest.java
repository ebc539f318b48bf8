/*
 * Robolectric tests of ABLocationManager, driving the shadow LocationManager with both providers
 * enabled and reading what the manager stores in the "Location" preferences. The manager is
 * expected to keep the last known location and to listen on GPS and network. It should drop GPS
 * after a fix or after a timeout, and stop entirely when gpsValue is false. A new update should be
 * kept only when it is better by the rules traced in one test. It should also fetch a keyword from
 * the URL stored under the geoads settings key.
 */
package dohi.se.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.ixdazo.Synchronizer;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import se.ixdazo.TestSupport;
import se.ixdazo.stub.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class ABLocationManagerTest {

	private static final String GPS = LocationManager.GPS_PROVIDER;
	private static final String NETWORK = LocationManager.NETWORK_PROVIDER;
	/**
	 * A fixed wall-clock base for the fixes' times, so each comparison depends only on the offsets
	 * added to it.
	 */
	private static final long NOW = 1700000000000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences locationPrefs = app.getSharedPreferences("Location", 0);
	private ShadowLocationManager locations;
	/**
	 * Minutes on the device's elapsed clock, raised by one for each simulated update.
	 */
	private long elapsedMinutes;

	@Before
	public void enableProviders() {
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(GPS, true);
		locations.setProviderEnabled(NETWORK, true);
	}

	private static Location location(String provider, double latitude, float accuracy, long time) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(18.06);
		location.setAccuracy(accuracy);
		location.setTime(time);
		return location;
	}

	private String storedLatitude() {
		return locationPrefs.getString("location_lat", null);
	}

	private String storedAfter(Location update) {
		// A minute apart on the device's clock, so that each update passes the 30 second interval
		update.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(++elapsedMinutes));
		locations.simulateLocation(update);
		// Runs the listener callbacks posted to the main looper before the stored value is read.
		ShadowLooper.idleMainLooper();
		return storedLatitude();
	}

	@Test
	public void keepsTheLastKnownLocationAndDropsGpsOnAFix() {
		locations.setLastKnownLocation(GPS, location(GPS, 59.2, 10, NOW));
		new ABLocationManager(app);
		assertEquals("59.2", storedLatitude());
		// Accuracy is stored as a float; a delta of 0 asks for an exact match.
		assertEquals(10f, locationPrefs.getFloat("location_accuracy", 0), 0);
		assertFalse(locations.getLocationUpdateListeners(GPS).isEmpty());
		assertFalse(locations.getLocationUpdateListeners(NETWORK).isEmpty());

		assertEquals("59.3", storedAfter(location(GPS, 59.3, 5, NOW + 1000)));
		// The GPS fix removes the GPS listener but leaves the network listener in place.
		assertTrue(locations.getLocationUpdateListeners(GPS).isEmpty());
		assertFalse(locations.getLocationUpdateListeners(NETWORK).isEmpty());
	}

	@Test
	public void withoutAGpsFixTheGpsProviderIsDroppedAfterItsTimeout() {
		new ABLocationManager(app);
		// Still listening after 19 seconds and gone after 21, so the GPS timeout falls between the
		// two.
		ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
		assertFalse(locations.getLocationUpdateListeners(GPS).isEmpty());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(locations.getLocationUpdateListeners(GPS).isEmpty());
		assertFalse(locations.getLocationUpdateListeners(NETWORK).isEmpty());
	}

	@Test
	public void gpsValueFalseStopsCollectingLocations() {
		ABLocationManager manager = new ABLocationManager(app);
		// Written after construction, so the switch takes effect only when updateLocationStatus
		// reads it; afterwards a new manager registers no listeners at all.
		app.getSharedPreferences("myAppPrefs", 0).edit().putBoolean("gpsValue", false).commit();
		manager.updateLocationStatus();
		assertTrue(locations.getLocationUpdateListeners().isEmpty());

		new ABLocationManager(app);
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void anUpdateIsKeptWhenNewerOrMoreAccurateWithinTheRules() {
		locations.setLastKnownLocation(GPS, location(GPS, 59.0, 100, NOW));
		new ABLocationManager(app);
		assertEquals("59.0", storedLatitude());

		// More accurate, but more than two minutes older
		assertEquals("59.0", storedAfter(location(NETWORK, 59.1, 5, NOW - 121000)));
		// A second newer and more accurate, 90 against 100, so it replaces 59.0.
		assertEquals("59.2", storedAfter(location(NETWORK, 59.2, 90, NOW + 1000)));
		// Newer and less accurate, but not by much, from the same provider
		assertEquals("59.3", storedAfter(location(NETWORK, 59.3, 150, NOW + 2000)));
		// The same from another provider
		assertEquals("59.3", storedAfter(location(GPS, 59.4, 200, NOW + 3000)));
		// More accurate, though older
		assertEquals("59.5", storedAfter(location(NETWORK, 59.5, 100, NOW + 1000)));
		// Newer, but much less accurate
		assertEquals("59.5", storedAfter(location(NETWORK, 59.6, 400, NOW + 4000)));
		// Much less accurate, but more than two minutes newer
		assertEquals("59.7", storedAfter(location(NETWORK, 59.7, 900, NOW + 200000)));
	}

	@Test
	public void aBetterLocationFetchesTheGeoAdsKeyword() throws Exception {
		WebStandIn geoAds = new WebStandIn(folder.getRoot());
		try {
			app.getSharedPreferences("myAppPrefs", 0).edit()
					.putString(Synchronizer.convertToOldKey("geoads"), "http://127.0.0.1:" + geoAds.getPort() + "/GeoAds/ws/").commit();
			locations.setLastKnownLocation(GPS, location(GPS, 59.33, 100, NOW));
			new ABLocationManager(app);
			// The keyword request runs as an AsyncTask, so the test waits for it before stopping
			// the server.
			TestSupport.finishAsyncTasks();
		} finally {
			// Stopped in finally, so the server's port is freed even when the wait fails.
			geoAds.stop();
		}
		// Expects the keyword from the server's answer to be stored and the update flag to be set
		// back to false.
		assertEquals("area_59_18", locationPrefs.getString("location_keyword", null));
		assertFalse(locationPrefs.getBoolean("location_hasbeenupdaten", true));
	}
}
