/*
 * Dagger's singleton graph, built from ApplicationModule. Its nine provision methods let code pull
 * graph objects directly. Each inject method fills the @Inject members of one activity, view or
 * service. InstanceComponent depends on this component, so its graph sees only what the provision
 * methods expose.
 */
package com.galraro.injection.component

import com.galraro.application.advertising.Advertising
import android.content.Context
import com.galraro.application.config.AppConfig
import com.galraro.common.AnalyticsTracker
import com.galraro.domain.repository.UserRepository
import com.galraro.domain.repository.RealmRepository
import com.galraro.domain.repository.TrackRepository
import com.galraro.injection.module.ApplicationModule
import com.galraro.presentation.initialisation.view.OnboardingActivity
import com.galraro.presentation.initialisation.view.SplashActivity
import com.galraro.presentation.player.view.PlayerSettingActivity
import com.galraro.presentation.login.view.LoginActivity
import com.galraro.presentation.profile.view.ForgotPasswordActivity
import com.galraro.presentation.profile.view.ChangePasswordActivity
import com.galraro.presentation.profile.view.CreateLoginActivity
import com.galraro.presentation.profile.view.MusicLanguagesActivity
import com.galraro.presentation.favourites.view.FavouriteAlbumsActivity
import com.galraro.presentation.favourites.view.FavouriteSongsActivity
import com.galraro.presentation.favourites.view.FavouriteStationsActivity
import com.galraro.presentation.favourites.view.FollowedArtistsActivity
import com.galraro.presentation.otp.view.LanguageSelectionActivity
import com.galraro.presentation.otp.view.MobileRegisterActivity
import com.galraro.presentation.otp.view.SubscribeActivity
import com.galraro.service.music.MediaControllerProvider
import com.galraro.service.music.MusicPlayerServiceImpl
import com.galraro.presentation.player.view.CollapsedPlayerContentView
import com.galraro.presentation.player.view.ExpandedPlayerContentView
import com.galraro.presentation.player.view.PlayerView
import com.galraro.presentation.player.view.PlayerQueueActivity
import com.galraro.presentation.alarm.view.EditAlarmActivity
import com.galraro.presentation.common.DetailActivity
import com.galraro.presentation.contents.view.ContentActivity
import com.galraro.presentation.contents.view.ContentView
import com.galraro.presentation.feed.view.ActivityFeedView
import com.galraro.presentation.main.view.LandingActivity
import com.galraro.service.messaging.InstanceIdService
import com.galraro.service.sync.SyncServiceImpl
import com.galraro.service.sync.controller.SyncController
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [ApplicationModule::class])
interface ApplicationComponent {

    /**
     * Only these nine objects are reachable from dependent components such as InstanceComponent; a
     * binding used there but missing here does not resolve.
     */
    fun appConfig(): AppConfig
    fun realmRepository(): RealmRepository
    fun mediaControllerProvider(): MediaControllerProvider
    /**
     * The TrackManager singleton, built on the services and metadata Retrofits.
     */
    fun trackRepository(): TrackRepository
    /**
     * Provides the singleton Advertising from ApplicationModule and only returns it.
     */
    fun initAdvertising(): Advertising
    fun syncController(): SyncController
    /**
     * The TunedApplication itself.
     */
    fun context(): Context
    fun analytics(): AnalyticsTracker
    /**
     * The same UserManager singleton that injected classes receive.
     */
    fun userRepository(): UserRepository

    /**
     * Android, not Dagger, creates these activities, views and services, so each must call its own
     * inject method before it uses its injected fields.
     */
    fun inject(activity: SplashActivity)
    fun inject(activity: PlayerSettingActivity)
    fun inject(activity: OnboardingActivity)
    fun inject(activity: LoginActivity)
    fun inject(activity: ForgotPasswordActivity)
    fun inject(activity: LanguageSelectionActivity)
    fun inject(activity: MobileRegisterActivity)
    fun inject(activity: SubscribeActivity)
    /**
     * Dagger injects only the members of the declared type. A subclass of a listed class therefore
     * needs its own method here, or its added fields stay null.
     */
    fun inject(activity: ContentActivity)
    fun inject(view: ContentView)
    fun inject(activity: DetailActivity)
    fun inject(activity: LandingActivity)
    fun inject(view: ActivityFeedView)
    fun inject(activity: FavouriteAlbumsActivity)
    fun inject(activity: FavouriteSongsActivity)
    fun inject(activity: FavouriteStationsActivity)
    fun inject(activity: FollowedArtistsActivity)
    fun inject(activity: CreateLoginActivity)
    fun inject(activity: ChangePasswordActivity)
    fun inject(activity: MusicLanguagesActivity)
    fun inject(service: InstanceIdService)
    fun inject(service: SyncServiceImpl)
    fun inject(service: MusicPlayerServiceImpl)
    /**
     * PlayerView, CollapsedPlayerContentView and ExpandedPlayerContentView each have their own
     * method; injecting one does not reach the others.
     */
    fun inject(view: PlayerView)
    fun inject(view: CollapsedPlayerContentView)
    fun inject(view: ExpandedPlayerContentView)
    fun inject(activity: PlayerQueueActivity)
    /**
     * This is the last target here; MyDownloadsActivity is injected through InstanceComponent
     * instead.
     */
    fun inject(activity: EditAlarmActivity)
}
