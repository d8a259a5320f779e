/*
 * Hosts the radio app's main screen and swaps one of five fragment hosts (landing, authentication,
 * settings, search, station info) in and out on a single fragment back stack. The currentFragment
 * and currentContext fields always track the top entry; the initialise methods, backupToContext
 * and closeFragment move between hosts, and navigation asked for while paused is queued and
 * replayed in onResume. Deep-link routes registered on each resume feed loadStation, a Play
 * services client supplies the last location, and failed server calls fall back to Facebook,
 * Twitter or manual re-login through authorizeLogin. closeConnections tears down audio, caches,
 * social login and the close receiver when the screen goes away.
 */
package com.galraro.android.nada;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.telephony.SignalStrength;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.galraro.android.api.MetadataAPI;
import com.galraro.android.api.ServicesAPI;
import com.galraro.android.asynctask.interfaces.StationStatusListener;
import com.galraro.android.constants.ActivityConstants;
import com.galraro.android.data.TunedTheme;
import com.galraro.android.delegate.AudioDelegate;
import com.galraro.android.interfaces.AudioDelegateInitialisationListener;
import com.galraro.android.interfaces.PlayStateListener;
import com.galraro.android.model.AccessTokenModel;
import com.galraro.android.model.AdRulesModel;
import com.galraro.android.model.DbModel;
import com.galraro.android.model.LanguageValueModel;
import com.galraro.android.model.StationModel;
import com.galraro.android.model.StationTracksModel;
import com.galraro.android.model.TermsModel;
import com.galraro.android.model.UserProfileModel;
import com.galraro.android.nada.activity.NadaActivity;
import com.galraro.android.nada.activity.OnboardingActivity;
import com.galraro.android.nada.activity.TunedFragment;
import com.galraro.android.nada.activity.TunedHostFragment;
import com.galraro.android.nada.fragments.AuthenticationFragmentHost;
import com.galraro.android.nada.fragments.FragmentTransition;
import com.galraro.android.nada.fragments.LandingFragmentHost;
import com.galraro.android.nada.fragments.SettingsFragmentHost;
import com.galraro.android.nada.fragments.StationInfoFragmentHost;
import com.galraro.android.nada.fragments.landing.HomeFragment;
import com.galraro.android.nada.fragments.search.SearchFragment;
import com.galraro.android.service.AudioPlayerService;
import com.galraro.android.util.ApplicationInterfaceUtils;
import com.galraro.android.util.ApplicationUtils;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.PlayerCache;
import com.galraro.android.util.PreferenceUtils;
import com.galraro.android.util.ScreenUtils;
import com.galraro.android.util.TunedRouteRunnable;
import com.galraro.android.util.TunedRouter;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implementing these listener interfaces lets the activity receive back-stack changes, station and
 * play-state callbacks, Play services connection events and location fixes directly.
 */
public class RadioHomeActivity extends NadaActivity implements FragmentManager.OnBackStackChangedListener, StationStatusListener, PlayStateListener,

		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Created in onCreate and handed every activity result in onActivityResult, which is what lets
	 * the login callback registered in facebookAuth fire.
	 */
	public CallbackManager callbackManager;
	/**
	 * onActivityResult calls this without a null check, so it must be created in onCreate before
	 * any result can arrive.
	 */
	public TwitterAuthClient twitterAuthClient;

	/**
	 * Built once in onCreate, connected in onStart and disconnected in onStop; location calls
	 * below do nothing while it is not connected.
	 */
	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
	/**
	 * Filled from the last known fix in onConnected or from each update in onLocationChanged, and
	 * read by getLatLong.
	 */
	private Location mLastLocation;

	/**
	 * Matched in onRequestPermissionsResult; any result for this code starts playback through the
	 * controller.
	 */
	public static final int ACCESS_FINE_LOCATION_CODE = 102;

	/**
	 * Registered in onCreate for the close action and unregistered in closeConnections; a matching
	 * broadcast shuts the whole app down through finishApp.
	 */
	private BroadcastReceiver applicationCloseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registered in onCreate admits only this action, so the check repeats it,
			// ignoring case.
			if (intent.getAction().equalsIgnoreCase("com.galraro.android.radio.ACTION_CLOSE")) {
				finishApp();
			}
		}

	};

	/**
	 * The fragment last added by prepareFragment or prepareSearchFragment, or recovered from the
	 * top back-stack entry by closeFragment; setActiveFragment and onActivityResult forward to it.
	 */
	private TunedFragment currentFragment = null;
	private boolean reload = true;
	/**
	 * Null means the recently played list has not been fetched; populateRecentlyPlayed fetches
	 * only then, and logout resets it to null so the next call fetches again.
	 */
	private List<StationModel> recent = null;
	/**
	 * Usually copied from the top fragment's getRadioUiContext; it selects the onBackPressed
	 * branch and the guard in every initialise method, and the password values only arrive through
	 * setCurrentContext.
	 */
	private RadioUIContext currentContext = null;

	/**
	 * Each host field is non-null while that host is on the back stack; closeCurrentFragment nulls
	 * the one matching the top, and an initialise method builds a new host only when its field is
	 * null, otherwise backs up to the existing one.
	 */
	private LandingFragmentHost landingFragments;
	private AuthenticationFragmentHost authenticationFragments;
	private SearchFragment searchFragment;
	private SettingsFragmentHost settingsFragments;
	private StationInfoFragmentHost stationInfoFragments;

	/**
	 * Reads and writes of the list share the activity's lock.
	 */
	public synchronized List<StationModel> getRecent() {
		return recent;
	}

	/**
	 * The new list is also pushed into the landing host when one exists, so a null here clears it
	 * there too.
	 */
	public synchronized void setRecent(List<StationModel> recent) {
		this.recent = recent;
		if (landingFragments != null) {
			landingFragments.setRecent(recent);
		}

	}

	/**
	 * initialLayout runs before any intent processing so a host is already on the back stack when
	 * a routed URL or onboarding needs it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		// Phones are locked to portrait; every tablet and TV variant keeps free rotation.
		if (!ScreenUtils.isTablet(this) && !ScreenUtils.isTV(this) && !ScreenUtils.isSmallTablet(this) && !ScreenUtils.isMiniTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		initialLayout();

		// With the audio service already bound the intent is handled now; otherwise the listener
		// handles it once the service reports in, whatever the ready flag says, and the service is
		// started.
		if (AudioDelegate.isAudioServiceConnected()) {
			processIntent(getIntent());
		} else {
			AudioDelegate.registerAudioInitialisationListener(new AudioDelegateInitialisationListener() {

				@Override
				public void audioServiceInitialised(boolean ready) {
					processIntent(getIntent());
				}
			});
			AudioDelegate.startPersistentAudioService(getApplicationContext(), R.drawable.icon_notification);
		}

		// Paired with the unregister in closeConnections.
		IntentFilter filter = new IntentFilter("com.galraro.android.radio.ACTION_CLOSE");
		registerReceiver(applicationCloseReceiver, filter);

		AudioDelegate.registerPlayStateListener(this);

		getAdRules();
		// The request is built here so it exists before onConnected or onResume can ask for
		// updates with it.
		createLocationRequest();

		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
					.addApi(LocationServices.API).build();
		}

		// The Facebook SDK is initialised before its callback manager is created; the profile is
		// refreshed only when a user is already cached.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		twitterAuthClient = new TwitterAuthClient();
		if (GlobalCache.getCurrentUser() != null) {
			loadProfile(GlobalCache.getCurrentUser().getUserId());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
		case ACCESS_FINE_LOCATION_CODE: {
			controller.playStation(null);
			break;
		}
		}
	}

	/**
	 * Looks the station up in the local database first and only goes to the network when it is
	 * missing. Example: the route stations/42/play arrives while something is playing and no
	 * station info host exists, so shouldPlay is true but isPlaying is true too, and
	 * stationInformationClicked is called with false.
	 */
	public void loadStation(final String stationID, final String trackHash, final boolean shouldPlay) {
		// The track hash is stored globally before the lookup, so whatever plays next sees it,
		// even when it is null.
		GlobalCache.trackhash = trackHash;
		StationModel stationModel = DbModel.getStationById(stationID);
		if (stationModel != null) {
			// Station info on show, or its host still on the stack, reloads that host instead of
			// opening a new one.
			if ((currentContext == RadioUIContext.STATION_INFO) || (stationInfoFragments != null)) {
				controller.stationInformationReload(stationModel, shouldPlay, false);
			} else if (shouldPlay && !controller.isPlaying()) {
				controller.stationInformationClicked(stationModel, true);
			} else {
				controller.stationInformationClicked(stationModel, false);
			}
		} else {
			final RadioHomeActivity activity = this;

			MetadataAPI.getInstance().getStation(Integer.valueOf(stationID), new Callback<StationModel>() {

				@Override
				public void onResponse(Call<StationModel> call, Response<StationModel> response) {
					try {
						// The same three-way choice as for a local hit is applied to the fetched
						// station; an error or empty body only shows a toast.
						if (response.errorBody() == null && response.body() != null) {
							if ((currentContext == RadioUIContext.STATION_INFO) || (stationInfoFragments != null)) {
								controller.stationInformationReload(response.body(), shouldPlay, false);
							} else if (shouldPlay && !controller.isPlaying()) {
								controller.stationInformationClicked(response.body(), true);
							} else {
								controller.stationInformationClicked(response.body(), false);
							}
						} else {
							// The toast is shown only while the current fragment is attached, so
							// nothing appears once the screen is gone.
							if (currentFragment != null && currentFragment.isAdded()) {
								Toast.makeText(activity, getApplicationContext().getString(R.string.station_error), Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Call<StationModel> call, Throwable t) {
					try {
						if (currentFragment != null && currentFragment.isAdded()) {
							Toast.makeText(activity, getApplicationContext().getString(R.string.station_error), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * A user id of 0 is treated as no user, and nothing is requested.
	 */
	public void loadProfile(int userId) {
		if (userId != 0) {
			try {
				ServicesAPI servicesAPI = ServicesAPI.getInstance();
				servicesAPI.getUserProfile(this, userId, new Callback<UserProfileModel>() {

					@Override
					public void onResponse(Call<UserProfileModel> call, Response<UserProfileModel> response) {
						// The Facebook and Twitter flags are carried over from the cached user;
						// authorizeLogin uses them to pick the re-login route.
						UserProfileModel savedUser = GlobalCache.getCurrentUser();
						UserProfileModel userLogin = response.body();
						if (savedUser != null) {
							userLogin.setFacebookUser(savedUser.isFacebookUser());
							userLogin.setTwitterUser(savedUser.isTwitterUser());
						}

						GlobalCache.setCurrentUser(userLogin);
						DbModel.saveCurrentUser(userLogin);
					}

					@Override
					public void onFailure(Call<UserProfileModel> call, Throwable t) {
						try {
							// An invalid_grant message leads to re-login; any other failure is
							// only logged.
							if (t != null && t.getLocalizedMessage() != null && t.getLocalizedMessage().contains("invalid_grant")) {
								authorizeLogin(t);
							} else if (t != null && t.getMessage() != null) {
								Log.e("UserProfile failed - ", t.getMessage());
							}
						} catch (Exception e) {
							Crashlytics.logException(e);
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStart() {

		// Connecting before super.onStart; the result arrives later in onConnected or
		// onConnectionFailed.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Updates are removed while the client is still connected, since stopLocationUpdates needs
		// a connected client.
		stopLocationUpdates();
		if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
			mGoogleApiClient.disconnect();
		}
		super.onStop();
	}

	@Override
	public void onConnected(Bundle connectionHint) {

		// Without the fine-location permission nothing is read or requested here; with it, updates
		// start only when there is no last known fix.
		if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
			int locationPermissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);

			if (locationPermissionCheck == PackageManager.PERMISSION_GRANTED) {

				mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

				if (mLastLocation == null) {
					startLocationUpdates();
				}
			}
		}

	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

	}

	@Override
	public void onLocationChanged(Location location) {
		// Updates keep replacing this until stopLocationUpdates runs in onStop.
		mLastLocation = location;
	}

	/**
	 * Does nothing unless the client is connected and fine location is granted; no permission is
	 * requested here.
	 */
	protected void startLocationUpdates() {

		if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {

			int locationPermissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);

			if (locationPermissionCheck == PackageManager.PERMISSION_GRANTED) {
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
			}
		}

	}

	protected void stopLocationUpdates() {
		if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		}
	}

	/**
	 * Fixes are asked for every 120000 ms (two minutes) but accepted as often as every 30000 ms,
	 * at high accuracy.
	 */
	protected LocationRequest createLocationRequest() {
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(120000);
		mLocationRequest.setFastestInterval(30000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		return mLocationRequest;
	}

	/**
	 * Returns latitude then longitude, or {0, 0} when there is no fix yet; in that case updates
	 * are started so a later call may have one.
	 */
	public double[] getLatLong() {

		if (mLastLocation == null) {
			startLocationUpdates();
		}

		if (mLastLocation != null) {
			return new double[] { mLastLocation.getLatitude(), mLastLocation.getLongitude() };
		} else {
			return new double[] { 0, 0 };
		}
	}

	/**
	 * On success the ad timing preferences are written and the controller's fullscreen ad is set
	 * up again; a null body changes nothing.
	 */
	private void getAdRules() {
		try {
			ServicesAPI.getInstance().getAdRules(this, new Callback<AdRulesModel>() {

				@Override
				public void onResponse(Call<AdRulesModel> call, Response<AdRulesModel> response) {
					AdRulesModel adRulesModel = response.body();
					if (adRulesModel != null) {
						// A stored first-minutes value of -1 is left as it is; any other stored
						// value is replaced by the server's.
						if (PreferenceUtils.getAdFirstMinutes(RadioHomeActivity.this) != -1) {
							PreferenceUtils.setAdFirstMinutes(RadioHomeActivity.this, adRulesModel.getAdFirstMinutes());
						}
						PreferenceUtils.setAdIntervalMinutes(RadioHomeActivity.this, adRulesModel.getAdIntervalMinutes());
						controller.setFullscreenAd();
					}
				}

				@Override
				public void onFailure(Call<AdRulesModel> call, Throwable t) {
					// A failure is logged and passed to authorizeLogin, which may start a social
					// re-login.
					if (t != null) {
						Log.e("AdRules failed - ", t.toString());
						authorizeLogin(t);
					}
				}
			});
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Runs from onCreate (possibly after the audio service binds) and again from onNewIntent.
	 */
	private void processIntent(Intent intent) {
		PreferenceUtils.setCacheAccessOnly(this, false);
		// A pending route URL is consumed once and cleared, so a later resume or intent does not
		// replay it; onboarding is considered only when there is no route.
		if (GlobalCache.getRouteURL() != null) {
			TunedRouter.routeURL(GlobalCache.getRouteURL());
			GlobalCache.setRouteURL(null);
		} else {
			showOnboarding();
		}

		String title = getString(R.string.label_forced_update_title);
		String message = getString(R.string.label_forced_update_message);
		String[] buttons = { getString(R.string.label_button_update), getString(R.string.label_button_quit) };
		// The authorisation timer is started on every call, with the forced-update title, message
		// and update/quit button labels.
		AudioDelegate.startAuthorisationTimer(this, title, message, buttons);

	}

	/**
	 * Fetches only while the cached list is null; a null response body is stored as null, so the
	 * next call fetches again.
	 */
	public void populateRecentlyPlayed() {
		if (getRecent() == null) {
			ServicesAPI servicesAPI = ServicesAPI.getInstance();
			servicesAPI.getLastPlayed(this, new Callback<List<StationModel>>() {

				@Override
				public void onResponse(Call<List<StationModel>> call, Response<List<StationModel>> response) {
					setRecent(response.body());
					populateRecentlyPlayed(getRecent());
				}

				@Override
				public void onFailure(Call<List<StationModel>> call, Throwable t) {
					authorizeLogin(t);
				}
			});

		} else {
			populateRecentlyPlayed(getRecent());
		}
	}

	/**
	 * Forwards to the landing host only when one exists; otherwise the list is dropped.
	 */
	public void populateRecentlyPlayed(List<StationModel> stations) {
		if (landingFragments != null) {
			landingFragments.populateRecentlyPlayed(stations);
		}

	}

	public void setCurrentContext(RadioUIContext currentContext) {
		this.currentContext = currentContext;
	}

	public RadioUIContext getCurrentContext() {
		return currentContext;
	}

	/**
	 * A null map is replaced by a fresh one; a caller's map is changed in place by the added
	 * FRAGMENT_INDEX entry.
	 */
	private void addBundle(TunedFragment fragment, Map<String, Object> params, int activeFragment) {

		Bundle bundle = new Bundle();

		if (params == null) {
			params = new HashMap<String, Object>();
		}
		params.put("FRAGMENT_INDEX", activeFragment);
		ApplicationUtils.addBundleParams(bundle, params, false);
		fragment.setArguments(bundle);

	}

	/**
	 * Contexts without a case here, such as the password ones, do nothing; exceptions from the
	 * initialise methods are logged and swallowed.
	 */
	private void switchRadioContext(RadioUIContext context, Map<String, Object> params, int activeFragment) {

		if (context != null)

		{
			try {
				switch (context) {
				case LANDING:
					initialiseLanding(params, activeFragment);
					break;
				case AUTHENTICATION:
					initialiseAuthentication(params, activeFragment);
					break;
				case SETTINGS:
					initialiseSettings(params, activeFragment);
					break;
				case SEARCH:
					initialiseSearch(params, activeFragment, null);
					break;
				case STATION_INFO:
					initialiseStationInfo(params, activeFragment);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Three cases: already in search only selects the index; no search fragment builds one; an
	 * existing one is reached by backing up the stack to it.
	 */
	public void initialiseSearch(Map<String, Object> params, int activeFragment, View searchField) {

		if (currentContext != RadioUIContext.SEARCH) {
			if (searchFragment == null) {
				Bundle bundle = new Bundle();
				// Unlike the other hosts, search gets the params without a FRAGMENT_INDEX entry,
				// since addBundle is not used.
				ApplicationUtils.addBundleParams(bundle, params, false);
				searchFragment = (SearchFragment) Fragment.instantiate(this, SearchFragment.class.getName());
				searchFragment.setArguments(bundle);

				// On API 21 and up, with a search field taken from the home screen, the fragment
				// is added through prepareSearchFragment, which sets no custom animations.
				if ((Build.VERSION.SDK_INT >= 21) && (searchField != null)) {
					prepareSearchFragment(searchFragment, searchField);
				} else {
					prepareFragment(searchFragment, FragmentTransition.DEFAULT);
				}
			} else {
				backupToContext(RadioUIContext.SEARCH, params, activeFragment, false);
			}
		} else {
			setActiveFragment(activeFragment);
		}
		controller.enableActionbarHome();
	}

	public void initialiseStationInfo(Map<String, Object> params, int activeFragment) {

		if (currentContext != RadioUIContext.STATION_INFO) {
			if (stationInfoFragments == null) {
				stationInfoFragments = new StationInfoFragmentHost();
				addBundle(stationInfoFragments, params, activeFragment);
				prepareFragment(stationInfoFragments, FragmentTransition.LEFT_TO_RIGHT);
			} else {
				backupToContext(RadioUIContext.STATION_INFO, params, activeFragment, false);
			}
		} else {
			setActiveFragment(activeFragment);
		}

		controller.enableActionbarHome();
	}

	/**
	 * closeFragment nulls stationInfoFragments when station info is on top and pops it, so
	 * initialiseStationInfo then builds a fresh host with the new params.
	 */
	public void restartStationInfo(Map<String, Object> params, int activeFragment) {
		closeFragment();
		initialiseStationInfo(params, activeFragment);
	}

	public void initialiseSettings(Map<String, Object> params, int activeFragment) {

		// The password screen counts as being in settings, so it only selects the index.
		if ((currentContext != RadioUIContext.SETTINGS) && currentContext != RadioUIContext.PASSWORD) {
			if (settingsFragments == null) {
				settingsFragments = new SettingsFragmentHost();
				addBundle(settingsFragments, params, activeFragment);
				prepareFragment(settingsFragments, FragmentTransition.LEFT_TO_RIGHT);
			} else {
				backupToContext(RadioUIContext.SETTINGS, params, activeFragment, false);
			}
		} else {
			setActiveFragment(activeFragment);
		}
		// An open gallery drawer is closed whenever settings is opened.
		if (controller.galleryDrawer.isOpened()) {
			controller.closeGalleryDrawer();
		}
		controller.enableActionbarHome();
	}

	/**
	 * Unlike the other initialise methods, this one leaves the action bar home untouched.
	 */
	public void initialiseAuthentication(Map<String, Object> params, int activeFragment) {

		if (currentContext != RadioUIContext.AUTHENTICATION) {
			if (authenticationFragments == null) {
				authenticationFragments = new AuthenticationFragmentHost();
				addBundle(authenticationFragments, params, activeFragment);
				prepareFragment(authenticationFragments, FragmentTransition.DEFAULT);
			} else {
				backupToContext(RadioUIContext.AUTHENTICATION, params, activeFragment, false);
			}
		} else {
			setActiveFragment(activeFragment);
		}
	}

	public void initialiseLanding(Map<String, Object> params, int activeFragment) {
		if (currentContext != RadioUIContext.LANDING) {
			if (landingFragments == null) {
				landingFragments = new LandingFragmentHost();
				addBundle(landingFragments, params, activeFragment);
				prepareFragment(landingFragments, FragmentTransition.DEFAULT);
			} else {
				backupToContext(RadioUIContext.LANDING, params, activeFragment, false);
			}
		} else {
			setActiveFragment(activeFragment);
		}
		controller.enableActionbarHome();
	}

	/**
	 * Only a host fragment can switch to a child index; any other fragment on top ignores it.
	 */
	public void setActiveFragment(int activeFragment) {
		if ((currentFragment != null) && (currentFragment instanceof TunedHostFragment)) {
			TunedHostFragment hostFragment = (TunedHostFragment) currentFragment;
			hostFragment.setActiveFragment(activeFragment);
		}
	}

	/**
	 * On the landing screen the landing host handles the icon; everywhere else it acts as back.
	 */
	public void navIconClicked() {
		try {
			if (currentContext == RadioUIContext.LANDING) {
				landingFragments.navIconClicked();
			} else {
				onBackPressed();
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// The open drawer takes the first back press and nothing else happens.
		if (controller.galleryDrawer.isOpened()) {
			controller.closeGalleryDrawer();
		} else if (currentContext == RadioUIContext.LANDING) {
			// With only the landing entry left, back asks to confirm leaving the app instead of
			// popping it.
			if (getFragmentManager().getBackStackEntryCount() < 2) {
				final AlertDialog dialog = new AlertDialog.Builder(this).create();
				dialog.setTitle(getResources().getString(R.string.app_name));
				dialog.setMessage(getResources().getString(R.string.message_confirm_exit));
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.label_no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.label_yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						RadioHomeActivity.this.finishApp();
					}
				});
				dialog.show();
			} else {
				closeFragment();
			}
		} else if (currentContext == RadioUIContext.PASSWORD) {
			settingsFragments.swapToAccount();
		} else if (currentContext == RadioUIContext.PASSWORD_LOGIN || currentContext == RadioUIContext.PASSWORD_REGISTER) {
			authenticationFragments.swapQuickLogin();
		} else if (currentContext == RadioUIContext.SETTINGS && settingsFragments != null) {
			// Settings only saves its changes here; no fragment is closed in this branch.
			settingsFragments.saveChanges();
		} else if (currentContext == RadioUIContext.AUTHENTICATION) {
			closeFragment();
		} else {
			// Any other context pops its fragment and then shows the landing screen. Example:
			// search over landing pops to landing, currentContext becomes LANDING, and
			// initialiseLanding just selects index 0.
			closeFragment();
			initialiseLanding(null, 0);
		}

		// The soft keyboard is hidden after every branch.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

	}

	@Override
	protected void onDestroy() {
		closeConnections();
		super.onDestroy();
	}

	/**
	 * Each teardown step has its own try so one failure does not skip the rest.
	 */
	private void closeConnections() {
		controller.stop();
		AudioDelegate.removePlayStateListener();
		if (AudioDelegate.getAudioPlayerService() != null) {
			try {
				// The persistent audio service is stopped through the delegate before the service
				// itself is stopped directly.
				AudioDelegate.stopPersistentAudioService(false);
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}

		try {
			Intent serviceIntent = new Intent(this, AudioPlayerService.class);
			stopService(serviceIntent);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}

		try {
			// The cached current station and tracks are cleared so nothing stale is restored.
			PlayerCache.setCurrentStation(null, this);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

		try {
			PlayerCache.setCurrentTracks(null, this);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

		try {
			// Facebook is set up again before logOut.
			GlobalCache.initialiseFacebook(this);
			LoginManager.getInstance().logOut();
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

		controller.onDestroy();

		currentFragment = null;

		try {
			// finishApp runs this and then finish, which leads to onDestroy running it again; the
			// second unregister throws, and the empty catch absorbs it.
			unregisterReceiver(applicationCloseReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Routes a pending URL, considers onboarding and restarts the authorisation timer for
		// every new intent.
		processIntent(intent);
	}

	@Override
	public void onBackStackChanged() {
		FragmentManager manager = getFragmentManager();
		// Runs after every push or pop while any entry is left; listening starts in layout.
		if (manager != null && manager.getBackStackEntryCount() >= 1) {
			adjustCampaignLayout();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every host that currently exists re-lays out its campaign area.
	 */
	public void adjustCampaignLayout() {
		if (landingFragments != null) {
			landingFragments.adjustCampaignLayout();
		}

		if (authenticationFragments != null) {
			authenticationFragments.adjustCampaignLayout();
		}

		if (settingsFragments != null) {
			settingsFragments.adjustCampaignLayout();
		}

		if (stationInfoFragments != null) {
			stationInfoFragments.adjustCampaignLayout();
		}

		if (searchFragment != null) {
			searchFragment.adjustCampaignLayout();
		}
	}

	private void initialLayout() {

		// Landing is shown when the configuration allows creating a station or a user is cached;
		// otherwise authentication opens on its register tab.
		if (getResources().getBoolean(R.bool.allow_create_station) || GlobalCache.getCurrentUser() != null) {

			initialiseLanding(null, 0);
		} else {
			initialiseAuthentication(null, AuthenticationFragmentHost.REGISTER_INDEX);
		}
	}

	public void searchClicked() {

		View searchField = null;

		// The search field is only taken when the landing host is on top and its active child is
		// the home screen; otherwise search opens with the default transition.
		if (currentFragment != null && currentFragment.equals(landingFragments)) {
			Fragment activeFragment = landingFragments.getActiveFragment();
			if (activeFragment != null && activeFragment instanceof HomeFragment) {
				searchField = ((HomeFragment) activeFragment).getSearchField();
			}
		}
		initialiseSearch(null, 0, searchField);
	}

	public void prepareFragment(TunedFragment fragment, FragmentTransition transition) {

		// Skips quietly while the activity is finishing or destroyed, or the fragment is null.
		if (!isFinishing() && !isDestroyed() && fragment != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			// A default transition sets no custom animations; other transitions give four ids for
			// enter, exit, pop enter and pop exit.
			if (transition != FragmentTransition.DEFAULT) {
				int[] transitions = transition.getTransition();
				transaction.setCustomAnimations(transitions[0], transitions[1], transitions[2], transitions[3]);
			}
			if (currentFragment != null) {
				// The previous fragment is hidden rather than removed, so it stays on the back
				// stack and comes back on pop.
				transaction.hide(currentFragment);
			}
			transaction.add(R.id.fragmentHost, fragment, fragment.getClass().getName());
			// Both the tag and the back-stack name are the class name; closeFragment relies on
			// this to find the fragment under the new top entry by tag.
			transaction.addToBackStack(fragment.getClass().getName());
			transaction.commit();
			// The fields are updated straight after commit, even though the transaction itself
			// runs later.
			currentFragment = fragment;
			currentContext = currentFragment.getRadioUiContext();
		}
	}

	/**
	 * Same as prepareFragment but with no custom animations and no finishing or destroyed check.
	 */
	public void prepareSearchFragment(TunedFragment fragment, View searchField) {

		if (fragment != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();

			if (currentFragment != null) {
				transaction.hide(currentFragment);
			}
			transaction.add(R.id.fragmentHost, fragment, fragment.getClass().getName());
			transaction.addToBackStack(fragment.getClass().getName());
			transaction.commit();
			currentFragment = fragment;
			currentContext = currentFragment.getRadioUiContext();
		}
	}

	/**
	 * Example: with the stack [landing, station info], the station info field is nulled, the entry
	 * is popped, and the landing host is found by its class-name tag and becomes current with a
	 * LANDING context.
	 */
	public void closeFragment() {

		// The one entry left, the landing host on show, stays: the context is the landing again.
		if (getFragmentManager().getBackStackEntryCount() > 1 || landingFragments == null || currentFragment != landingFragments) {
			closeCurrentFragment();
		} else {
			currentContext = RadioUIContext.LANDING;
		}

		// popBackStackImmediate runs synchronously, so the count read next already excludes the
		// popped entry.
		if (getFragmentManager().getBackStackEntryCount() > 1) {
			getFragmentManager().popBackStackImmediate();

			int entries = getFragmentManager().getBackStackEntryCount();
			FragmentManager.BackStackEntry bse = getFragmentManager().getBackStackEntryAt(entries - 1);
			currentFragment = (TunedFragment) getFragmentManager().findFragmentByTag(bse.getName());
			if (currentFragment != null) {
				currentFragment.setActivityTitle();
				currentContext = currentFragment.getRadioUiContext();
			}
		}
	}

	/**
	 * Set in onPause and cleared in onResume; backupToContext queues navigation while it is set,
	 * since fragment transactions committed after state is saved throw.
	 */
	private boolean paused = false;

	private synchronized void setPaused(boolean paused) {
		this.paused = paused;
	}

	public synchronized boolean isPaused() {
		return paused;
	}

	@Override
	protected void onPause() {
		// The flag is set first so navigation requested from here on is queued.
		setPaused(true);
		try {
			if (AudioDelegate.getAudioPlayerService() != null) {
				AudioDelegate.getAudioPlayerService().onAppPaused();
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

		controller.pauseAds();

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setPaused(false);
		// Routes are cleared and registered again on every resume; each :name segment is read back
		// through parameters. Example: stations/42/play/abc loads station 42 with track hash abc
		// and playback requested.
		TunedRouter.clearRoutes();
		TunedRouter.addRoute("stations/:stationID", new TunedRouteRunnable() {
			@Override
			public void run() {
				String stationID = parameters.get("stationID");
				loadStation(stationID, null, false);
			}
		});

		TunedRouter.addRoute("stations/:stationID/play", new TunedRouteRunnable() {
			@Override
			public void run() {
				String stationID = parameters.get("stationID");
				loadStation(stationID, null, true);
			}
		});

		TunedRouter.addRoute("stations/:stationID/play/:trackHash", new TunedRouteRunnable() {
			@Override
			public void run() {
				String stationID = parameters.get("stationID");
				String trackHash = parameters.get("trackHash");
				loadStation(stationID, trackHash, true);
			}
		});

		TunedRouter.addRoute("stations/:stationID/:trackHash/play", new TunedRouteRunnable() {
			@Override
			public void run() {
				String stationID = parameters.get("stationID");
				String trackHash = parameters.get("trackHash");
				loadStation(stationID, trackHash, true);
			}
		});

		// This pattern names its placeholder trackhash, and the lookup uses the same spelling.
		TunedRouter.addRoute("stations/:stationID/:trackhash", new TunedRouteRunnable() {
			@Override
			public void run() {
				String stationID = parameters.get("stationID");
				String trackHash = parameters.get("trackhash");
				loadStation(stationID, trackHash, false);
			}
		});
		TunedRouter.addRoute("stakkars/:stakkarID", new TunedRouteRunnable() {
			@Override
			public void run() {
				String stakkarID = parameters.get("stakkarID");
				controller.loadStakkarAdsFCM(stakkarID);
			}
		});
		// The web screen class is found by reflection from the handset package name; the URL
		// segment is decoded as UTF-8, and a missing class or bad encoding is only logged.
		TunedRouter.addRoute("webview/:webviewURL", new TunedRouteRunnable() {
			@Override
			public void run() {

				try {
					String className = ApplicationInterfaceUtils.getHandsetPackageName() + ".WebActivity";
					String webviewURL = URLDecoder.decode(parameters.get("webviewURL"), "UTF-8");
					Intent webIntent = new Intent(RadioHomeActivity.this, Class.forName(className));
					webIntent.putExtra("FEATURE_WEB_PAGE", webviewURL);
					webIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(webIntent);
				} catch (Exception e) {
					Crashlytics.logException(e);
					e.printStackTrace();
				}
			}
		});

		try {
			if (AudioDelegate.getAudioPlayerService() != null) {
				AudioDelegate.getAudioPlayerService().onAppResumed();
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		// Runs after setPaused(false), otherwise the queued navigation would simply be queued
		// again.
		backupToQueuedContext();

		controller.resumeAds();

		// The keyboard is hidden 500 ms after resuming, once focus has settled.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				View view = RadioHomeActivity.this.getCurrentFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}

			}
		}, 500);

		// Updates removed in onStop restart here only if the client is already connected;
		// otherwise onConnected handles it.
		if (mGoogleApiClient.isConnected()) {
			startLocationUpdates();
		}
	}

	/**
	 * Reached when authentication is on top with no landing host; state is reset to null so
	 * initialiseLanding builds a fresh landing host.
	 */
	private void clearAuthenticationFragments() {
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStackImmediate();
		}
		if (authenticationFragments != null) {
			getFragmentManager().beginTransaction().remove(authenticationFragments).commit();
		}
		authenticationFragments = null;
		currentFragment = null;
		currentContext = null;
		initialiseLanding(null, 0);
	}

	/**
	 * When authentication is on top its field is nulled first, so the else branch runs;
	 * currentContext is still AUTHENTICATION, so initialiseAuthentication only selects the index
	 * on the current fragment.
	 */
	public void switchAuthenticationFragments(int index) {
		closeCurrentFragment();
		currentFragment.finish();
		if (authenticationFragments != null) {
			setActiveFragment(index);
		} else {
			initialiseAuthentication(null, index);
		}
	}

	/**
	 * One slot for a deferred backupToContext call; a later request overwrites an earlier one, and
	 * -1 marks no fragment index.
	 */
	private boolean queueBackupToContext = false;
	private RadioUIContext backupContext = null;
	private Map<String, Object> backupParams = null;
	private int backupFragment = -1;
	private boolean backupPrime = false;

	private synchronized void queueBackupToContext(RadioUIContext context, Map<String, Object> params, int activeFragment, boolean prime) {
		queueBackupToContext = true;
		backupContext = context;
		backupParams = params;
		backupFragment = activeFragment;
		backupPrime = prime;
	}

	private synchronized void backupToQueuedContext() {

		if (queueBackupToContext) {
			// The flag is cleared before the replay, then the saved arguments are reset.
			queueBackupToContext = false;
			backupToContext(backupContext, backupParams, backupFragment, backupPrime);
			backupContext = null;
			backupParams = null;
			backupFragment = -1;
			backupPrime = false;
		}
	}

	/**
	 * Four cases in order: paused queues the request; settings on top saves its changes;
	 * authentication on top without a landing host rebuilds landing and ignores the target;
	 * otherwise the stack unwinds.
	 */
	public void backupToContext(RadioUIContext context, Map<String, Object> params, int activeFragment, boolean prime) {

		if (isPaused()) {
			queueBackupToContext(context, params, activeFragment, prime);
		} else if (currentContext == RadioUIContext.SETTINGS && settingsFragments != null) {
			// Only a landing target is queued here; it runs at the next onResume, and any other
			// target only triggers the save.
			if (RadioUIContext.LANDING == context) {
				queueBackupToContext(context, params, activeFragment, prime);
			}
			settingsFragments.saveChanges();
		} else if (currentContext == RadioUIContext.AUTHENTICATION && landingFragments == null) {
			clearAuthenticationFragments();
		} else {
			// Example: with [landing, station info, search] and target STATION_INFO, one pop
			// reaches station info and its index is selected; target SETTINGS pops down to landing
			// and opens settings through switchRadioContext.
			while (currentContext != context && currentContext != RadioUIContext.LANDING) {
				closeFragment();
			}

			if (currentContext != context) {
				switchRadioContext(context, params, activeFragment);
			} else {
				setActiveFragment(activeFragment);
			}
		}
	}

	/**
	 * Only clears the matching host field; the fragment manager and currentContext are left as
	 * they are.
	 */
	public void closeCurrentFragment() {
		if (currentFragment != null) {
			RadioUIContext context = currentFragment.getRadioUiContext();
			switch (context) {
			case LANDING:
				landingFragments = null;
				break;
			case AUTHENTICATION:
				authenticationFragments = null;
				break;
			case SETTINGS:
				settingsFragments = null;
				break;
			case SEARCH:
				searchFragment = null;
				break;
			case STATION_INFO:
				stationInfoFragments = null;
				break;
			default:
				break;
			}
		}
	}

	public void finishApp() {
		// Teardown runs before finish, and onDestroy runs it again.
		closeConnections();
		super.finish();
	}

	public void navOptionClicked() {
		// Without a user and without station creation allowed the app closes; otherwise the stack
		// unwinds to landing with no index change (-1).
		if (GlobalCache.getCurrentUser() == null) {
			if (getResources().getBoolean(R.bool.allow_create_station)) {
				backupToContext(RadioUIContext.LANDING, null, -1, false);
			} else {
				finishApp();
			}
		} else {
			backupToContext(RadioUIContext.LANDING, null, -1, false);
		}
	}

	public void logout() {
		// The recent list is cleared so the next user triggers a fresh fetch, then the top is
		// closed and authentication opens on its login tab.
		setRecent(null);
		closeFragment();
		backupToContext(RadioUIContext.AUTHENTICATION, null, AuthenticationFragmentHost.LOGIN_INDEX, false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the controller's state is written to the bundle.
		controller.saveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		controller.restoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is forwarded to the current fragment, the Facebook callback manager and the
		// Twitter client, in that order.
		super.onActivityResult(requestCode, resultCode, data);
		if (currentFragment != null) {
			currentFragment.onActivityResult(requestCode, resultCode, data);
		}
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}

		twitterAuthClient.onActivityResult(requestCode, resultCode, data);

		// The onboarding screen started in showOnboarding returns a language-change result, which
		// restarts the app from the splash screen.
		if (requestCode == ActivityConstants.SHOW_ONBOARDING_PAGE && resultCode == OnboardingActivity.RESULT_LANGUAGE_CHANGED) {
			// Restart from the splash screen when onboarding returns this result
			finish();
			Intent splashIntent = new Intent(this, NadaSplashActivity.class);
			splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(splashIntent);
		}

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Forces a 32-bit RGBA window format.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	protected int getActivityId() {
		return 504;
	}

	/**
	 * The play-button, network, signal, track-start and playlist callbacks do nothing here; only
	 * station status and playing state are forwarded, to the station info host.
	 */
	@Override
	public void setPlayButtons(boolean playing) {
	}

	@Override
	public void networkStatusChanged(int previousState, int currentState) {
	}

	@Override
	public void mobileStateChanged(SignalStrength signalStrength) {
	}

	@Override
	public int getLayout() {
		return R.layout.activity_home_radio;
	}

	@Override
	public void didStart(StationTracksModel track) {
	}

	@Override
	public Activity getPopulatingActivity() {
		return this;
	}

	@Override
	public void playlistsChanged() {
	}

	@Override
	protected void setActivityTitle() {
		controller.setActivityTitle(null);
	}

	/**
	 * Forwards only while a settings host exists.
	 */
	public void updatePreferences() {
		if (settingsFragments != null) {
			settingsFragments.updatePreferences();
		}
	}

	@Override
	public void refreshStationStatus(StationModel station) {
		if (stationInfoFragments != null) {
			stationInfoFragments.refreshStationStatus(station);
		}
	}

	@Override
	public void setPlaying(boolean playing) {
		if (stationInfoFragments != null) {
			stationInfoFragments.setPlaying(playing);
		}
	}

	public void showTerms(String termsUrl) {
		// A null URL is ignored; a URL ending in pdf is opened through an embedded online viewer
		// with the URL appended, and any other URL is opened directly.
		if (termsUrl != null) {
			try {
				if (termsUrl.endsWith("pdf")) {
					String googleDocs = "https://drive.google.com/viewerng/viewer?embedded=true&url=" + termsUrl;
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleDocs));
					startActivity(browserIntent);
				} else {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
					startActivity(browserIntent);
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
	}

	private void acceptTerms() {
		ServicesAPI servicesAPI = ServicesAPI.getInstance();
		// Needs a cached user; the response is ignored and only a failure leads to authorizeLogin.
		servicesAPI.getAcceptTerms(this, GlobalCache.getCurrentUser().getUserId(), new Callback() {

			@Override
			public void onResponse(Call call, Response response) {

			}

			@Override
			public void onFailure(Call call, Throwable t) {
				authorizeLogin(t);
			}
		});
	}

	/**
	 * Terms that are not the latest show the accept dialog with the returned URL; latest terms
	 * make getTerms fetch the localised terms and open them directly.
	 */
	public void requestTerms() {
		ServicesAPI servicesAPI = ServicesAPI.getInstance();
		servicesAPI.getCheckTerms(this, GlobalCache.getCurrentUser().getUserId(), new Callback<TermsModel>() {

			@Override
			public void onResponse(Call<TermsModel> call, Response<TermsModel> response) {
				if (response.body() != null) {
					TermsModel termsResponse = response.body();
					if (termsResponse != null && !termsResponse.getIsLatest()) {
						String termsUrl = response.body().getTerms().getValue();
						showTermsDialog(termsUrl);
					} else {
						getTerms();
					}
				}
			}

			@Override
			public void onFailure(Call<TermsModel> call, Throwable t) {
				authorizeLogin(t);
			}
		});
	}

	/**
	 * The screen view is tracked before the dialog opens.
	 */
	public void showTermsDialog(final String termsUrl) {
		Nada.setScreenName("info overlay : terms");
		Nada.tracker.send(new HitBuilders.ScreenViewBuilder().build());

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_terms);
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		TextView rate = (TextView) dialog.findViewById(R.id.rate);
		Typeface customFont = Typeface.createFromAsset(getAssets(), "tunedicons.ttf");
		rate.setTypeface(customFont);

		Button btnTermsAgree = (Button) dialog.findViewById(R.id.btnTermsAgree);
		btnTermsAgree.getBackground().setColorFilter(TunedTheme.getInstance(this).getColourBrandPrimary(), PorterDuff.Mode.SRC_ATOP);
		btnTermsAgree.setTextColor(TunedTheme.getInstance(this).getColourTopMenuText());
		btnTermsAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Agreeing dismisses and sends acceptance; viewing opens the terms and dismisses
				// without accepting.
				dialog.dismiss();
				acceptTerms();
			}
		});

		TextView tvViewTerms = (TextView) dialog.findViewById(R.id.tvViewTerms);
		tvViewTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTerms(termsUrl);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public void getTerms() {
		MetadataAPI metadataAPI = MetadataAPI.getInstance();
		metadataAPI.getTerms(new Callback<List<LanguageValueModel>>() {

			@Override
			public void onResponse(Call<List<LanguageValueModel>> call, Response<List<LanguageValueModel>> response) {
				try {
					if (response.body() != null) {
						// The terms URL is picked for the system language; a failed fetch is
						// ignored.
						String termsUrl = LanguageValueModel.getValueForSystemLanguage(response.body(), RadioHomeActivity.this);
						showTerms(termsUrl);
					}
				} catch (Exception e) {
					Crashlytics.logException(e);
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call<List<LanguageValueModel>> call, Throwable t) {

			}
		});
	}

	@Override
	protected void layout() {
		// Back-stack changes from here on reach onBackStackChanged.
		getFragmentManager().addOnBackStackChangedListener(this);
	}

	/**
	 * The Facebook flag wins over the Twitter one; with neither, only an invalid_grant message
	 * forces manual login, and any other failure is ignored.
	 */
	public void authorizeLogin(Throwable t) {
		UserProfileModel currentUser = GlobalCache.getCurrentUser();
		if (currentUser != null && (currentUser.isFacebookUser()) == 1) {
			facebookAuth(this, ServicesAPI.callback);
		} else if (currentUser != null && currentUser.isTwitterUser() == 1) {
			twitterAuth(this, ServicesAPI.callback);
		} else if (t != null && t.getLocalizedMessage() != null && t.getLocalizedMessage().contains("invalid_grant")) {
			Toast.makeText(getApplicationContext(), "Login timed out.", Toast.LENGTH_SHORT).show();
			initialiseAuthentication(null, AuthenticationFragmentHost.LOGIN_INDEX);
		}
	}

	public void facebookAuth(final Context context, final Callback<AccessTokenModel> callback) {
		// Login starts before the callback is registered; the result only reaches it later,
		// through callbackManager in onActivityResult. The context must be an Activity for the
		// cast.
		LoginManager.getInstance().logInWithReadPermissions((Activity) context, Arrays.asList("public_profile", "email"));
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResults) {
				// The Facebook token and the app's secret string are sent for re-authentication;
				// cancel or error reports the failure to the services API.
				ServicesAPI.getInstance().socialLoginReAuth(context, "Facebook", loginResults.getAccessToken().getToken(), getString(R.string.facebook_secret),
						callback);
			}

			@Override
			public void onCancel() {
				Log.e("FacebookAuth", "Cancelled");
				ServicesAPI.getInstance().socialLoginReAuthFailed();
			}

			@Override
			public void onError(FacebookException e) {
				e.printStackTrace();
				ServicesAPI.getInstance().socialLoginReAuthFailed();
			}
		});

	}

	public void twitterAuth(final Context context, final Callback<AccessTokenModel> callback) {
		twitterAuthClient.authorize((Activity) context, new com.twitter.sdk.android.core.Callback<TwitterSession>() {

			@Override
			public void success(Result<TwitterSession> result) {
				// The Twitter token and secret are sent for re-authentication; a failure is
				// reported to the services API.
				TwitterAuthToken tokenResult = result.data.getAuthToken();
				ServicesAPI.getInstance().socialLoginReAuth(context, "Twitter", tokenResult.token, tokenResult.secret, callback);
			}

			@Override
			public void failure(TwitterException exception) {
				exception.printStackTrace();
				ServicesAPI.getInstance().socialLoginReAuthFailed();
			}
		});
	}

	private void showOnboarding() {
		// Opens onboarding when the preference check passes and there is no user or no birth year
		// above zero; the status is recorded before the screen starts, and its result comes back
		// under SHOW_ONBOARDING_PAGE.
		if (PreferenceUtils.isOnboardingDisplayed(this) && (GlobalCache.getCurrentUser() == null || GlobalCache.getCurrentUser().getBirthYear() <= 0)) {
			PreferenceUtils.setOnboardingDisplayStatus(this);
			Intent onboardingIntent = new Intent(this, OnboardingActivity.class);
			startActivityForResult(onboardingIntent, ActivityConstants.SHOW_ONBOARDING_PAGE);
		}
	}
}
