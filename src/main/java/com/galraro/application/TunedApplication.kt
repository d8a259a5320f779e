/*
 * Runs the app's startup sequence in onCreate. It builds the Dagger application component and sets
 * up Facebook, Realm, debug tooling, notification channels and Crashlytics. Depending on the app
 * config, it also sets up AdMob, AdWords conversion reporting and Twitter. It then picks the UI
 * language, initializes the Realm repository, starts analytics and the music and sync services,
 * and requests a player widget update. applicationComponent must be assigned before appConfig,
 * realmRepository or createInstanceComponent are used, which is why it is built near the start of
 * onCreate.
 */
package com.galraro.application

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.clevertap.android.sdk.ActivityLifecycleCallback
import com.clevertap.android.sdk.CleverTapAPI
import com.crashlytics.android.Crashlytics
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.appevents.AppEventsLogger
import com.facebook.stetho.Stetho
import com.google.ads.conversiontracking.AdWordsConversionReporter
import com.google.android.gms.ads.MobileAds
import com.galraro.application.startup.AnalyticsStartupTask
import com.galraro.application.startup.ContextInitializer
import com.galraro.common.AppLogger
import com.galraro.common.SafeRunner
import com.galraro.data.PreferenceStore
import com.galraro.injection.component.ApplicationComponent
import com.galraro.injection.component.DaggerApplicationComponent
import com.galraro.injection.component.DaggerInstanceComponent
import com.galraro.injection.module.ApplicationModule
import com.galraro.presentation.common.util.DialogHelper
import com.galraro.presentation.widget.PlayerWidget
import com.galraro.service.music.MusicPlayerServiceImpl
import com.galraro.service.sync.SyncServiceImpl
import com.twitter.sdk.android.core.Twitter
import com.uphyca.stetho_realm.RealmInspectorModulesProvider
import com.galraro.android.nada.R
import io.fabric.sdk.android.Fabric
import io.realm.Realm

open class TunedApplication : com.galraro.android.activity.TunedApplication() {

    /**
     * Assigned in onCreate; reading it or calling createInstanceComponent before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var applicationComponent: ApplicationComponent
    /**
     * Assigned in onCreate and read there for the saved "language" value.
     */
    lateinit var applicationPreferences: PreferenceStore

    /**
     * Builds a new instance component on every call, each one depending on the same
     * applicationComponent.
     */
    fun createInstanceComponent() = DaggerInstanceComponent.builder()
            .applicationComponent(this.applicationComponent)
            .build()

    override fun onCreate() {
        ActivityLifecycleCallback.register(this)
        super.onCreate()

        // Context
        ContextInitializer(this).initialize()
        // Setup component
        applicationComponent = DaggerApplicationComponent.builder()
                .applicationModule(ApplicationModule(this))
                .build()

        // Init Facebook
        FacebookSdk.sdkInitialize(this)

        // Init Realm
        Realm.init(this)

        // Debug Settings
        SafeRunner.run({
            // Init Logger
            AppLogger.setLogger(AppLogger.LogcatLogger())
            // Enable Facebook logging
            FacebookSdk.setIsDebugEnabled(true)
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
            // Enable Clever Tap logging
            CleverTapAPI.setDebugLevel(CleverTapAPI.LogLevel.DEBUG)
            // Enable stetho inspector
            Stetho.initialize(
                    Stetho.newInitializerBuilder(this)
                            .enableDumpapp(Stetho.defaultDumperPluginsProvider(this))
                            .enableWebKitInspector(RealmInspectorModulesProvider.builder(this).build())
                            .build())

        }, DebugLevelOff.instance)

        // Notification channels exist only from Android 8.0 (API 26), so both channels are created
        // only on those versions, each with IMPORTANCE_HIGH.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CleverTapAPI.createNotificationChannel(applicationContext, "", getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH, true)
            // The channel AlarmReceiver posts its ringing alarms to.
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    NotificationChannel("Alarm", getString(R.string.alarm_notification_title), NotificationManager.IMPORTANCE_HIGH))
        }
        // Activate Facebook app event logging
        AppEventsLogger.activateApp(this)
        // Setup fabric
        Fabric.with(this, Crashlytics())

        // App-specific services setup
        val appConfig = applicationComponent.appConfig()
        // AdMob
        if (appConfig.requiresAdMob()) {

            // An app config that requires AdMob must define the string resource admob_app_id;
            // without it onCreate stops with IllegalStateException before any ad setup.
            val admobAppId = DialogHelper.stringByName(this, "admob_app_id")
                    ?: throw IllegalStateException("Missing admob_app_id string for app that requires it")

            MobileAds.initialize(this, admobAppId)

            val conversionId = DialogHelper.stringByName(this, "adwords_conversion_id")
            val conversionLabel = DialogHelper.stringByName(this, "adwords_conversion_label")
            val conversionValue = DialogHelper.stringByName(this, "adwords_conversion_value")
            // All three AdWords strings must be present; if any one is missing, this throws before
            // any conversion is reported.
            if(conversionId == null || conversionLabel == null || conversionValue == null) throw IllegalStateException("Missing adwords_conversion_id or adwords_conversion_value or adwords_conversion_label string for app that requires it")
            AdWordsConversionReporter.reportWithConversionId(this, conversionId, conversionLabel, conversionValue, false)

            // Runs only after MobileAds has been initialized with the app id above and the
            // conversion has been reported.
            applicationComponent.initAdvertising()
        }

        // Twitter
        if (appConfig.requiresTwitter()) {
            Twitter.initialize(this)
        }

        // For a package named com.example, the store name is "com.example_application".
        applicationPreferences = PreferenceStore(this, packageName + "_application")

        // A stored language wins. Otherwise the config flags are checked in order (Indonesia,
        // France, Myanmar, Nepal), and the first true one sets its code, so with no stored value
        // and both isIndonesia and isFrance true the language is "in". With no flag set, the
        // device locale's language is used, so a French device gives "fr".
        val appLanguage = applicationPreferences.getString("language")
        if(appLanguage != null) {
            DialogHelper.setLanguage(this, appLanguage)
        } else if(appConfig.isIndonesia()) {
            DialogHelper.setLanguage(this, "in")
        } else if(appConfig.isFrance()) {
            DialogHelper.setLanguage(this, "fr")
        } else if(appConfig.isMyanmar()) {
            DialogHelper.setLanguage(this, "my")
        } else if(appConfig.isNepal()) {
            DialogHelper.setLanguage(this, "ne")
        } else {
            val config = applicationContext.resources.configuration
            DialogHelper.setLanguage(this, config.locale.language)
        }


        val realmRepository = applicationComponent.realmRepository()
        // The repository is initialized here, before AnalyticsStartupTask receives it.
        realmRepository.init(this)

        // Start analytics tracking
        AnalyticsStartupTask(this, realmRepository).start()

        // Any Exception from starting a service or requesting the widget update is caught and
        // dropped, so onCreate still completes. A failure while starting the music service also
        // skips the sync service start and the widget update.
        try {
            DialogHelper.startService(this, MusicPlayerServiceImpl::class)

            // Also start sync service
            DialogHelper.startService(this, SyncServiceImpl::class)

            PlayerWidget.requestUpdate(this)
        } catch(e: Exception) { }
    }

    companion object
}
