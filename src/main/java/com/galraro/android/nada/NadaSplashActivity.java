/*
 * Runs the app's launch sequence. It first secures the phone-state permission and prepares
 * settings and analytics. With a network connection it then starts three requests at once: the
 * image service URL, the grant URL and the version info. The version reply leads to a forced
 * update dialog, a one-time recommended update dialog, or processDetails. processDetails caches ad
 * banner sizes and resolves the launch link, push action or deferred app link into a route stored
 * in GlobalCache. intentData is the shared field these steps read and rewrite in turn, so the
 * order of its assignments decides which link wins. Routing ends with checkNetwork on a worker
 * thread, and use3g leads to login, which either opens home or registers the device and requests
 * an auth token.
 */
package com.galraro.android.nada;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galraro.android.api.MetadataAPI;
import com.galraro.android.api.ServicesAPI;
import com.galraro.android.data.ApplicationInterface;
import com.galraro.android.data.TunedTheme;
import com.galraro.android.data.UserAccountType;
import com.galraro.android.model.AdBannerSizesModel;
import com.galraro.android.model.DataModel;
import com.galraro.android.model.GrantUrlModel;
import com.galraro.android.model.Login;
import com.galraro.android.model.RegisterDeviceRequestModel;
import com.galraro.android.model.URLExpandedModel;
import com.galraro.android.model.UserProfileModel;
import com.galraro.android.model.VersionModel;
import com.galraro.android.nada.activity.GalraRoActivity;
import com.galraro.android.util.ApplicationInterfaceUtils;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.NetworkConnectivity;
import com.galraro.android.util.PreferenceUtils;
import com.galraro.android.util.SystemInformation;
import com.galraro.android.util.TunedUtils;
import com.galraro.android.util.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NadaSplashActivity extends GalraRoActivity implements ApplicationInterface {
    /**
     * Ids for the managed dialogs built in onCreateDialog; each id picks one title, message and
     * button action there.
     */
    private static final int DIALOG_USE_3G_ENABLED = 10;
    private static final int DIALOG_NO_NETWORK_NO_CACHE = 11;
    private static final int DIALOG_NO_SERVER = 12;
    private static final int DIALOG_NO_SERVER_NO_CACHE = 13;
    /**
     * Link or push action to route on: set from the launch intent, overwritten by an "action"
     * extra, a deferred app link or an expanded short URL, and finally parsed in
     * processIntentData.
     */
    private String intentData = null;
    /**
     * Value returned by getIntermentTag; it stays null until initialiseApp assigns it.
     */
    private String intermentTag = null;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the phone-state permission
     * reply.
     */
    private static final int READ_PHONE_STATE_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // initialiseApp runs only once READ_PHONE_STATE is granted, either here or later in
        // onRequestPermissionsResult; without it nothing else on this screen starts.
        int deviceIdPermission = ContextCompat.checkSelfPermission(NadaSplashActivity.this,
                Manifest.permission.READ_PHONE_STATE);
        if (deviceIdPermission == PackageManager.PERMISSION_GRANTED) {
            // Permission already granted, initialise the app.
            initialiseApp();
        } else {    //Permission needs to be requested.
            // The dialog cannot be cancelled and has only a positive button, so the user can leave
            // it only by triggering the system permission request.
            AlertDialog permissionRequestDialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.device_permission_request)
                    .setPositiveButton(R.string.permission_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Request Device Identification permission.
                            ActivityCompat.requestPermissions(NadaSplashActivity.this,
                                    new String[]{Manifest.permission.READ_PHONE_STATE},
                                    READ_PHONE_STATE_CODE);
                        }
                    })
                    .show();

        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only READ_PHONE_STATE_CODE is handled; any other request code is ignored and not passed
        // to super.
        switch (requestCode) {
            // An empty grantResults, which the system delivers when the request is interrupted,
            // ends the activity the same way a denial does.
            case READ_PHONE_STATE_CODE: {
                // If permission request is granted,
                // perform app initialisation, register device id.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // initialise app.
                    initialiseApp();
                } else {
                    // if permission request is denied,
                    // the user would have to exit the app.
                    this.finish();
                }
                return;
            }
        }
    }

    //handle the case when the application is running and user clicks push notification
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an "action" extra is acted on; the new intent is not stored with setIntent, so
        // getIntent elsewhere still returns the intent that launched the activity.
        if(intent.getExtras() != null) {
            if (intent.getExtras().get("action") != null) {
                intentData = intent.getExtras().get("action").toString();
                // Routing for the new intent happens at once through processFCMAction; the startup
                // chain is not rerun here.
                processFCMAction(intentData);
            }
        }
        Log.d("Splash","onnewIntent loaded");
    }

    /**
     * Runs the startup steps in a fixed order: settings and tracking first, then intentData from
     * the launch intent, then the network requests that drive the rest of the flow.
     */
    private void initialiseApp() {
        // Initialise Facebook.
        GlobalCache.initialiseFacebook(this);

        //Apply language to app
        Utils.setAppLanguage(getApplicationContext(), PreferenceUtils.getAppLanguage(this));

        // Device is preloaded with Evercoss.
        if (getResources().getBoolean(R.bool.preload_evercoss)
                || (Build.MANUFACTURER.toLowerCase().contains(getString(R.string.evercoss)))
                || (Build.BRAND.toLowerCase().contains(getString(R.string.evercoss)))
                || (PreferenceUtils.getReferralBrandingID(this) != null && PreferenceUtils.getReferralBrandingID(this).toLowerCase().contains(getString(R.string.evercoss))) ) {
            // Any one of four checks swaps in the branded splash image: the build flag, the device
            // manufacturer, the device brand, or the stored referral branding ID containing the
            // brand string; the null check keeps a missing ID from being lowercased.
            ImageView imageView = (ImageView) findViewById(R.id.splash_image);
            imageView.setImageResource(R.drawable.evercoss_splash);
        }

        // Registered before any of the network calls below is started.
        ApplicationInterfaceUtils.setApplicationInterface(this);

        //DB upgrade check
        TunedUtils.checkDbUpgrade();



        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        // Volume keys on this screen adjust the music stream, the same stream set on each dialog
        // in onCreateDialog.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The data URI is read first so that an "action" extra, checked next, overrides it; a push
        // action therefore wins over a link.
        intentData = getIntent().getDataString();

        if(getIntent().getExtras() != null) {
            if (getIntent().getExtras().get("action") != null) {
                intentData = getIntent().getExtras().get("action").toString();
                // The route is set here straight away; processIntentData later finds no "://" in a
                // bare action such as "stations/42", collects nothing to parse and leaves this
                // route in place.
                processFCMAction(intentData);
            }
        }

        intermentTag  = "INTERMENT_TAG_PLACEHOLDER";

        // Without a connection only the no-network prompt appears. With one, the three requests
        // start together and do not wait for each other, so a failing grant request can close the
        // activity while the version check is still pending.
        if (NetworkConnectivity.getInstance(this).isConnected()){
            getThumborImageURL();
            getGrantUrl();
            checkVersion();
        } else {
            noNetwork();
        }
        // A screen view is sent only for a fresh launch, not when an existing task was just
        // brought to the front.
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0){
            Nada.setScreenName("splash");
            Nada.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Fetches the grant URL and stores it in preferences. An empty body or a failed call shows an
     * authentication error and closes the activity; a body with a null URL is ignored and startup
     * continues.
     */
    private void getGrantUrl() {
        try {
            ServicesAPI.getInstance().getGrantUrl(new Callback<GrantUrlModel>() {
                @Override
                public void onResponse(Call<GrantUrlModel> call, Response<GrantUrlModel> response) {
                    if (response.body() != null) {
                        String mGrantUrl = response.body().getGrantURL();

                        if (mGrantUrl != null)
                            PreferenceUtils.setGrantURL(NadaSplashActivity.this, mGrantUrl);

                    } else {
                        Toast.makeText(NadaSplashActivity.this, getString(R.string.title_error_authentication), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }

                @Override
                public void onFailure(Call<GrantUrlModel> call, Throwable t) {
                    Log.e("Grant URL failed - ", t.toString());

                    Toast.makeText(NadaSplashActivity.this, getString(R.string.title_error_authentication), Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown synchronously by the getGrantUrl call reach here; they are
            // logged and startup carries on.
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Second half of startup, reached after the version check or after a recommended update is
     * declined. It starts the ad banner request without waiting for it, then settles which link to
     * route on and ends in processIntentData.
     */
    public void processDetails() {

        // Set application interface.
        ApplicationInterfaceUtils.setApplicationInterface(this);

        // Do other checks
        MetadataAPI metadataAPI = MetadataAPI.getInstance();
        metadataAPI.getAdBannerSizes(new Callback<List<AdBannerSizesModel>>() {
            @Override
            public void onResponse(Call<List<AdBannerSizesModel>> call, Response<List<AdBannerSizesModel>> response) {

                if (response.body() != null) {
                    // Cached only when a body arrives; a failed call leaves
                    // GlobalCache.adBannerSizesList as it was.
                    GlobalCache.adBannerSizesList = response.body();
                }
            }

            @Override
            public void onFailure(Call<List<AdBannerSizesModel>> call, Throwable t) {
            }

        });

        // Deferred deep link is only used when no intent data was received.
        AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {

            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                // A deferred app link fills intentData only when no link or action came with the
                // launch intent.
                if (appLinkData != null) {
                    if (Utils.isNull(intentData)) {
                        intentData = appLinkData.getTargetUri().toString();
                    }
                }

                if (intentData != null
                        && (intentData.startsWith("http://clk.lt") || intentData.startsWith("https://clk.lt"))) {
                    MetadataAPI metadataAPI = MetadataAPI.getInstance();
                    metadataAPI.getExpandedURL(intentData, new Callback<URLExpandedModel>() {

                        @Override
                        public void onResponse(Call<URLExpandedModel> call, Response<URLExpandedModel> response) {
                            if (response.body() != null && response.body().getLongurl() != null) {
                                intentData = response.body().getLongurl();
                            }
                            processIntentData();

                        }

                        @Override
                        public void onFailure(Call<URLExpandedModel> call, Throwable t) {
                            processIntentData();
                        }

                    });
                } else {
                    processIntentData();
                }
            }

        });

    }

    /**
     * Turns intentData into a route in GlobalCache and then calls processParams on every path,
     * whether or not a route was found.
     */
    private void processIntentData() {
        if (!Utils.isNull(intentData)) { // Tuned redirection.
            intentData = intentData.trim();

            boolean needsProcessing = true;

            int hostBeginIndex = intentData.indexOf("://");
            if (hostBeginIndex != -1) {
                int routeBeginIndex = intentData.indexOf("/", hostBeginIndex + "://".length());
                if (routeBeginIndex == -1 || routeBeginIndex == intentData.length() - 1) { // No route in url.
                    needsProcessing = false;
                }
            }

            if (needsProcessing) {
                // Do processing in async task.
                AsyncTask<String, Void, Void> parseParamsTask = new AsyncTask<String, Void, Void>() {
                    @Override
                    protected Void doInBackground(String... params) {

                        // Everything after each "://" is joined with no separator, which drops the
                        // scheme.
                        String[] dataArray = params[0].split("://");

                        StringBuilder builder = new StringBuilder();
                        for (int index = 1; index < dataArray.length; index++) {
                            builder.append(dataArray[index]);
                        }

                        dataArray = builder.toString().split("/");

                        int index = 0;
                        // Skips leading segments until one is an accepted action; if none is, no
                        // route is stored, but onPostExecute still runs.
                        while (!isValidURLAction(dataArray[index])) {
                            index++;
                            if (index == dataArray.length) {
                                return null;
                            }
                        }

                        // The route is rebuilt from the action onward, so the example yields
                        // "stations/42".
                        int newIndex = index;
                        builder = new StringBuilder();
                        for (index = newIndex; index < dataArray.length; index++) {
                            if (index != newIndex) {
                                builder.append("/");
                            }
                            builder.append(dataArray[index]);
                        }

                        GlobalCache.setRouteURL(builder.toString());

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        processParams();
                        super.onPostExecute(result);
                    }
                };
                // SERIAL_EXECUTOR runs such tasks one after another. intentData is passed as
                // params[0], so a later reassignment of the field does not affect this run.
                parseParamsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, intentData);
            } else {
                processParams();
            }

        } else {
            processParams();
        }
    }

    /**
     * Case-insensitive match against the three route actions: "Stations" is accepted, "station" is
     * not.
     */
    private boolean isValidURLAction(String key) {
        final String[] VALID_URL_ACTIONS = new String[]{"stations",
                "webview",
                "stakkars"
        };

        boolean validCall = false;
        for (String action : VALID_URL_ACTIONS) {
            if (action.equalsIgnoreCase(key)) {
                validCall = true;
                break;
            }
        }
        return validCall;
    }

    /**
     * checkMobilePreferences, and so checkNetwork, is started on a new plain thread rather than on
     * the UI thread.
     */
    private void processParams() {
        Thread launchThread = new Thread() {
            public void run() {
                checkMobilePreferences();
            }
        };
        launchThread.start();
    }

    /**
     * Logs the push action as an FCM analytics event and stores the raw action as the route. Any
     * action containing "webview" is labelled "webview/" plus the URL-decoded text after its first
     * slash, so "webview/a%20b" becomes "webview/a b". Without a slash, the whole action is
     * decoded. The route always keeps the undecoded action.
     */
    private void processFCMAction(String action){
        Tracker tracker = GlobalCache.getTracker(getApplicationContext());
        if(action.contains("webview")){ //check if it is a webview event
            String webview_url = action.substring(action.indexOf("/") + 1, action.length());
            try {
                webview_url = URLDecoder.decode(webview_url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("FCM")
                    .setAction("receive in app")
                    .setLabel("webview/"+webview_url)
                    .build());
        } else {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("FCM")
                    .setAction("receive in app")
                    .setLabel(action)
                    .build());
        }

        GlobalCache.setRouteURL(action);
    }


    /**
     * Builds the dialogs for the ids declared above through the deprecated managed-dialog API;
     * unknown ids fall back to the superclass.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == DIALOG_USE_3G_ENABLED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_use_3g_enabled);
            builder.setMessage(R.string.message_use_3g_enabled);
            // Confirming this dialog reruns checkNetwork instead of closing the screen; the other
            // three dialogs below end the activity.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    checkNetwork();
                }
            });
            dialog = builder.create();
            dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } else if (id == DIALOG_NO_NETWORK_NO_CACHE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_no_network);
            builder.setMessage(R.string.message_no_network);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog = builder.create();
            dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } else if (id == DIALOG_NO_SERVER) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_no_server);
            builder.setMessage(R.string.message_no_server);
            builder.setPositiveButton(R.string.label_quit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog = builder.create();
            dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } else if (id == DIALOG_NO_SERVER_NO_CACHE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_no_server);
            builder.setMessage(R.string.label_no_server);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog = builder.create();
            dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Requests a 32-bit RGBA window surface once the window is attached.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    private void checkMobilePreferences() {
        checkNetwork();
    }

    @Override
    public void noNetwork() {
        prompt(this, DIALOG_NO_NETWORK);
    }

    /**
     * A cached current user goes straight to home; otherwise the device is first registered as a
     * new account.
     */
    private void login() {

        if (GlobalCache.getCurrentUser() != null) {
            startECHome();
        } else {

            registerDeviceUser();

        }

    }

    /**
     * Registers this device as a user, then requests an auth token with the generated credentials.
     * A fresh random UUID password is saved to preferences before the request, so the stored and
     * sent passwords match, and each call replaces the previous password.
     */
    private void registerDeviceUser() {

        ServicesAPI api = ServicesAPI.getInstance();
        final String password = UUID.randomUUID().toString();
        PreferenceUtils.setDevicePwd(this, password);

        RegisterDeviceRequestModel request = new RegisterDeviceRequestModel();
        request.setDeviceType(Utils.encodeXml(SystemInformation.getModel()));
        request.setDisplayName(SystemInformation.getModel());
        request.setUniqueId(SystemInformation.getDeviceUniqueId(this));
        request.setDeviceOS(SystemInformation.getDevice());
        request.setLastOSVersion(SystemInformation.getOSVersion());
        request.setLastAppVersion(String.valueOf(SystemInformation.getVersionName(this)));
        request.setPassword(password);
        request.setCountry(SystemInformation.getCountry(this));
        request.setLanguage(SystemInformation.getLanguage());
        request.setDeviceManufacturer(SystemInformation.getManufacturer());
        // Integer.parseInt throws NumberFormatException unless the application id is a plain
        // integer string such as "3".
        request.setApplicationId(Integer.parseInt(ApplicationInterfaceUtils.getApplicationId()));
        request.setCarrier(SystemInformation.getDeviceCarrier(this));
        String utmSource = PreferenceUtils.getUtmSource(this);
        String utmCampaign = PreferenceUtils.getUtmCampaign(this);
        // The campaign is added only alongside a non-null source, giving for example
        // "utm_source=a, utm_campaign=b".
        if (utmSource != null)
            request.setDescription("utm_source=" + utmSource + ", utm_campaign=" + utmCampaign);

        api.putRegisterByDevice(NadaSplashActivity.this, request, new Callback<UserProfileModel>() {

            @Override
            public void onResponse(Call<UserProfileModel> call, Response<UserProfileModel> response) {

                if (response != null && response.body() != null) {

                    UserProfileModel loggedInUser = response.body();
                    String username = null;
                    List<Login> loginList = loggedInUser.getLogins();
                    if (loginList != null) {
                        for (Login login : loginList) {
                            // There is no break, so with several device-type logins the last one
                            // wins. With none, username stays null and is still passed to
                            // getAuthToken.
                            if (login.getType().equals(UserAccountType.ACCOUNT_DEVICE.getDescription())) {
                                username = login.getValue();
                            }
                        }
                    }

                    // A server-supplied action replaces any route set earlier from links or push
                    // data.
                    if(loggedInUser.getAction() != null){
                        GlobalCache.setRouteURL(loggedInUser.getAction());
                    }
                    getAuthToken(NadaSplashActivity.this, username, password);

                } else {
                    Toast.makeText(NadaSplashActivity.this, getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<UserProfileModel> call, Throwable t) {
                // The throwable's message, when present, replaces the generic error text in the
                // toast.
                String faultReason = getString(R.string.error_unknown);
                if (t != null) {
                    if (t.getMessage() != null) {
                        Log.e("RegisterByDevice", t.getMessage());
                        faultReason = t.getMessage();
                    }
                }
                Toast.makeText(NadaSplashActivity.this, faultReason, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    @Override
    protected void use3g() {
        login();
    }

    @Override
    public String getHandsetPackageName() {
        // The package of RadioHomeActivity is read from its class at run time.
        return RadioHomeActivity.class.getPackage().getName();
    }

    @Override
    public String getStartupActivityName() {
        return NadaSplashActivity.class.getCanonicalName();
    }

    @Override
    public String getDeviceUserId() {
        // The same device id that registerDeviceUser sends as the unique id.
        return SystemInformation.getDeviceUniqueId(this);
    }

    @Override
    public String getIntermentTag() {
        return intermentTag;
    }

    @Override
    public String getStreamsPath() {
        return ".streams";
    }

    @Override
    public String getGcmSenderId() {
        return "YOUR_GCM_SENDER_ID";
    }

    @Override
    public String getApplicationId() {
        return "3";
    }

    /**
     * Compares the installed version with the server's minimum and current versions. A version
     * below the minimum forces the update; a newer current version is offered once per version,
     * remembered in preferences. Every other case, including an empty reply, continues with
     * processDetails, while a failed call ends the activity.
     */
    private void checkVersion() {

        // Removes any apk left from an earlier auto-update before checking again; the returned Uri
        // is not needed here.
        TunedUtils.deleteDownloadedApk(NadaSplashActivity.this);

        ServicesAPI servicesAPI = ServicesAPI.getInstance();
        servicesAPI.getVersion(this, ApplicationInterfaceUtils.getApplicationId(), new Callback<VersionModel>() {

            @Override
            public void onResponse(Call<VersionModel> call, Response<VersionModel> response) {

                VersionModel versionModel = response.body();

                // A reply with neither version set is treated the same as having no update.
                if (versionModel != null && (!Utils.isNull(versionModel.getCurrentVersion()) || !Utils.isNull(versionModel.getMinVersion()))) {
                    String appVersion = SystemInformation.getVersionName(NadaSplashActivity.this);
                    // A negative result from compareVersions marks a forced update when compared
                    // against the minimum version, and a recommended one when compared against the
                    // current version.
                    boolean forceUpdate = TunedUtils.compareVersions(appVersion, versionModel.getMinVersion()) < 0;
                    boolean newUpdate = TunedUtils.compareVersions(appVersion, versionModel.getCurrentVersion()) < 0;
                    boolean shouldShowRecommendedUpdate = false;

                    if(newUpdate){
                        String lastRecommendedVersion = PreferenceUtils.getLastRecommendedVersion(NadaSplashActivity.this);
                        // Example: current "2.1" with last recommended "2.1" shows no dialog,
                        // while current "2.2" shows it and then stores "2.2".
                        if(lastRecommendedVersion == null || !versionModel.getCurrentVersion().equals(lastRecommendedVersion)){
                            shouldShowRecommendedUpdate = true;
                        }
                    }

                    // A forced update takes priority over a recommended one.
                    if (forceUpdate) {
                        forceUpdate(versionModel.getUpdateURL(), String.valueOf(versionModel.getUpdateSizeMB()));
                    } else if (shouldShowRecommendedUpdate){
                        newUpdate(versionModel.getUpdateURL(), String.valueOf(versionModel.getUpdateSizeMB()));
                        // The version is recorded as soon as the dialog is shown, so it is not
                        // offered again even if declined.
                        PreferenceUtils.setLastRecommendedVersion(NadaSplashActivity.this, versionModel.getCurrentVersion());
                    } else {
                        processDetails();
                    }

                } else {
                    processDetails();
                }
            }

            @Override
            public void onFailure(Call<VersionModel> call, Throwable t) {
                Toast.makeText(NadaSplashActivity.this, getString(R.string.error_unknown), Toast.LENGTH_LONG).show();
                finish();
            }
        });

	}

    /**
     * Shows a recommended update dialog that back presses and outside taps cannot cancel.
     * Confirming starts processUpdate; declining dismisses the dialog and continues with
     * processDetails.
     */
    private void newUpdate(final String url, final String size) {
        Nada.setScreenName("new update");
        Nada.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert);
        dialog.setCancelable(false);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "tunedicons.ttf");
        TextView iconText = (TextView) dialog.findViewById(R.id.alert);
        iconText.setTypeface(typeface);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.alertTitle);
        tvTitle.setText(getString(R.string.label_new_update_title));
        TextView tvMessage = (TextView) dialog.findViewById(R.id.alertMessage);
        tvMessage.setText(getString(R.string.label_new_update_message));

        String label;
        if (isFromPlaystore()) {
            label = getString(R.string.update_playstore);
        } else {
            // Sideloaded installs see the download size: a size of "12.5" appends " (12.5 MB)" to
            // the label.
            label = getString(R.string.label_button_update_now) + " (" + size + " MB)";
        }

        final Button btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
        final TextView tvNoThanks = (TextView) dialog.findViewById(R.id.tvNoThanks);

        btnConfirm.setText(label);
        btnConfirm.getBackground().setColorFilter(TunedTheme.getInstance(this).getColourBrandPrimary(), PorterDuff.Mode.SRC_ATOP);
        btnConfirm.setTextColor(TunedTheme.getInstance(this).getColourTopMenuText());
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog stays open and the decline option is hidden, so the user waits while
                // processUpdate runs.
                btnConfirm.setText(getString(R.string.update_wait));
                tvNoThanks.setVisibility(View.GONE);
                processUpdate(url);
            }
        });
        tvNoThanks.setText(getString(R.string.label_no_thanks));
        tvNoThanks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                processDetails();
            }
        });
        dialog.show();
	}

    /**
     * Same dialog as newUpdate with forced-update wording, but the secondary option quits instead
     * of continuing. Both of its buttons lead to updating or closing, so startup never continues
     * from this dialog.
     */
    private void forceUpdate(final String url, final String size) {
    	Nada.setScreenName("force update");
    	Nada.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    	
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert);
        dialog.setCancelable(false);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "tunedicons.ttf");
        TextView iconText = (TextView) dialog.findViewById(R.id.alert);
        iconText.setTypeface(typeface);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.alertTitle);
        tvTitle.setText(getString(R.string.label_forced_update_title));
        TextView tvMessage = (TextView) dialog.findViewById(R.id.alertMessage);
        tvMessage.setText(getString(R.string.label_forced_update_message));
        
        String label;
        if (isFromPlaystore()) {
            label = getString(R.string.update_playstore);
        } else {
            label = getString(R.string.label_button_update) + " (" + size + " MB)";
        }

        final Button btnConfirm = (Button) dialog.findViewById(R.id.btnConfirm);
        final TextView tvNoThanks = (TextView) dialog.findViewById(R.id.tvNoThanks);

        btnConfirm.setText(label);
        btnConfirm.getBackground().setColorFilter(TunedTheme.getInstance(this).getColourBrandPrimary(), PorterDuff.Mode.SRC_ATOP);
        btnConfirm.setTextColor(TunedTheme.getInstance(this).getColourTopMenuText());
        btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnConfirm.setText(getString(R.string.update_wait));
		        tvNoThanks.setVisibility(View.GONE);
				processUpdate(url);
			}
		});
        tvNoThanks.setText(getString(R.string.label_button_quit));
        tvNoThanks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
                finish();
			}
		});
        dialog.show();
	}

	/**
	 * Play Store installs open the store listing and close this screen; other installs download
	 * the apk directly.
	 */
	private void processUpdate(String url) {
        if (!isFromPlaystore()) {
        	autoUpdate(url);
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException ex) {
                // Falls back to the web listing when no app handles the market scheme.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            }
            finish();
        }
	}
    
    /**
     * True only when the recorded installer is the Play Store package; a null installer, as for
     * sideloaded or adb installs, yields false.
     */
    private boolean isFromPlaystore() {    
    	String packageInstaller = getPackageManager().getInstallerPackageName( getPackageName() );
    	return packageInstaller != null && packageInstaller.equals( "com.android.vending" );
	}

	private void autoUpdate(String url) {
		
		// Clears any earlier download and uses the returned Uri both as the download target and as
		// the file handed to the installer.
		final Uri uri  = TunedUtils.deleteDownloadedApk(NadaSplashActivity.this);
		
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDescription(getString(R.string.downloading));
		request.setTitle(getString(R.string.app_name));
		request.setDestinationUri(uri);
		
		// get download service and enqueue file
		DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		manager.enqueue(request);
		
		// Registered after the enqueue and unregistered on the first ACTION_DOWNLOAD_COMPLETE it
		// receives; that broadcast opens the package installer on the downloaded file and finishes
		// this activity.
		BroadcastReceiver onComplete = new BroadcastReceiver() {
	        public void onReceive(Context ctx, Intent intent) {

	        	Intent intentInstall = new Intent(Intent.ACTION_VIEW);
	        	intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	
	        	 // Do an update.
	        	intentInstall.setDataAndType(uri, "application/vnd.android.package-archive"); 
	        	startActivity(intentInstall);
	        	
	        	unregisterReceiver(this);
		        // we are done finish this activity
		        finish();
	        }
	    };
	    registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

    /**
     * Download the thumbor URL
     */
    public void getThumborImageURL(){

        // Runs the blocking HTTP read on a plain background thread; any failure is logged and
        // leaves the stored URL unchanged.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String dataURL = DataModel.buildEnvironment.getThumborURL();
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(dataURL);
                    conn = (HttpURLConnection) url.openConnection();

                    InputStream is = conn.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuffer response = new StringBuffer();
                    // Lines are joined without separators, so a multi-line body becomes one
                    // string.
                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                    }
                    rd.close();

                    String strThumborURL = response.toString();
                    // Double quotes are stripped, so a body of "abc" with its quotes is stored as
                    // abc.
                    if (strThumborURL.contains("\"")) {
                        strThumborURL = strThumborURL.replaceAll("\"", "");
                    }

                    PreferenceUtils.setThumborImageURL(NadaSplashActivity.this, strThumborURL);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                } finally {
                    // The connection is released whether or not the read succeeded.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

        }).start();

    }

}
