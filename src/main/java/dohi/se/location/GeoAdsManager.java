/*
 * Looks up an ad keyword for the last saved location from a web service and stores it in the
 * Location preferences. FetchGeoAdKeyword reads the service base URL and the previous keyword on
 * the UI thread. In the background it then reads the saved coordinates and calls getAdKeyword. On
 * a non-null answer it saves the keyword and clears location_hasbeenupdaten, so the same fix is
 * not looked up again. getAdKeyword returns the first array element's keyword, an empty string for
 * an empty answer, and null on network or parsing errors. The constructor also starts a
 * Synchronizer over the app preferences.
 */
package dohi.se.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.ixdazo.Synchronizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.ixdazo.android.util.Logger;

public class GeoAdsManager {

	private static final Logger log = Logger.getLogger();
	private SharedPreferences appPrefs, locationPrefs;
	/**
	 * This is the last keyword. It is loaded from preferences before each fetch and replaced after
	 * a non-null answer.
	 */
	protected String mAdCurrentKeyword = "None";
	/**
	 * onPreExecute fills this before getAdKeyword reads it, so getAdKeyword is only meaningful
	 * inside a FetchGeoAdKeyword run.
	 */
	protected String geoAdsURL = "";
	private Context	mContext = null;
	
	public GeoAdsManager(Context context) {
		
		mContext = context;
	    appPrefs = mContext.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
		locationPrefs = mContext.getSharedPreferences("Location", Context.MODE_PRIVATE);
		//Synchronize WS URL
		new Synchronizer("http://www.newsapp.example/svn/mobile/geoAds/wsurl.xml", appPrefs).execute();
	
	}
	
	/**
	 * Builds a GET request on geoAdsURL with 3 s connect and read timeouts. The query holds
	 * latitude, longitude, accuracy, distinct=true, requestFrom and deviceString, encoded as
	 * UTF-8. For example, latitude 59.3 and longitude 18.0 become
	 * latitude=59.3&longitude=18.0&accuracy=… after getAd?.
	 */
	private String getAdKeyword(double mylatitude,double mylongitude,float accuracy){
      try{
            
      HttpParams httpParameters = new BasicHttpParams();
      // Set the timeout in milliseconds until a connection is established.
      int timeoutConnection = 3000;
      HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
      // Set the default socket timeout (SO_TIMEOUT) 
      // in milliseconds which is the timeout for waiting for data.
      int timeoutSocket = 3000;
      HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("latitude", String
                        .valueOf(mylatitude)));  
            nameValuePairs.add(new BasicNameValuePair("longitude", String
                        .valueOf(mylongitude)));
            nameValuePairs.add(new BasicNameValuePair("accuracy", String
                    .valueOf(accuracy)));
            nameValuePairs.add(new BasicNameValuePair("distinct", String
                    .valueOf(true)));
            nameValuePairs.add(new BasicNameValuePair("requestFrom", "App"));
            nameValuePairs.add(new BasicNameValuePair("deviceString", "Android"));

            String urlString = geoAdsURL + URLEncodedUtils.format(nameValuePairs, "utf-8");
            log.debug("geoads url = %s", urlString);
            HttpGet httpget = new HttpGet(new URI(urlString));

          
            if(geoAdsURL != null && httpget.getURI() != null){
            	
                  HttpResponse response = httpclient.execute(httpget);
                  HttpEntity entity = response.getEntity();
                 // A Simple JSON Response Read
                  BufferedReader reader = new BufferedReader( new InputStreamReader(entity.getContent()));
                  
                  String line = null;
                  StringBuilder builder = new StringBuilder();
                  
                  try{
                  // A newline is added back after each line so the whole body is rebuilt before it
                  // is parsed.
                  while((line = reader.readLine())!=null){
                        builder.append(line + "\n");
                  }
                  
                  reader.close(); 
                  // release the connection before the client is shut down
                  entity.consumeContent();
                  }
                  finally{
                        // closes the connection, also when the read fails
                        httpclient.getConnectionManager().shutdown();
                  }
                  // The body must be a JSON array. Anything else throws JSONException, and the
                  // outer catch returns null.
                  JSONArray keywordobj = new JSONArray(builder.toString());
            try{
                  if(keywordobj.length()!=0){
                  JSONObject obj = keywordobj.getJSONObject(0);
                  // optString gives an empty string when the key is missing, and that empty string
                  // is returned as the answer.
                  String keyword = obj.optString("keyword");
                  // error case:
                  if(keyword.length()==0){
                	  return "";
                  }

                  return keyword;   
                  }
                  else{
                        return "";
                  }
            }
            catch(JSONException e){
                 // Null tells the caller the lookup failed, so the stored keyword and the update
                 // flag are left alone.
                 return null;
            }

        } else{
             return "";
        }
     		
      }
      catch(ClientProtocolException ex) {
          return null;
      }catch(IOException ioe){
          return null;
      } catch (JSONException e) {
          return null;
      } catch (URISyntaxException e) {
          return null;
      } catch(IllegalStateException e){
          return null;
      }
	}

	protected class FetchGeoAdKeyword extends AsyncTask<Void, String, Void>{

		
		@Override
		protected void onPreExecute() {
			// This runs on the UI thread before the background work. The default URL is used when
			// the preference is absent, and getAd? is appended so that getAdKeyword can add the
			// encoded query directly.
			geoAdsURL = appPrefs.getString(Synchronizer.convertToOldKey("geoads"), "http://geoads.example/GeoAds/ws/");
			geoAdsURL += "getAd?";
			mAdCurrentKeyword = locationPrefs.getString("location_keyword", "");
			log.debug("geoAdsUrl = %s", geoAdsURL);
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// Nothing is fetched unless a new fix was saved since the last non-null answer.
			boolean locationUpdated = locationPrefs.getBoolean("location_hasbeenupdaten", false);
			if (locationUpdated) {
				// The MAX_VALUE defaults apply only if the flag is set without coordinates.
				// saveCoordinateIfBetterThanOld writes the flag and the coordinates together.
				double lat = Double.valueOf(locationPrefs.getString(
						"location_lat", String.valueOf(Double.MAX_VALUE)));
				double lng = Double.valueOf(locationPrefs.getString(
						"location_lng", String.valueOf(Double.MAX_VALUE)));
				float accuracy = locationPrefs.getFloat("location_accuracy",
						Float.MAX_VALUE);
				String keyword = getAdKeyword(lat, lng, accuracy);
				SharedPreferences.Editor editor = locationPrefs.edit();
				// A null keyword leaves the flag set, so the next fetch tries again. An empty
				// keyword is stored and ends the retries for this fix.
				if(keyword != null) {
					mAdCurrentKeyword = keyword;
					editor.putString("location_keyword", mAdCurrentKeyword);
					editor.putBoolean("location_hasbeenupdaten", false);
					editor.commit();
				}
			}
			return null;
		}
		
	}
}
