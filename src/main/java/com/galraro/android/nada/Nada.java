/*
 * Initialises app-wide services once per process and exposes the application context and the
 * analytics tracker through static fields. onCreate starts crash reporting, Twitter, install and
 * conversion tracking, then builds the Google Analytics tracker and passes it to GlobalCache.
 * After that it prepares the data model and both APIs, clears the player cache and checks the
 * cache size. Screen names are sent by hand through setScreenName, which needs onCreate to have
 * set tracker first.
 */
package com.galraro.android.nada;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.galraro.application.TunedApplication;
import com.galraro.android.api.MetadataAPI;
import com.galraro.android.api.ServicesAPI;
import com.galraro.android.model.DataModel;
import com.galraro.android.nada.widgetprovider.clock.WidgetAction;
import com.galraro.android.util.CacheUtils;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.PlayerCache;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

public class Nada  extends TunedApplication {

    public static Context context;
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    public static String currentScreenName;

    // TWITTER CONSTANTS //
    public static final String TWITTER_KEY = "TWITTER_KEY_PLACEHOLDER";
    /**
     * Passed with TWITTER_KEY to TwitterAuthConfig, which Fabric uses when it starts Twitter in
     * onCreate.
     */
    public static final String TWITTER_SECRET = "TWITTER_SECRET_PLACEHOLDER";

    public void onCreate() {
        super.onCreate();

        TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
        Fabric.with(this, new Crashlytics(), new Twitter(authConfig));
        AppsFlyerLib.getInstance().startTracking(this, "APPSFLYER_DEV_KEY_PLACEHOLDER");
        AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), "ADWORDS_CONVERSION_ID_PLACEHOLDER", "ADWORDS_CONVERSION_LABEL_PLACEHOLDER", "0.00", false);

        // Stored so static helpers can reach a Context through getContext; it stays null until
        // this line runs.
        context = this;
        WidgetAction.setupIntentUtils(this);
        analytics = GoogleAnalytics.getInstance(this);
        // Batches hits and sends them every 60 seconds instead of one at a time.
        analytics.setLocalDispatchPeriod(60);  // 1 minute.

        tracker = analytics.newTracker("GA_TRACKING_ID_PLACEHOLDER");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        // Automatic activity tracking is off, so screens reach analytics only through
        // setScreenName followed by an explicit hit.
        tracker.enableAutoActivityTracking(false);

        GlobalCache.setTracker(tracker);

        // The build environment is set before the two APIs are initialised, which keeps this
        // order.
        DataModel.initialiseBuildEnvironment(this);
        MetadataAPI.initialiseAPI();
        ServicesAPI.initialiseAPI();

        // Null clears the saved tracks and station, so each process starts with no current
        // playback.
        PlayerCache.setCurrentTracks(null, this);
        PlayerCache.setCurrentStation(null, this);

        CacheUtils.checkCacheSize(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load once startup code uses them.
        MultiDex.install(this);
    }

    public static Context getContext() {
        return context;
    }

    public static void setScreenName(String name) {
        currentScreenName = name;
        // Sets the screen name on the shared tracker for later hits; it fails if onCreate has not
        // yet created tracker.
        tracker.setScreenName(name);
    }

    public static String getScreenName() {
        return currentScreenName;
    }
}
