/*
 * Application subclass whose startup does nothing beyond running the inherited onCreate.
 */
package se.ixdazo.tv;

import com.ixdazo.BasicWebApplication;

public class TvApplication extends BasicWebApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }


}
