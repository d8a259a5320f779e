/*
 * Drives the radio app's sign-in and registration screens end to end under Robolectric. Each test
 * gets a fresh RadioHomeActivity and seeds or inspects the in-process server held by AppProcess.
 * Helpers then walk the landing menu to the account screen, fill fields on the active
 * authentication fragment and wait for the toast, dialog or context change that answers. `screen`
 * must be set, by openFromAccount or directly, before any field helper runs. The last test plays
 * the Facebook SDK's activity by hand to feed its result back into the home activity.
 */
package com.galraro.android.nada;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.FacebookActivity;
import com.galraro.android.host.AccountEndpoints;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galraro.android.data.UserAccountType;
import com.galraro.android.model.UserProfileModel;
import com.galraro.android.nada.activity.TunedFragment;
import com.galraro.android.nada.activity.TunedHostFragment;
import com.galraro.android.nada.fragments.AuthenticationFragmentHost;
import com.galraro.android.nada.fragments.LandingFragmentHost;
import com.galraro.android.nada.fragments.SettingsFragmentHost;
import com.galraro.android.util.GlobalCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in on the radio app: the login and register screens as the account settings (or a guest's limit dialog) open them. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Reassigned before every test, so no view or fragment state carries over between tests.
     */
    private RadioHomeActivity home;
    /**
     * Active fragment of the authentication host; type, fillRegistration and submitForToast all
     * read it and fail on null if it was never set.
     */
    private TunedFragment screen;

    /**
     * Runs after each test even when an assertion threw, so AppProcess.settle is reached on
     * failure too.
     */
    @After
    public void settle() throws InterruptedException {
        AppProcess.settle();
    }

    @Before
    public void openHome() throws Exception {
        home = RadioHome.open();
    }

    /**
     * Hosts are added under a tag equal to their class's full name; with no such fragment the cast
     * returns null and the caller's next call throws.
     */
    private <T> T host(Class<T> type) {
        return type.cast(home.getFragmentManager().findFragmentByTag(type.getName()));
    }

    /** Landing menu -> profile -> the account screen's button that opens a sign-in screen. */
    private void openFromAccount(int button) {
        // From the landing screen the nav icon switches to settings, whose active fragment is
        // taken to be the account screen.
        RadioHome.tap(home.findViewById(R.id.navIcon));
        TunedFragment account = (TunedFragment) host(SettingsFragmentHost.class).getActiveFragment();
        RadioHome.tap(account.getMainView().findViewById(button));
        // Whether this is the login or the register screen depends only on which account button
        // was tapped.
        screen = (TunedFragment) host(AuthenticationFragmentHost.class).getActiveFragment();
    }

    /**
     * Replaces the whole text, so an empty string clears the field, as the login rules test does.
     */
    private void type(int field, String text) {
        ((EditText) screen.getMainView().findViewById(field)).setText(text);
    }

    private String submitForToast() throws InterruptedException {
        // Cleared first so a toast left from an earlier submission is not returned as this one's
        // answer.
        ShadowToast.reset();
        RadioHome.tap(screen.getMainView().findViewById(R.id.submitLogin));
        // Waits on the app's own work instead of a fixed delay.
        AppProcess.runUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginWithTheRightPasswordStoresTheUserAndShowsTheLandingTabsWhoseMenuOpens() throws Exception {
        // The account is seeded with the current guest's id, so a correct login must leave that
        // same id signed in.
        int userId = GlobalCache.getCurrentUser().getUserId();
        // Server account entries are {password, user id as text}.
        AppProcess.server.accounts().put("alice", new String[]{"secret1", String.valueOf(userId)});
        openFromAccount(R.id.login);
        type(R.id.username, "alice");
        type(R.id.password, "secret1");
        RadioHome.tap(screen.getMainView().findViewById(R.id.submitLogin));
        AppProcess.runUntil(() -> home.getCurrentContext() == RadioUIContext.LANDING);
        assertEquals(userId, (int) UserProfileModel.currentUser().getUserId());
        assertTrue(host(LandingFragmentHost.class).isVisible());
        // Tapping the nav icon again must still reach settings, showing the menu works after the
        // auth screen closes.
        RadioHome.tap(home.findViewById(R.id.navIcon));
        assertEquals(RadioUIContext.SETTINGS, home.getCurrentContext());
    }

    @Test
    public void loginRulesGiveTheCodesMessages() throws Exception {
        AppProcess.server.accounts().put("alice", new String[]{"secret1", "1"});
        openFromAccount(R.id.login);
        // Fields keep earlier values between submissions, so each step changes one input: empty
        // name, mail-shaped name, five-character password, then a well-formed wrong password that
        // reaches the server.
        type(R.id.username, "");
        assertEquals(home.getString(R.string.error_validation_username), submitForToast());
        type(R.id.username, "alice@mail.example");
        assertEquals(home.getString(R.string.error_validation_username), submitForToast());
        type(R.id.username, "alice");
        type(R.id.password, "short");
        assertEquals(home.getString(R.string.error_validation_password_length), submitForToast());
        type(R.id.password, "wrong-one");
        assertEquals(home.getString(R.string.incorrect_login), submitForToast());
    }

    /**
     * Age and gender are spinner positions; position 0 is answered with invalid_age or
     * invalid_gender in the rules test.
     */
    private void fillRegistration(String email, String username, String password, int age, int gender) {
        type(R.id.email, email);
        type(R.id.username, username);
        type(R.id.password, password);
        ((Spinner) screen.getMainView().findViewById(R.id.age)).setSelection(age);
        ((Spinner) screen.getMainView().findViewById(R.id.gender)).setSelection(gender);
    }

    @Test
    public void registeringMakesTheLoginAtTheServerAndSignsTheUserIn() throws Exception {
        // Registration is expected to attach the new login to this existing user rather than
        // replacing it.
        int userId = GlobalCache.getCurrentUser().getUserId();
        openFromAccount(R.id.createLoginAccount);
        fillRegistration("bob@mail.example", "bob77", "secret77", 21, 3);
        RadioHome.tap(screen.getMainView().findViewById(R.id.submitLogin));
        AppProcess.runUntil(() -> home.getCurrentContext() == RadioUIContext.LANDING);
        // Index 0 of the account entry holds the password sent at registration.
        assertEquals("secret77", AppProcess.server.accounts().get("bob77")[0]);
        assertEquals("bob@mail.example", AppProcess.server.profile(userId).get("PrimaryEmail").getAsString());
        assertEquals("Username", UserProfileModel.currentUser().getLogins().get(0).getType());
        assertEquals(userId, (int) GlobalCache.getCurrentUser().getUserId());
    }

    @Test
    public void registeringFromTheGuestLimitDialogLeavesOneHomeWhoseMenuOpens() throws Exception {
        // With six stations already counted as created, creating another as a guest opens the
        // limit dialog in this flow.
        com.galraro.android.util.PreferenceUtils.setCreatedStationsCount(home, 6);
        android.widget.LinearLayout artists = (android.widget.LinearLayout) HomeScreen.fragment(host(LandingFragmentHost.class)
                .getChildFragmentManager(), com.galraro.android.nada.fragments.landing.CreateFragment.class).getView().findViewById(R.id.trendingList);
        // The trending list fills asynchronously, so the test waits for its first row before
        // tapping into it.
        AppProcess.runUntil(() -> artists.getChildCount() > 0);
        RadioHome.tap(((ViewGroup) artists.getChildAt(0)).getChildAt(0));
        AppProcess.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        RadioHome.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        screen = (TunedFragment) host(AuthenticationFragmentHost.class).getActiveFragment();
        fillRegistration("eve@mail.example", "eve77", "secret77", 21, 3);
        RadioHome.tap(screen.getMainView().findViewById(R.id.submitLogin));
        AppProcess.runUntil(() -> home.getCurrentContext() == RadioUIContext.LANDING);
        // Exactly one back-stack entry after sign-in means the flow did not leave extra screens
        // stacked.
        assertEquals(1, home.getFragmentManager().getBackStackEntryCount());
        RadioHome.tap(home.findViewById(R.id.navIcon));
        assertEquals(RadioUIContext.SETTINGS, home.getCurrentContext());
    }

    @Test
    public void registrationRulesAndATakenNameGiveTheCodesMessages() throws Exception {
        openFromAccount(R.id.createLoginAccount);
        // Each call breaks one field from an otherwise valid set: no @ in the email, an underscore
        // in the name, a five-character password, then age position 0, then gender position 0.
        fillRegistration("bob-at-mail", "bob77", "secret77", 21, 3);
        assertEquals(home.getString(R.string.error_validation_email), submitForToast());
        fillRegistration("bob@mail.example", "bob_77", "secret77", 21, 3);
        assertEquals(home.getString(R.string.error_validation_username), submitForToast());
        fillRegistration("bob@mail.example", "bob77", "12345", 21, 3);
        assertEquals(home.getString(R.string.error_validation_password_length), submitForToast());
        fillRegistration("bob@mail.example", "bob77", "secret77", 0, 3);
        assertEquals(home.getString(R.string.invalid_age), submitForToast());
        fillRegistration("bob@mail.example", "bob77", "secret77", 21, 0);
        assertEquals(home.getString(R.string.invalid_gender), submitForToast());

        // Taking the name first makes the server, not local validation, reject it; the answer
        // comes as an alert dialog, not a toast.
        AppProcess.server.accounts().put("bob77", new String[]{"other", "99"});
        fillRegistration("bob@mail.example", "bob77", "secret77", 21, 3);
        RadioHome.tap(screen.getMainView().findViewById(R.id.submitLogin));
        AppProcess.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(home.getString(R.string.error_username_exists),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The stored password stays "other", so the rejected registration did not overwrite the
        // existing account.
        assertEquals("other", AppProcess.server.accounts().get("bob77")[0]);
        // the signed-in user stays the device's guest
        assertEquals(UserAccountType.ACCOUNT_DEVICE.getDescription(), GlobalCache.getCurrentUser().getLogins().get(0).getType());
    }

    /**
     * Dismissing matters: the next call waits for a showing dialog, and the old one would
     * otherwise satisfy that wait at once.
     */
    private String dialogMessage() throws InterruptedException {
        AppProcess.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        ShadowDialog.getLatestDialog().dismiss();
        return message;
    }

    @Test
    public void forgottenPasswordMailsOnlyAKnownUsername() throws Exception {
        AppProcess.server.accounts().put("dina", new String[]{"secret1", "1"});
        openFromAccount(R.id.login);
        // The forgot-password tap switches the screen's view, which exposes submitPassword and
        // reuses the username field.
        RadioHome.tap(screen.getMainView().findViewById(R.id.forgotPassword));
        type(R.id.username, "nobody");
        RadioHome.tap(screen.getMainView().findViewById(R.id.submitPassword));
        assertEquals(home.getString(R.string.password_response_error), dialogMessage());
        type(R.id.username, "dina");
        RadioHome.tap(screen.getMainView().findViewById(R.id.submitPassword));
        assertEquals(home.getString(R.string.message_email_sent), dialogMessage());
        // The known name sits at index 0, so the unknown name before it added no reset mail.
        assertEquals("dina", AppProcess.server.part(AccountEndpoints.class).resetMails.get(0));
    }

    @Test
    public void termsAreOfferedUntilAcceptedAndThenOpenAsADocument() throws Exception {
        openFromAccount(R.id.createLoginAccount);
        RadioHome.tap(screen.getMainView().findViewById(R.id.termsLink));
        // The first tap on the terms link offers a dialog holding the agree button.
        AppProcess.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnTermsAgree) != null);
        RadioHome.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnTermsAgree));
        AppProcess.runUntil(() -> AppProcess.server.requests.stream().anyMatch(r -> r.endsWith("/acceptterms")));
        // Cleared so an activity started earlier is not mistaken for the document viewer.
        shadowOf(RadioHome.app()).clearNextStartedActivities();
        RadioHome.tap(screen.getMainView().findViewById(R.id.termsLink));
        // A one-element array lets the lambda hand the started intent out, since it can only
        // capture effectively final locals.
        Intent[] opened = new Intent[1];
        AppProcess.runUntil(() -> (opened[0] = shadowOf(RadioHome.app()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        // After acceptance the same link opens a VIEW intent whose data ends in a url= parameter
        // naming a PDF.
        assertTrue(opened[0].getData().toString().endsWith("url=https://media.example/terms/en.pdf"));
    }

    @Test
    public void twitterAndFacebookButtonsEndInTheStandInsAnswerWithoutSignIn() throws Exception {
        int userId = GlobalCache.getCurrentUser().getUserId();
        openFromAccount(R.id.login);
        ShadowToast.reset();
        RadioHome.tap(screen.getMainView().findViewById(R.id.twitter_login_button1));
        // This button answers with a toast and starts no activity.
        assertEquals("Twitter sign-in is not available.", ShadowToast.getTextOfLatestToast());

        // Facebook's sign-in screen loads Facebook's page, which can't be reached from here.
        RadioHome.tap(screen.getMainView().findViewById(R.id.facebookButton1));
        // Robolectric records the SDK's request instead of launching it, so the test builds
        // FacebookActivity from that intent and sets the caller so a result can flow back.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        ActivityController<FacebookActivity> opened = Robolectric.buildActivity(FacebookActivity.class, started.intent);
        shadowOf(opened.get()).setCallingActivity(home.getComponentName());
        Activity facebook = opened.setup().get();
        // Idling lets the SDK show its dialog holding the WebView.
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Reporting a host-lookup failure through the page's own client mimics the unreachable
        // page.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
                shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(facebook.isFinishing());
        // Results are not routed automatically, so the finished activity's code and intent are
        // handed to home by hand.
        shadowOf(home).receiveResult(started.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // The button's callback hears the SDK's error; nobody is signed in.
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowLog.getLogsForTag("FB").get(0).msg);
        // The guest's id is unchanged, so the failed SDK sign-in signed no one in.
        assertEquals(userId, (int) GlobalCache.getCurrentUser().getUserId());
    }

    /**
     * Depth-first search that tries a group's children before the group itself and returns the
     * first WebView found, or null when there is none.
     */
    private static WebView webView(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }
}
