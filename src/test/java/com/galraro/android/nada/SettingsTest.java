/*
 * Tests the settings pages that the home's nav icon opens, against the accounts and profiles held
 * by AppProcess.server. Before each test the home is opened and the current user's id recorded. A
 * ready SIM and a connected mobile network are then faked, the nav icon is tapped, and the
 * SettingsFragmentHost is found by its class-name tag. The view, type and toastAfter helpers act
 * on whichever page the host has active, so a test must switch pages before using them. The
 * password tests first give the user a username login at the server through openPassword.
 */
package com.galraro.android.nada;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.galraro.android.api.ServicesAPI;
import com.galraro.android.host.AccountEndpoints;
import com.galraro.android.host.StubServer;
import com.galraro.android.model.AccessTokenModel;
import com.galraro.android.nada.activity.TunedFragment;
import com.galraro.android.nada.fragments.SettingsFragmentHost;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.PreferenceUtils;
import com.google.gson.JsonObject;
import com.melretix.android.sdk.activity.TopicListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings the landing screen's menu opens: account, password and options. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private RadioHomeActivity home;
    private SettingsFragmentHost settings;
    /**
     * The cached user's id at setup, used as the key for server profiles and for the username
     * login.
     */
    private int userId;

    @After
    public void settle() throws InterruptedException {
        AppProcess.settle();
    }

    @Before
    public void openSettings() throws Exception {
        home = RadioHome.open();
        userId = GlobalCache.getCurrentUser().getUserId();
        // A phone with its SIM ready on a mobile network.
        shadowOf(home.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        // The mobile network is reported connected and available, with subtype 0; the options test
        // expects the mobile-data switch to be enabled in this state.
        shadowOf(home.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        RadioHome.tap(home.findViewById(R.id.navIcon));
        // The settings host is found by the tag it is added under, its class name; the account
        // page is the one active at first.
        settings = (SettingsFragmentHost) home.getFragmentManager().findFragmentByTag(SettingsFragmentHost.class.getName());
    }

    private View view(int id) {
        // Views are looked up in the active page's main view, so they follow whichever page is
        // showing.
        return ((TunedFragment) settings.getActiveFragment()).getMainView().findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private String toastAfter(Runnable action) throws InterruptedException {
        // Resetting first stops an older toast from satisfying the wait; the wait ends only when a
        // toast appears after the action runs.
        ShadowToast.reset();
        action.run();
        AppProcess.runUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void accountShowsTheProfileSavesAnEditAndSwitchingUserGoesToTheSplash() throws Exception {
        assertEquals(AppProcess.server.profile(userId).get("FirstName").getAsString(),
                ((EditText) view(R.id.firstName)).getText().toString());
        type(R.id.firstName, "Dewi");
        // Leaving with back saves the edit; the server profile is polled until its first name is
        // the new one.
        home.onBackPressed();
        AppProcess.runUntil(() -> home.getCurrentContext() == RadioUIContext.LANDING);
        AppProcess.runUntil(() -> AppProcess.server.profile(userId).get("FirstName").getAsString().equals("Dewi"));

        // Reopening creates a new host, so it is found again by tag; it must show the saved name.
        RadioHome.tap(home.findViewById(R.id.navIcon));
        settings = (SettingsFragmentHost) home.getFragmentManager().findFragmentByTag(SettingsFragmentHost.class.getName());
        assertEquals("Dewi", ((EditText) view(R.id.firstName)).getText().toString());
        // Logout finishes the home, clears the cached user and starts the splash screen.
        RadioHome.tap(view(R.id.logout));
        assertTrue(home.isFinishing());
        assertNull(GlobalCache.getCurrentUser());
        assertEquals(NadaSplashActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAccountEditTheServerDidNotSaveLeavesTheCachedUserAsItWas() throws Exception {
        String firstName = GlobalCache.getCurrentUser().getFirstName();
        type(R.id.firstName, "Dewi");
        // With the server stopped the save fails, and the cached first name read before the edit
        // must stay, checked with no wait.
        StubServer.stop();
        home.onBackPressed();
        assertEquals(firstName, GlobalCache.getCurrentUser().getFirstName());
    }

    @Test
    public void referralCodeDialogStoresAKnownCodesBrandingAndShowsTheServersMessages() throws Exception {
        AccountEndpoints accounts = AppProcess.server.part(AccountEndpoints.class);
        // Registers a code the server knows, with branding id 42 and its welcome message.
        accounts.referralCodes.put("FRIEND42", new String[]{"42", "Welcome, friend."});
        RadioHome.tap(view(R.id.addRefCode));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.etRefCode);
        code.setText("abc");
        // "abc" gets the app's invalid_referral_code message, while "NOSUCH" gets the server's own
        // text, and neither stores a branding id.
        assertEquals(home.getString(R.string.invalid_referral_code), toastAfter(() -> RadioHome.tap(dialog.findViewById(R.id.saveRefCode))));
        code.setText("NOSUCH");
        assertEquals("The referral code NOSUCH is not known.", toastAfter(() -> RadioHome.tap(dialog.findViewById(R.id.saveRefCode))));
        assertNull(PreferenceUtils.getReferralBrandingID(home));

        RadioHome.tap(view(R.id.addRefCode));
        Dialog second = ShadowDialog.getLatestDialog();
        ((EditText) second.findViewById(R.id.etRefCode)).setText("friend42");
        // The lower-case "friend42" still matches "FRIEND42"; the server's message is shown,
        // branding id 42 is stored and the dialog closes.
        assertEquals("Welcome, friend.", toastAfter(() -> RadioHome.tap(second.findViewById(R.id.saveRefCode))));
        assertEquals("42", PreferenceUtils.getReferralBrandingID(home));
        assertFalse(second.isShowing());
    }

    /** The password page, for a user who has a username login at the server. */
    private void openPassword() {
        // Gives the user a server account whose username is built from the user id, with old
        // password oldpass1, and adds a matching Username login to the profile.
        AppProcess.server.accounts().put("carol" + userId, new String[]{"oldpass1", String.valueOf(userId)});
        JsonObject login = new JsonObject();
        login.addProperty("Type", "Username");
        login.addProperty("Value", "carol" + userId);
        AppProcess.server.profile(userId).getAsJsonArray("Logins").add(login);
        type(R.id.email, "carol@mail.example");
        RadioHome.tap(view(R.id.changePasswordLabel));
        // Tapping the change-password label switches the context to PASSWORD.
        assertEquals(RadioUIContext.PASSWORD, home.getCurrentContext());
    }

    private void fillPassword(String old, String fresh, String confirm) {
        type(R.id.oldPassword, old);
        type(R.id.newPassword, fresh);
        type(R.id.confirmPassword, confirm);
    }

    @Test
    public void passwordChangesWithTheRightOldOneAndTheNewOneLogsIn() throws Exception {
        openPassword();
        fillPassword("oldpass1", "newpass2", "newpass2");
        // The right old password and a matching new one of at least 6 characters succeed with
        // successful_pwd and return to the SETTINGS context.
        assertEquals(home.getString(R.string.successful_pwd), toastAfter(() -> RadioHome.tap(view(R.id.done))));
        assertEquals(RadioUIContext.SETTINGS, home.getCurrentContext());

        // status stays 0 until the callback stores the HTTP code, or -1 on failure, so the wait
        // below ends on either outcome.
        int[] status = new int[1];
        // Logging in through the password grant with the new password must return 200.
        ServicesAPI.getInstance().getOAuthToken(home, PreferenceUtils.getGrantURL(home), "password", "carol" + userId, "newpass2",
                null, false, new Callback<AccessTokenModel>() {
                    public void onResponse(Call<AccessTokenModel> call, Response<AccessTokenModel> response) {
                        status[0] = response.code();
                    }

                    public void onFailure(Call<AccessTokenModel> call, Throwable t) {
                        status[0] = -1;
                    }
                });
        AppProcess.runUntil(() -> status[0] != 0);
        assertEquals(200, status[0]);
    }

    private String errorAfterDone() {
        RadioHome.tap(view(R.id.done));
        // Validation errors are shown in an AlertDialog, and the message is read from the latest
        // one.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void passwordRulesAndAWrongOldPasswordGiveTheCodesMessages() throws Exception {
        openPassword();
        // Rules are checked one at a time: empty old password, empty new password, fewer than 6
        // characters, mismatched confirmation; all three fields are refilled before each tap.
        fillPassword("", "newpass2", "newpass2");
        assertEquals("Please enter old password", errorAfterDone());
        fillPassword("oldpass1", "", "");
        assertEquals("Please enter new password", errorAfterDone());
        fillPassword("oldpass1", "new", "new");
        assertEquals("Password must be a minimum of 6 characters", errorAfterDone());
        fillPassword("oldpass1", "newpass2", "newpass3");
        assertEquals("Passwords do not match", errorAfterDone());
        // A wrong old password passes these checks but fails at the server with unsuccessful_pwd,
        // and the stored password stays oldpass1.
        fillPassword("wrongold", "newpass2", "newpass2");
        assertEquals(home.getString(R.string.unsuccessful_pwd), toastAfter(() -> RadioHome.tap(view(R.id.done))));
        assertEquals("oldpass1", AppProcess.server.accounts().get("carol" + userId)[0]);
    }

    @Test
    public void optionsSaveTheMobileDataSwitchOpenTheLinksAndCloseAppFinishesTheHome() throws Exception {
        // The options page is the tabScroller child at OPTIONS_INDEX.
        RadioHome.tap(((ViewGroup) settings.getMainView().findViewById(R.id.tabScroller)).getChildAt(SettingsFragmentHost.OPTIONS_INDEX));
        Switch mobileData = (Switch) view(R.id.streamingCheck);
        assertTrue(mobileData.isEnabled() && mobileData.isChecked());
        // Each tap stores the Use3g preference at once; updatePreferences then shows the stored
        // value on the switch.
        RadioHome.tap(mobileData);
        assertFalse(PreferenceUtils.getUse3g(home));
        settings.updatePreferences();
        assertFalse(mobileData.isChecked());
        RadioHome.tap(mobileData);
        assertTrue(PreferenceUtils.getUse3g(home));

        // Cleared so that each link tap's intent is the next one read; links start ACTION_VIEW
        // intents from the application, not from the home.
        shadowOf(home).clearNextStartedActivities();
        String[][] links = {{"viewTerms", "http://www.radio-app.example/privacy"}, {"socialFacebook", "https://www.facebook.com/ExampleRadio.App"},
                {"socialTwitter", "https://twitter.com/example_radio"}, {"socialInstagram", "https://www.instagram.com/example_radio"}};
        for (String[] link : links) {
            // Link views are looked up by their resource names.
            RadioHome.tap(view(home.getResources().getIdentifier(link[0], "id", home.getPackageName())));
            Intent opened = shadowOf(RadioHome.app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse(link[1]), opened.getData());
        }
        // Support opens TopicListActivity.
        RadioHome.tap(view(R.id.support));
        assertEquals(TopicListActivity.class.getName(), shadowOf(RadioHome.app()).getNextStartedActivity().getComponent().getClassName());

        // What the options' close-app alert sends.
        home.sendBroadcast(new Intent("com.galraro.android.radio.ACTION_CLOSE"));
        // Idling the main looper delivers the broadcast, which must finish the home.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }
}
