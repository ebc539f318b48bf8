/*
 * Tracks the device location and saves each fix that beats the previous best into the Location
 * preferences. It first picks the better last-known fix from the best coarse and fine providers,
 * then listens on every enabled provider except the passive one. The constructor reads the gps
 * setting and starts at once; updateLocationStatus can be called again to start or stop, and
 * deactivateLocationProviders stops. The LocationManager and listener fields are set and cleared
 * together. A delayed message 1 on GpsHandler drops the GPS provider if no GPS fix arrives within
 * 20 seconds, and a GPS fix drops it at once. Each saved fix starts a keyword fetch through
 * GeoAdsManager.
 */
package dohi.se.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.List;

import se.ixdazo.android.adapter.LocationAdapter;
import se.ixdazo.android.util.Logger;
import se.ixdazo.android.util.StringUtils;

public class ABLocationManager {
	    
	private static final Logger log = Logger.getLogger();
	
	/**
	 * These are the minimum time and distance between updates passed to requestLocationUpdates.
	 */
	private static final long UPDATE_TIME_MILLIS = 30000;
	private static final float UPDATE_DISTANCE_METERS = 50;
	/**
	 * GPS_TIMEOUT_MILLIS is the delay before message 1 removes the GPS provider.
	 * TIME_INTERVAL_MILLIS, two minutes, is how far apart two fix times must be for
	 * isBetterLocationInternal to call one significantly newer or older.
	 */
	private static final int GPS_TIMEOUT_MILLIS = 20000;
	private static final int TIME_INTERVAL_MILLIS = 120000;

	/**
	 * Provider names are compared with this string so the passive provider is never registered.
	 */
	public static final String PASSIVE_PROVIDER = "passive";

	private Context mContext;
	private Handler mGpsHandler;
	
	private LocationUpdateListener mLocationUpdateListener = null;
	private LocationManager mLocationManager = null;
	/**
	 * This is the best fix saved by this instance. It starts null, so the first non-null fix is
	 * always saved.
	 */
	private Location mLastLocation = null; 
	/**
	 * This is set once updateLocationStatus has found both providers and registered. It stops a
	 * second call from registering again, and it is cleared when listening stops.
	 */
	private boolean mLocationProviderIsActive = false; 
	/**
	 * This is the user setting read from gpsValue in myAppPrefs, and it is true when the key is
	 * missing.
	 */
	private boolean mGpsStatus = true;
	/**
	 * This is set when a GPS fix arrives, so the GpsHandler timeout then does nothing. Nothing in
	 * this class sets it back to false.
	 */
	private boolean 	gpsLocationRetrieved = false;
	private SharedPreferences locationPrefs;
	private GeoAdsManager mGeo;
	

	/**
	 * The handler, the preferences and GeoAdsManager are built before updateLocationStatus runs,
	 * because that call and the fixes it saves use all of them.
	 */
	public ABLocationManager(Context context) {
	        mContext = context;
	        mGpsHandler = new GpsHandler(this);
	        locationPrefs = mContext.getSharedPreferences("Location", Context.MODE_PRIVATE);
	        mGeo = new GeoAdsManager(mContext);
	        updateLocationStatus();
	}

	 
	/*
	 * Combined criterias are used to find the best location possible. These algorithm's are based on Androids awarness / GPS metod's.
	 */
	private static boolean isBetterLocation(Location location, Location currentBestLocation) {
	    
		log.debug("location = %s", location);
		log.debug("current best location = %s", currentBestLocation);
		
		boolean isBetterLocation = isBetterLocationInternal(location, currentBestLocation);
		log.debug("location is %s than current best location", isBetterLocation ? "better" : "worse");
		return isBetterLocation;
	}

	
	/**
	 * A missing best fix makes the candidate win, even a null one. Otherwise a null candidate
	 * loses and one more than two minutes older loses. A candidate wins if it is significantly
	 * newer or more accurate, if it is newer and not less accurate, or if it is newer, from the
	 * same provider and at most 200 m less accurate. Example: a fix 30 s newer from the same
	 * provider, accuracy 250 against 100, gives a delta of 150, which is not over 200, so it wins.
	 */
	private static boolean isBetterLocationInternal(Location location, Location currentBestLocation) {
	
		 final int SIGNIFICANT_DISTANCE_METERS = 200;
		 boolean isBetterLocation = false;
		
		 if (currentBestLocation == null) {
		        // A new location is always better than no location
		        return true;
		 }
		 else if (location == null) {
			 return false;
		 }
		 
		 long timeDelta = location.getTime() - currentBestLocation.getTime();
		 boolean isSignificantlyNewer = timeDelta > TIME_INTERVAL_MILLIS;
		 boolean isSignificantlyOlder = timeDelta < -TIME_INTERVAL_MILLIS;
		 boolean isNewer = timeDelta > 0;
		
		 // A significantly newer fix is marked better here. The accuracy checks below can only set
		 // true, so it stays better.
		 if (isSignificantlyNewer) {
			 isBetterLocation = true;
		 }
		 // This else belongs to the older check, so it also runs for significantly newer fixes.
		 if (isSignificantlyOlder) {
			 isBetterLocation = false;
		 }
	
		 
		 else {
				
			 		// Accuracy is a radius in meters, so a positive delta means a worse fix. The
			 		// int cast drops the fraction: 10.8 minus 10.1 gives 0, which counts as equal
			 		// accuracy.
			 		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			        boolean isLessAccurate = accuracyDelta > 0;
			        boolean isMoreAccurate = accuracyDelta < 0;
			        boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANT_DISTANCE_METERS;
			        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
				
				if(isMoreAccurate) {
					isBetterLocation = true;
				}
				
				else if ((isNewer && !isLessAccurate)) {
					isBetterLocation = true;
			    }
			    else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			    	isBetterLocation = true;
			    }
			 
		 }
		 return isBetterLocation;
	
	}

	/**
	 * Two null providers count as the same provider.
	 */
	private static boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}

	/**
	 * The active flag is cleared only when listening was set up, so a later updateLocationStatus
	 * can start again.
	 */
	public void deactivateLocationProviders() {
	        if (hasLocationHandlerSetup()) {
	            tearDownLocationHandler();
	            mLocationProviderIsActive = false;
	        }
	}

	private boolean hasLocationHandlerSetup() {
	        return mLocationManager != null && mLocationUpdateListener != null;
	}

	/**
	 * Updates and any pending GPS timeout are removed before both references are dropped, because
	 * removeUpdates needs the manager and the listener.
	 */
	private void tearDownLocationHandler() {
	        mLocationManager.removeUpdates(mLocationUpdateListener);
	        mGpsHandler.removeMessages(1);
	        mLocationUpdateListener = null;
	        mLocationManager = null;
	}

	
	/**
	 * The gps setting is read again on each call. When it is on and nothing is active, the better
	 * last-known fix of the two providers is saved if it beats mLastLocation, and then every
	 * provider is registered. When it is off, listening is torn down. If either provider is
	 * missing, the flag stays false and nothing is registered, so a later call tries again.
	 */
	public void updateLocationStatus() {
		    SharedPreferences prefs = mContext.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
	        mGpsStatus = prefs.getBoolean("gpsValue", true);
	
	        if (mGpsStatus && !mLocationProviderIsActive) {
	        	
	        	log.debug("Initializing listeners");
	            	if (!hasLocationHandlerSetup()) {
	                	setupLocationHandler();
	            	}
	            
	            	String coarseProvider = getBestProviderFromType(Criteria.ACCURACY_COARSE);
	            	String fineProvider = getBestProviderFromType(Criteria.ACCURACY_FINE);
	
	            	log.debug("coarse provider = %s, fine provider = %s", coarseProvider, fineProvider);
	            	if(gotTwoProviders(coarseProvider, fineProvider)) {
	                	mLocationProviderIsActive = true;
	                	Location coarseLoc = getLastKnownLocation(coarseProvider);
	                	
	                	Location location;
	                	// When both criteria give the same provider, one lookup is enough.
	                	if(coarseProvider.equals(fineProvider)) {
	                		location = coarseLoc;
	                		log.debug("location = %s", getLongLat(location));
	                	}
	                	else {
	                		Location fineLoc = getLastKnownLocation(fineProvider);
	                		// If fineLoc is null, isBetterLocation returns true and the coarse fix
	                		// is used. If only coarseLoc is null, the fine fix is used.
	                		location = isBetterLocation(coarseLoc, fineLoc) ? coarseLoc : fineLoc;
	                		log.debug("fine location = %s", getLongLat(fineLoc));
	                		log.debug("coarse location = %s", getLongLat(coarseLoc));
	                		log.debug("best location = %s", getLongLat(location));
	                	}
	                	
	                	if (location != null) {

	                    	//update shared prefs. with most recent location info
	                    	saveCoordinateIfBetterThanOld(location);
	                		
	                	}
                                    
	                    // Registration happens even when neither provider has a last-known fix.
	                    launchAllAvaibleLocationProviders();
	            	}
	        	}
	        
	        	else if (!mGpsStatus) {// Turn off location updates:
	                mLocationProviderIsActive = false;
	                if (hasLocationHandlerSetup()) {
	                        tearDownLocationHandler();
	                }
	                log.debug("Not collecting locations");
	        	}
	        }

	private static String getLongLat(Location location) {
	        if(location == null) {
	                return "null";
	        }
	        else {
	                return Double.toString(location.getLongitude()) + "," + Double.toString(location.getLatitude());
	        }
	}
	    
	/**
	 * An unknown provider or a missing location permission gives null here instead of an
	 * exception.
	 */
	private Location getLastKnownLocation(String provider) {
	        try {
	                return mLocationManager.getLastKnownLocation(provider);
	        } catch (IllegalArgumentException e) {
	                log.error(e, "Failed to get location for provider = %s", provider);
	        } catch (SecurityException e) {
	                log.error(e, "Failed to get location for provider = %s", provider);
	        }
	        return null;
	}

	private void setupLocationHandler() {
	        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
	        mLocationUpdateListener = new LocationUpdateListener();
	}

	private static boolean gotTwoProviders(String coarseProvider, String fineProvider) {
	        return (StringUtils.isNotEmpty(coarseProvider) && StringUtils.isNotEmpty(fineProvider));
	}
	
	/*
	 * Get the best location provider (GPS / Network) with same accuracy as criterias.
	 */
	private String getBestProviderFromType(int criteraType) {
	        return getBestProvider(mLocationManager, createCriteriaFromType(criteraType));
	}

	private static Criteria createCriteriaFromType(int criteriaType) {
	        Criteria criteria = new Criteria();
	        criteria.setAccuracy(criteriaType);
	        return criteria;
	}

	/**
	 * Only enabled providers are considered, because the second argument is true. Any exception is
	 * logged and null is returned, which gotTwoProviders then rejects.
	 */
	private static String getBestProvider(LocationManager locationManager, Criteria criteria) {
	        String provider = null;
	        try {
	                provider = locationManager.getBestProvider(criteria, true);
	        } catch (Exception e) {
	                log.error(e, "Failed to get best provider for criteria = %s", criteria);
	        }
	        return provider;
	}

	private List<String> getLocationProvidersToUse() {
	        List<String> providers = mLocationManager.getProviders(true);
	        log.debug("providers = %s", providers);
	        return providers;
	}
	    
	/*
	 * Three properties is set when a location update is requested:
	 * 1. Provider name = every enabled provider except the passive one
	 * 2. Update interval in milliseconds.
	 * 3. Update intervall on location change. 50 meters in this case, if a new location occurs within this area it won't be updated.
	 */
	private void launchAllAvaibleLocationProviders() {
	        // Existing registrations are removed first so that no provider is registered twice.
	        // Each GPS registration also schedules message 1 to fire after 20 s.
	        if (hasLocationHandlerSetup()) {
	            	log.debug("Removing the listener");
	                mLocationManager.removeUpdates(mLocationUpdateListener);
	                for(String provider : getLocationProvidersToUse()) {
	                    if(!isPassiveProvider(provider)) { 
	                          requestLocationUpdatesForProvider(provider);
	                          if(isGpsProvider(provider)) {
	                            	log.debug("Send delayed message");
	                                mGpsHandler.sendEmptyMessageDelayed(1, GPS_TIMEOUT_MILLIS);
	                          }
	                    }
	            }
	        }
	}

	/**
	 * The listener is shared, so removeUpdates drops every provider. The loop then registers each
	 * enabled provider again except providerToRemove and the passive one.
	 */
	private void removeLocationProvider(String providerToRemove) {     
	        if (hasLocationHandlerSetup()) {
	            	log.debug("Removed all location providers");
	                mLocationManager.removeUpdates(mLocationUpdateListener);
	                for(String provider : getLocationProvidersToUse()) {
	                       if (provider.compareTo(providerToRemove) != 0) {
	                              if(!isPassiveProvider(provider)) {
	                                     requestLocationUpdatesForProvider(provider);
	                              }
	                       }
	                }
	        }
	}

	private void requestLocationUpdatesForProvider(String provider) {
	        log.debug("Re requesting updates for provider = %s", provider);
	        mLocationManager.requestLocationUpdates(provider, UPDATE_TIME_MILLIS, UPDATE_DISTANCE_METERS, mLocationUpdateListener);
	}

	private static boolean isGpsProvider(String provider) {
	        return provider.compareTo(LocationManager.GPS_PROVIDER) == 0;
	}

	private static boolean isPassiveProvider(String provider) {
	        return provider.compareTo(PASSIVE_PROVIDER) == 0;
	}
	    
	//Stores the location in the location preferences if it beats the last one
	private void saveCoordinateIfBetterThanOld(Location location) {
	        if (null == location) {
	                log.warn("setCurrentCoordinates: Got called with a null location");
	        }
	        else {
	        	
	         // Determine whether new location is better than current best estimate
	                if (isBetterLocation(location, mLastLocation)) {
	                		// Update current best estimate.
	                       SharedPreferences.Editor editor = locationPrefs.edit();
	                        editor.putString("location_lat", Double.toString(location.getLatitude()));
	                        editor.putString("location_lng", Double.toString(location.getLongitude()));
	                        editor.putFloat("location_accuracy",location.getAccuracy());
	                        editor.putLong("location_timestamp", location.getTime());
	                        // This flag tells FetchGeoAdKeyword that there is a fix to look up.
	                        // The fetch clears it after a non-null answer.
	                        editor.putBoolean("location_hasbeenupdaten",true);
	                        // commit writes synchronously, so all values are stored before the
	                        // background fetch is started.
	                        editor.commit();
	                        mLastLocation = location;
	                        
	                        //Fetch geoads keyword when new location has been found
	                        mGeo.new FetchGeoAdKeyword().execute();
	                        
	                }
	        
	        }
	}
	
	
	/**
	 * The manager is held weakly so that a pending delayed message does not keep it alive. If it
	 * has been collected, the message is ignored.
	 */
	private static class GpsHandler extends Handler {
	        private final WeakReference<ABLocationManager> ref;
	
	        public GpsHandler(ABLocationManager reference) {
	                ref = new WeakReference<ABLocationManager>(reference);
	        }
	
	        @Override
	        public void handleMessage(Message msg) {
	        	
	                ABLocationManager locationManager = ref.get();
	                if (locationManager != null) {
	                        log.debug("Received message: what = %s", msg.what);
	                        if (msg.what == 1) {
	                                // The GPS provider is removed only when no GPS fix came before
	                                // the timeout.
	                                if(locationManager.gpsLocationRetrieved == false) {
	                                        log.debug("Removing gps provider");
	                                        locationManager.removeGpsLocationProvider();
	                                }
	                        }
	                }
	        }
	}
	
	private static boolean locationIsGpsProvided(Location location) {
	        return location.getProvider().equals(LocationManager.GPS_PROVIDER);
	}

	private void removeGpsLocationProvider() {	
	        log.debug("removing %s location provider", LocationManager.GPS_PROVIDER);
	        removeLocationProvider(LocationManager.GPS_PROVIDER);
	}
	
	/*
	 * onLocationChanged will only be called if the properties for when a location notification should be sent is fulfilled.
	 */
	private class LocationUpdateListener extends LocationAdapter {
	        /**
	         * Every fix goes through the same best-fix check. A GPS fix then stops GPS updates
	         * while the other providers keep running, and it marks gpsLocationRetrieved so the
	         * timeout does nothing.
	         */
	        @Override
	        public void onLocationChanged(Location loc) {
	                log.debug("onLocationChanged: location = %s", loc);
	                saveCoordinateIfBetterThanOld(loc);
	                if(locationIsGpsProvided(loc)) {
	                        log.debug("GPS position retrieved");
	                        removeGpsLocationProvider();
	                        gpsLocationRetrieved = true;
	                }
	        }
	}
}
