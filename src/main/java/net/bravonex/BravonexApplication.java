/*
 * Holds process-wide state for the app: a static reference to itself so other code can reach a
 * Context, an analytics tracker, a premium flag and a list of strings kept through addConversion
 * and setConversion. onCreate must run before any of it is used: it stores the instance,
 * initializes the shared-preferences helper and the Prefs library, starts crash reporting tagged
 * with the build time and commit, then creates the tracker. The premium flag and the list live
 * only in memory, so each process start resets them to false and empty.
 */
package net.bravonex;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.orm.SugarApp;
import com.pixplicity.easyprefs.library.Prefs;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import net.bravonex.Utils.SharedPreferencesUtil;

public class BravonexApplication extends SugarApp {
    private static Application instance;
    private Tracker mTracker;

    private boolean mIsPremium;
    private ArrayList<String> mConversions;

    /**
     * Gets the application instance.
     *
     * @return the application instance
     */
    public static Application getInstance() {
        return instance;
    }

    /**
     * Gets the application context. Throws exception if the app isn't created yet
     *
     * @return the application context
     */
    public static Context getContext() {
        // Until onCreate has stored the instance this throws instead of returning a null context.
        if (getInstance() == null) {
            throw new RuntimeException("Application is not initialized");
        }
        return getInstance().getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From this point on getContext works for the rest of the process.
        instance = this;
        SharedPreferencesUtil.init(this);

        Fabric.with(this, new Crashlytics());
        Crashlytics.setString("Build time", BuildConfig.BUILD_TIME);
        Crashlytics.setString("Git SHA", BuildConfig.GIT_SHA);

        new Prefs.Builder()
                .setContext(this)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        mIsPremium = false;
        mConversions = new ArrayList<>();
        mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
    }

    /**
     * Synchronized so two threads cannot both find the field null and build separate trackers; the
     * configured branch runs only when no tracker exists yet.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.enableAutoActivityReports(this);

            mTracker = analytics.newTracker(R.xml.global_tracker);
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.enableAutoActivityTracking(true);
            mTracker.enableExceptionReporting(true);
        }
        return mTracker;
    }

    public boolean isPremium() {
        return mIsPremium;
    }

    public void setIsPremium(boolean isPremium) {
        mIsPremium = isPremium;
    }

    public ArrayList<String> getConversions() {
        // Returns the field itself, so changes made by a caller show up for every other user of
        // the list.
        return mConversions;
    }

    public void addConversion(int index, String url) {
        // The index must lie between 0 and the current size; later entries shift one place right,
        // and any other index throws IndexOutOfBoundsException.
        mConversions.add(index, url);
    }

    public void setConversion(int index, String url) {
        // Unlike addConversion, the index must already exist (below the size), otherwise
        // IndexOutOfBoundsException is thrown.
        mConversions.set(index, url);
    }
}
