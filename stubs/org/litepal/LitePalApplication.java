/*
 * Stand-in for LitePal's LitePalApplication (org.litepal), which no registry reachable here
 * serves: an Application that hands its context to the Connector. Written from this app's calls.
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }
}
