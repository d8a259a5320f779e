/*
 * Dagger providers that tie each repository interface to its manager class. environment() runs
 * before any Retrofit reads a base URL, so the Java half's build environment exists first.
 * retrofit() then builds each Retrofit with the shared Gson and the RxJava 2 adapter. Most
 * providers are @Singleton; context, deviceProvider, facebookCallbackManager and translationLoader
 * are unscoped.
 */
package com.galraro.injection.module

import android.content.Context
import android.support.v4.media.session.MediaSessionCompat
import com.facebook.CallbackManager
import com.galraro.android.data.BuildEnvironment
import com.galraro.android.model.DataModel
import com.galraro.application.TunedApplication
import com.galraro.application.advertising.Advertising
import com.galraro.application.config.AppConfig
import com.galraro.common.AnalyticsTracker
import com.galraro.data.authentication.AuthenticationTokenManager
import com.galraro.data.config.ConfigManager
import com.galraro.data.device.DeviceProvider
import com.galraro.data.realm.RealmManager
import com.galraro.data.user.UserManager
import com.galraro.domain.authentication.AuthenticationManager
import com.galraro.data.artist.ArtistManager
import com.galraro.data.feed.FeedManager
import com.galraro.data.messaging.MessagingTokenManager
import com.galraro.data.packages.PackageManager
import com.galraro.data.page.PageManager
import com.galraro.data.profile.ProfileManager
import com.galraro.data.search.SearchManager
import com.galraro.data.station.StationManager
import com.galraro.data.stream.StreamManager
import com.galraro.data.terms.TermsAndConditionsManager
import com.galraro.data.track.TrackManager
import com.galraro.data.translation.TranslationManager
import com.galraro.domain.repository.ArtistRepository
import com.galraro.domain.repository.ConfigRepository
import com.galraro.domain.repository.EditPlaylistPresenter
import com.galraro.domain.repository.FeedRepository
import com.galraro.domain.repository.MessagingTokenRepository
import com.galraro.domain.repository.PackageRepository
import com.galraro.domain.repository.PlaybackEvents
import com.galraro.domain.repository.ProfileRepository
import com.galraro.domain.repository.SearchRepository
import com.galraro.domain.repository.StreamRepository
import com.galraro.domain.repository.TermsRepository
import com.galraro.domain.repository.TrackRepository
import com.galraro.domain.repository.TranslationLoader
import com.galraro.domain.repository.RealmRepository
import com.galraro.domain.repository.UserRepository
import com.galraro.service.music.MediaControllerProvider
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import javax.inject.Named
import javax.inject.Singleton

/**
 * The app's graph. The Retrofits reach the services and metadata APIs of the Java half's build
 * environment: "basic" without a user, "authenticated"/"services" and "metadata" with the signed-in
 * user's access token.
 */
@Module
class ApplicationModule(private val application: TunedApplication) {

    /**
     * Unscoped, yet every call returns the same TunedApplication, so injected contexts live as
     * long as the app.
     */
    @Provides fun context(): Context = application

    @Provides @Singleton fun appConfig() = AppConfig(application)

    /**
     * One Gson serves every Retrofit converter and PageManager, so a change here changes all JSON
     * parsing.
     */
    @Provides @Singleton fun gson() = Gson()

    @Provides @Singleton fun analytics(context: Context) = AnalyticsTracker(context)

    @Provides @Singleton fun mediaControllerProvider() = MediaControllerProvider()

    @Provides @Singleton fun mediaSession() = MediaSessionCompat(application, "music")

    @Provides @Singleton fun advertising() = Advertising()

    /**
     * Unscoped: each injection point gets a new DeviceProvider around the application.
     */
    @Provides fun deviceProvider() = DeviceProvider(application)

    /**
     * Unscoped: each injection point gets its own CallbackManager from the Facebook SDK factory.
     */
    @Provides fun facebookCallbackManager(): CallbackManager = CallbackManager.Factory.create()

    /**
     * RealmManager is made without arguments; RealmRepository.init(context) is a separate call.
     */
    @Provides @Singleton fun realmRepository(): RealmRepository = RealmManager()

    /**
     * This client has no interceptor, so requests on this Retrofit carry no Authorization header.
     * AuthenticationTokenManager, ConfigManager and UserManager use it.
     */
    @Provides @Singleton @Named("basic")
    fun basicRetrofit(gson: Gson): Retrofit = retrofit(environment().servicesApiURL, OkHttpClient(), gson)

    /**
     * Uses the same services base URL as "basic", but requests pass through authenticatedClient
     * and carry the current token when there is one.
     */
    @Provides @Singleton @Named("authenticated")
    fun authenticatedRetrofit(gson: Gson, authentication: AuthenticationManager): Retrofit =
            retrofit(environment().servicesApiURL, authenticatedClient(authentication), gson)

    /**
     * An alias: "services" is the very same Retrofit as "authenticated", so managers under either
     * name share one OkHttpClient and its connection pool.
     */
    @Provides @Singleton @Named("services")
    fun servicesRetrofit(@Named("authenticated") retrofit: Retrofit): Retrofit = retrofit

    /**
     * Uses the metadata base URL with its own authenticated OkHttpClient, a second instance apart
     * from the services one.
     */
    @Provides @Singleton @Named("metadata")
    fun metadataRetrofit(gson: Gson, authentication: AuthenticationManager): Retrofit =
            retrofit(environment().metadataApiURL, authenticatedClient(authentication), gson)

    /**
     * This must stay on the basic Retrofit. The authenticated and metadata Retrofits need this
     * manager, so depending on them here would make a cycle that Dagger rejects.
     */
    @Provides @Singleton
    fun authenticationManager(@Named("basic") retrofit: Retrofit, config: AppConfig): AuthenticationManager =
            AuthenticationTokenManager(application, retrofit, config)

    /**
     * UserManager is the only manager given all three Retrofits, plus config and analytics.
     */
    @Provides @Singleton
    fun userRepository(@Named("basic") basic: Retrofit, @Named("authenticated") authenticated: Retrofit,
                       @Named("metadata") metadata: Retrofit, config: AppConfig, analytics: AnalyticsTracker): UserRepository =
            UserManager(application, basic, authenticated, metadata, config, analytics)

    /**
     * The artist and station managers also take the RealmRepository singleton, which is the local
     * object store.
     */
    @Provides @Singleton
    fun artistRepository(@Named("services") services: Retrofit, @Named("metadata") metadata: Retrofit, realm: RealmRepository): ArtistRepository =
            ArtistManager(services, metadata, realm)

    /**
     * StationManager is bound as PlaybackEvents and also receives the application.
     */
    @Provides @Singleton
    fun stationRepository(@Named("services") services: Retrofit, @Named("metadata") metadata: Retrofit, realm: RealmRepository): PlaybackEvents =
            StationManager(application, services, metadata, realm)

    @Provides @Singleton
    fun trackRepository(@Named("services") services: Retrofit, @Named("metadata") metadata: Retrofit): TrackRepository =
            TrackManager(services, metadata)

    /**
     * ProfileManager takes metadata first and services second, the reverse of the other managers'
     * order. Swapping them still compiles but points each call at the wrong API.
     */
    @Provides @Singleton
    fun profileRepository(@Named("services") services: Retrofit, @Named("metadata") metadata: Retrofit): ProfileRepository =
            ProfileManager(metadata, services)

    @Provides @Singleton
    fun streamRepository(@Named("services") services: Retrofit): StreamRepository = StreamManager(services)

    @Provides @Singleton
    fun feedRepository(@Named("services") services: Retrofit): FeedRepository = FeedManager(services)

    /**
     * Search is the only repository built on the metadata Retrofit alone.
     */
    @Provides @Singleton
    fun searchRepository(@Named("metadata") metadata: Retrofit): SearchRepository = SearchManager(metadata)

    /**
     * PageManager is bound as EditPlaylistPresenter and also gets the shared Gson.
     */
    @Provides @Singleton
    fun pageRepository(@Named("services") services: Retrofit, gson: Gson): EditPlaylistPresenter = PageManager(services, gson)

    @Provides @Singleton
    fun termsRepository(@Named("services") services: Retrofit): TermsRepository = TermsAndConditionsManager(services)

    @Provides @Singleton
    fun packageRepository(@Named("authenticated") authenticated: Retrofit): PackageRepository = PackageManager(application, authenticated)

    @Provides @Singleton
    fun messagingTokenRepository(@Named("services") services: Retrofit): MessagingTokenRepository =
            MessagingTokenManager(application, services)

    /**
     * Provided as the concrete TranslationManager so that translationLoader below can hand out
     * this same singleton.
     */
    @Provides @Singleton
    fun translationManager(@Named("services") services: Retrofit) = TranslationManager(application, services)

    /**
     * Unscoped, but it only returns the singleton TranslationManager, so every TranslationLoader
     * is that one object.
     */
    @Provides fun translationLoader(manager: TranslationManager): TranslationLoader = manager

    /**
     * ConfigManager also uses the basic Retrofit, so its calls, such as checkVersion, send no
     * token.
     */
    @Provides @Singleton
    fun configRepository(@Named("basic") retrofit: Retrofit, config: AppConfig): ConfigRepository = ConfigManager(retrofit, config)

    /** The Java half's environment (it is chosen in Nada.onCreate; chosen here when that has not run yet). */
    private fun environment(): BuildEnvironment {
        // The null check runs on every call, and initialisation happens only while
        // buildEnvironment is still null.
        if (DataModel.buildEnvironment == null) DataModel.initialiseBuildEnvironment(application)
        return DataModel.buildEnvironment
    }

    /**
     * getToken() runs as each request is sent, so a token saved after startup is used without
     * rebuilding any Retrofit.
     */
    private fun authenticatedClient(authentication: AuthenticationManager) = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = authentication.getToken()?.accessToken
                val request = chain.request()
                // With no token the request goes out unchanged. Otherwise a copy sets
                // "Authorization" to "Bearer " plus the token, replacing any header of that name;
                // for example, token abc gives "Bearer abc".
                chain.proceed(if (token == null) request else request.newBuilder().header("Authorization", "Bearer $token").build())
            }
            .build()

    /**
     * Retrofit throws if a base URL's path does not end in "/", so both environment URLs must keep
     * that slash.
     */
    private fun retrofit(baseUrl: String, client: OkHttpClient, gson: Gson) = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
}
