/*
 * Runs the splash screen as the system resolves an https link of the app and follows where
 * start-up sends the user. The destinations are number registration, onboarding, language choice,
 * landing, login or downloads, or a dialog for no network, a server error or an update. restart()
 * simulates a new process by rebuilding the Dagger graph so nothing held in memory carries over,
 * while the test server and the app's shared preferences keep their state between starts.
 * FailingProfile is added to the server in setup and fails the profile request while its static
 * flag is set. Because the device's user is the same in every test, the @After replaces the server
 * and removes profile fields that tests added.
 */
package com.galraro.presentation.initialisation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.galraro.android.host.StubServer;
import com.galraro.android.nada.AppProcess;
import com.galraro.android.nada.R;
import com.galraro.android.util.PreferenceUtils;
import com.galraro.application.TunedApplication;
import com.galraro.application.config.AppConfig;
import com.galraro.injection.component.DaggerApplicationComponent;
import com.galraro.injection.module.ApplicationModule;
import com.galraro.presentation.initialisation.presenter.SplashPresenter;
import com.galraro.presentation.initialisation.view.OnboardingActivity;
import com.galraro.presentation.initialisation.view.SplashActivity;
import com.galraro.presentation.login.view.LoginActivity;
import com.galraro.presentation.main.view.LandingActivity;
import com.galraro.presentation.mydownloads.view.MyDownloadsActivity;
import com.galraro.presentation.otp.view.LanguageSelectionActivity;
import com.galraro.presentation.otp.view.MobileRegisterActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Kotlin splash as the host opens it for an https link of the app, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class KotlinSplashTest {

    private static final String STATION = "https://nada.example/stations/12";
    /**
     * The flags the splash is expected to set when it sends a user on to onboarding, landing or
     * downloads.
     */
    private static final int CLEAR_TOP_SINGLE_TOP = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;

    /** Answers a user's profile with a server error while failing is set. */
    static class FailingProfile implements StubServer.Endpoints {
        static volatile boolean failing;

        @Override
        public Object[] answer(StubServer server, String host, String method, String path, Map<String, String> query,
                               String body, Integer userId) {
            // Returning null leaves the request to the server's other endpoints. Only a path such
            // as /api/v2/users/42/profile is failed, and only while failing is true.
            return failing && path.matches("/api/v2/users/\\d+/profile") ? StubServer.error(500, "message", "down") : null;
        }
    }

    private TunedApplication app;

    @Before
    public void newProcess() throws Exception {
        app = (TunedApplication) AppProcess.start();
        // Added in every setup so each test's server has it.
        AppProcess.server.add(new FailingProfile());
        // Setup requests are dropped so that userId() and the registerbydevice check see only the
        // test's own calls.
        AppProcess.server.requests.clear();
    }

    /** This device's user is the same in every test: what a test told the server about it goes. */
    @After
    public void serverBack() throws Exception {
        FailingProfile.failing = false;
        // A new server replaces whatever a test changed, such as a stopped server or a raised
        // current version.
        AppProcess.server = StubServer.start();
        // Set to 1.0.0 so that later starts are not offered the update that 2.0.0 triggers.
        AppProcess.server.currentVersion = "1.0.0";
        // When a settings request is on record, that user loses the gender and language fields and
        // is cut back to its first login, dropping ones such as the username login a test adds.
        if (AppProcess.server.requests.stream().anyMatch(r -> r.matches("GET /api/v2/users/\\d+/settings"))) {
            JsonObject profile = AppProcess.server.profile(userId());
            profile.remove("Gender");
            profile.remove("Language");
            while (profile.getAsJsonArray("Logins").size() > 1) {
                profile.getAsJsonArray("Logins").remove(1);
            }
        }
    }

    /** A new process for the Kotlin half too: a new graph, nothing held in memory. */
    private void restart() throws Exception {
        AppProcess.start();
        // The existing application gets a freshly built component, so no object from the previous
        // graph is reused.
        app.setApplicationComponent(DaggerApplicationComponent.builder().applicationModule(new ApplicationModule(app)).build());
    }

    private SplashActivity open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Checks that the manifest routes this link to the splash before launching, so the link
        // filter is covered too.
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(SplashActivity.class.getName(), resolved.activityInfo.name);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    private Intent started(Class<? extends Activity> screen, String link) throws InterruptedException {
        // A one-slot array lets the lambda store the intent it found.
        Intent[] next = new Intent[1];
        // Each call takes one started intent off the queue, so calls must follow the order in
        // which screens were started.
        AppProcess.runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        // A null link means the screen must be started with no data; otherwise the started intent
        // must carry the same link.
        assertEquals(link == null ? null : Uri.parse(link), next[0].getData());
        return next[0];
    }

    private Dialog dialog(int title) throws InterruptedException {
        // Waits until the latest dialog is showing, then checks its title view against the
        // expected string.
        AppProcess.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(title), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    /** The user the app signed in, from the settings it asked for. */
    private int userId() {
        // Takes the first settings request and splits it on '/': "GET /api/v2/users/42/settings"
        // gives "GET ", "api", "v2", "users", "42", so index 4 is the id. If no settings request
        // is on record, get() throws.
        return AppProcess.server.requests.stream().filter(r -> r.matches("GET /api/v2/users/\\d+/settings"))
                .map(r -> Integer.parseInt(r.split("/")[4])).findFirst().get();
    }

    @Test
    public void aNewDeviceGoesToItsNumberThenTheOnboardingWithTheDevicesLanguageAndAKnownUserLands() throws Exception {
        StubServer.stop();   // a device the server has not seen
        AppProcess.server = StubServer.start();
        open(STATION);
        // An unregistered device goes to number registration with no link passed on.
        started(MobileRegisterActivity.class, null);
        assertTrue(AppProcess.server.requests.containsAll(java.util.Arrays.asList("GET /api/v2/application/checkversion",
                "PUT /api/v2/users/registerbydevice", "POST /oauth/token")));

        // Storing a registered number in the application preferences marks the device as past
        // registration at the next start.
        app.getSharedPreferences(app.getPackageName() + "_application", Context.MODE_PRIVATE).edit()
                .putString(AppConfig.KEY_REGISTERED, "+6281234567").commit();
        restart();
        open(STATION);
        // The server keeps the language the device registered with.
        assertEquals(CLEAR_TOP_SINGLE_TOP, started(OnboardingActivity.class, STATION).getFlags());
        // Removing the language from the server profile makes the next start ask for one; it is
        // then put back, along with a gender, for the landing case.
        JsonObject profile = AppProcess.server.profile(userId());
        profile.remove("Language");
        restart();
        open(STATION);
        started(LanguageSelectionActivity.class, null);
        profile.addProperty("Language", "en");

        profile.addProperty("Gender", "Female");
        restart();
        // Cleared so the last assertion sees only this start's requests: a known user is not
        // registered again.
        AppProcess.server.requests.clear();
        // A different link, which the landing screen receives as its data.
        open("https://nada.example/contents/7");
        assertEquals(CLEAR_TOP_SINGLE_TOP, started(LandingActivity.class, "https://nada.example/contents/7").getFlags());
        assertFalse(AppProcess.server.requests.contains("PUT /api/v2/users/registerbydevice"));
    }

    @Test
    public void aRefusedDeviceSignInOfAUserWithAnotherLoginOpensTheLogin() throws Exception {
        open(STATION);
        started(MobileRegisterActivity.class, null);
        JsonObject username = new JsonObject();
        username.addProperty("Type", "Username");
        username.addProperty("Value", "ann");
        // Gives the user a username login besides the device; while the device sign-in is still
        // accepted, start-up goes on to registration as before.
        AppProcess.server.profile(userId()).getAsJsonArray("Logins").add(username);
        restart();
        open(STATION);
        started(MobileRegisterActivity.class, null);

        // Clearing the saved tokens and storing a wrong device password makes the device sign-in
        // be refused; a user with another login is then sent to the login screen to
        // re-authenticate, carrying the link.
        app.getSharedPreferences(app.getPackageName() + "_authentication_token", Context.MODE_PRIVATE).edit().clear().commit();
        PreferenceUtils.setDevicePwd(app, "not the password");
        restart();
        open(STATION);
        assertTrue(started(LoginActivity.class, STATION).getBooleanExtra("isReauthing", false));
    }

    @Test
    public void offlineAKnownUserGoesToTheDownloadsAndANewOneSeesNoNetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored; with none, a device that never signed
        // in gets the no-network dialog.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open(STATION);
        dialog(R.string.no_network_error_title);

        // Back online, one start registers the device, so the later offline start finds a known
        // user and opens downloads.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        restart();
        open(STATION);
        started(MobileRegisterActivity.class, null);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        restart();
        open(STATION);
        assertEquals(CLEAR_TOP_SINGLE_TOP, started(MyDownloadsActivity.class, null).getFlags());
    }

    @Test
    public void aServerErrorOffersARetryThatGoesOn() throws Exception {
        open(STATION);
        started(MobileRegisterActivity.class, null);
        // Failing only the profile request for a known device produces the unknown-error dialog.
        // The flag is cleared before the retry so that the retried request succeeds and start-up
        // carries on.
        FailingProfile.failing = true;
        restart();
        open(STATION);
        Dialog error = dialog(R.string.error_unknown_title);
        FailingProfile.failing = false;
        ((AlertDialog) error).getButton(Dialog.BUTTON_POSITIVE).performClick();
        started(MobileRegisterActivity.class, null);
    }

    @Test
    public void anOldVersionIsOfferedTheUpdateWhichOpensItsPageAndDismissingGoesOn() throws Exception {
        // A server version of 2.0.0 is expected to be newer than the app's, so the splash suggests
        // an update.
        AppProcess.server.currentVersion = "2.0.0";
        open(STATION);
        AlertDialog update = (AlertDialog) dialog(R.string.suggest_update_title);
        update.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's work so the store intent is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse(AppProcess.server.updateURL), store.getData());
        // Dismissing with the negative button then lets start-up go on to registration.
        update.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        started(MobileRegisterActivity.class, null);
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts compare as numbers, not text: 2 < 10 in the second part, so 1.2.9 is older than
        // 1.10.0.
        assertTrue(SplashPresenter.Companion.isOlder("1.2.9", "1.10.0"));
        // A version is not counted older just for lacking a trailing part: 1.0 is not older than
        // 1.0.0.
        assertFalse(SplashPresenter.Companion.isOlder("1.0", "1.0.0"));
        assertFalse(SplashPresenter.Companion.isOlder("2.0.0", "1.9.9"));
    }
}
