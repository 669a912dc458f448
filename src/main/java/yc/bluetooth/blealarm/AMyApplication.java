/*
 * Android application class that, at startup, opens the LitePal database, installs the crash
 * handler and loads saved alarm settings from shared preferences into static Config fields,
 * rebuilding the chosen ringtone. Lifecycle callbacks then track every created activity in a local
 * list and in ActivityStack. Creating MainActivity again finishes all tracked activities, leaving
 * it as the only entry. The shared alert popup is fetched lazily and closed whenever an activity
 * is created over another, stopped or destroyed.
 */
package yc.bluetooth.blealarm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePalApplication;
import org.litepal.tablemanager.Connector;

import yc.bluetooth.blealarm.model.Ringtone;
import yc.bluetooth.blealarm.pop.AlertPopwindow;
import yc.bluetooth.blealarm.utils.ActivityStack;
import yc.bluetooth.blealarm.utils.Config;
import yc.bluetooth.blealarm.utils.CrashHandler;

public class AMyApplication extends LitePalApplication {

    private static AMyApplication instance;
    /**
     * Activities created since the last MainActivity, in creation order; entries leave on destroy
     * or when MainActivity resets the list.
     */
    private List<Activity> activityList = new ArrayList<>();
    public static final int GOOGLE_MAP = 1;
    public static final int GAODE_MAP = 2;
    private int mapType = GOOGLE_MAP;
    public SharedPreferences sp;
    public SharedPreferences.Editor editor;
    private Activity baActivty;
    private AlertPopwindow alertPopwindow;

    public AMyApplication() {
    }

    /**
     * Before onCreate runs this builds a bare object with no attached context; afterwards it
     * returns the framework-created application stored at onCreate.
     */
    public static AMyApplication getInstance() {
        if (null == instance) instance = new AMyApplication();
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Connector.getDatabase();
        // Set after the database is opened and before the callbacks are registered, so callbacks
        // and later callers see the real application.
        instance = this;
        CrashHandler.getInstance().init(getApplicationContext());
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        SharedPreferences preferences = getSharedPreferences(Config.SharePreKey, Context.MODE_PRIVATE);
        boolean disconnectAlarm = preferences.getBoolean(Config.AlermKey, false);
        Config.isAlermByDisconnect = disconnectAlarm;//是否断开连接就提示
        // With no stored value the double-click setting defaults to 100.
        Config.curDoubleClickValue = preferences.getInt(Config.DoubleClicke, 100);

        String ringUrl = preferences.getString(Config.AlermUriKey, "");
        // An empty stored URI means no ringtone was saved, so Config.ringtone keeps whatever value
        // it already had.
        if(!ringUrl.equals("")){
            Uri ringUri = Uri.parse(ringUrl);
            String name = preferences.getString(Config.AlermNameKey, "");
            Ringtone ringtone = new Ringtone();
            ringtone.url = ringUri;
            ringtone.name = name;
            ringtone.ringtone = RingtoneManager.getRingtone(this, ringUri);
            Config.ringtone = ringtone;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can be loaded by the startup
        // code.
        MultiDex.install(base);
    }

    @Override
    public void onTerminate() {
        unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        super.onTerminate();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            Log.d("AMyApplication", activity.getLocalClassName()+"被创建了");
            // getLocalClassName is the name relative to the app package. For example, with the
            // list holding MainActivity and a detail screen, a new MainActivity finishes both and
            // the list becomes just the new one.
            if (activity.getLocalClassName().equals("MainActivity")) {
                if (activityList.size() == 0) {
                    activityList.add(activity);
                } else {
                    for (Activity trackedActivity : activityList) {
                        Log.d("AMyApplication", trackedActivity.getLocalClassName()+"被强制清除了");
                        trackedActivity.finish();
                    }
                    activityList.clear();
                    activityList.add(activity);
                }
            } else {
                activityList.add(activity);
            }
            baActivty = activity;
            // The popup check is skipped for the first activity, since nothing is on the stack
            // yet.
            if (ActivityStack.getTopActivity() != null) {
                if (alertPopwindow == null) {
                    alertPopwindow = AlertPopwindow.getInstence(getApplicationContext());
                }
                if (alertPopwindow.isShowing()) alertPopwindow.closePop();
            }
            ActivityStack.pushActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        // Closing here keeps the popup from staying attached to a window that is no longer
        // visible.
        @Override
        public void onActivityStopped(Activity activity) {
            if (alertPopwindow == null) {
                alertPopwindow = AlertPopwindow.getInstence(getApplicationContext());
            }
            if (alertPopwindow.isShowing()) alertPopwindow.closePop();

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (alertPopwindow == null) {
                alertPopwindow = AlertPopwindow.getInstence(getApplicationContext());
            }
            if (alertPopwindow.isShowing()) alertPopwindow.closePop();
            // Removal from the list does nothing if the activity was already cleared by a
            // MainActivity reset; it is still taken off ActivityStack.
            activityList.remove(activity);
            ActivityStack.removeAcitivity(activity);
        }
    };
}
