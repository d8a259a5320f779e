/*
 * Robolectric tests of the sign-up flow that follows the splash: number and PIN registration,
 * package purchase and cancelling, onboarding answers, password sign-in, password reset and
 * language choice. Every test runs against the in-process fake server from AppProcess, whose
 * accounts, profiles, request log and KotlinAccountEndpoints part live for the whole process. For
 * that reason the setup clears the request log before the splash, and the teardown puts back what
 * tests change there. Screens are built directly with Robolectric, and the helpers toast, dialog,
 * packages and onboarding poll with AppProcess.runUntil until an asynchronous result appears.
 */
package com.galraro.presentation.otp;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galraro.android.host.AccountEndpoints;
import com.galraro.android.host.KotlinAccountEndpoints;
import com.galraro.android.nada.AppProcess;
import com.galraro.android.nada.R;
import com.galraro.application.TunedApplication;
import com.galraro.application.config.AppConfig;
import com.galraro.presentation.initialisation.view.OnboardingActivity;
import com.galraro.presentation.initialisation.view.SplashActivity;
import com.galraro.presentation.main.view.LandingActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.galraro.presentation.login.view.LoginActivity;
import com.galraro.presentation.profile.view.ForgotPasswordActivity;

import java.util.Arrays;
import com.galraro.presentation.otp.presenter.LanguageSelectionPresenter;
import com.galraro.presentation.otp.view.LanguageSelectionActivity;
import com.galraro.presentation.otp.view.MobileRegisterActivity;
import com.galraro.presentation.otp.view.ServiceUnavailableActivity;
import com.galraro.presentation.otp.view.SubscribeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Kotlin sign-up after the splash signed this device's user in: language, number and PIN, subscription. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private TunedApplication app;
    private KotlinAccountEndpoints server;
    private int userId;
    private static final Uri STATION = Uri.parse("https://nada.example/stations/12");

    @Before
    public void signedIn() throws Exception {
        app = (TunedApplication) AppProcess.start();
        // The part holding PINs, registered numbers, paying users, subscriptions and the service
        // switch that these tests read and change.
        server = AppProcess.server.part(KotlinAccountEndpoints.class);
        AppProcess.server.requests.clear();
        splash();
        // The user id comes from the settings request the splash sent: "GET
        // /api/v2/users/42/settings" split on "/" gives "GET ", "api", "v2", "users", "42",
        // "settings", so index 4 is 42. findFirst().get() fails the setup if no such request was
        // made.
        userId = AppProcess.server.requests.stream().filter(r -> r.matches("GET /api/v2/users/\\d+/settings"))
                .map(r -> Integer.parseInt(r.split("/")[4])).findFirst().get();
    }

    private void splash() throws InterruptedException {
        // The splash opens with a station link and is done once it starts the mobile-number
        // screen; login() runs it again after adding a login to the profile.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, STATION)).setup();
        AppProcess.started(MobileRegisterActivity.class);
    }

    @After
    public void serverBack() {
        // Undoes login(): the ann account, any reset mail for it, and every Logins entry after the
        // first.
        AppProcess.server.accounts().remove("ann");
        AppProcess.server.part(AccountEndpoints.class).resetMails.remove("ann");
        JsonArray logins = AppProcess.server.profile(userId).getAsJsonArray("Logins");
        while (logins.size() > 1) {
            logins.remove(1);
        }
        // Restores the service switch and empties the paying and subscription sets, so no test
        // depends on the order the tests run in.
        server.serviceAvailable = true;
        server.paying.clear();
        server.subscriptions.clear();
    }

    private void toast(String text) throws InterruptedException {
        AppProcess.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private AlertDialog dialog(String title) throws InterruptedException {
        // The dialog must be the latest one, still showing and carrying the exact title; a dialog
        // from an earlier step with another title keeps the wait going.
        AppProcess.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private MobileRegisterActivity enterNumber(String number) {
        // Each call builds a new register screen, so one test can enter several numbers.
        MobileRegisterActivity screen = Robolectric.buildActivity(MobileRegisterActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.editTextMSISDN)).setText(number);
        screen.findViewById(R.id.buttonNext).performClick();
        return screen;
    }

    @Test
    public void theRightPinRegistersTheNumberAndOpensTheSubscriptionAndAWrongOneShowsTheServersMessage() throws Exception {
        MobileRegisterActivity screen = enterNumber("81234567");
        AppProcess.runUntil(() -> screen.findViewById(R.id.layoutPinNumber).getVisibility() == View.VISIBLE);
        // The server keeps the PIN it issued under the typed digits with +62 in front.
        int pin = server.pins.get("+6281234567");
        EditText pinField = screen.findViewById(R.id.editTextPinNumber);
        // Any value but the right PIN: 9999 + 1 would be 10000, with five digits, so 1000 is used
        // in that case.
        pinField.setText(String.valueOf(pin == 9999 ? 1000 : pin + 1));
        screen.findViewById(R.id.buttonNext).performClick();
        toast("The PIN is not correct.");
        // A wrong PIN shows the server's message and leaves the app unregistered; the same screen
        // then takes the right PIN and registers the number.
        assertFalse(new AppConfig(app).isRegistered());

        pinField.setText(String.valueOf(pin));
        screen.findViewById(R.id.buttonNext).performClick();
        AppProcess.started(SubscribeActivity.class);
        assertTrue(server.registered.contains("+6281234567"));
        assertTrue(new AppConfig(app).isRegistered());
    }

    @Test
    public void aWrongNumberShowsTheServersMessageAndAnUnavailableServiceItsScreen() throws Exception {
        enterNumber("12");
        toast("That is not a mobile number.");
        // With the service switched off, the next number leads to the unavailable screen, and the
        // register screen's button still reads next.
        server.serviceAvailable = false;
        MobileRegisterActivity screen = enterNumber("81234567");
        AppProcess.started(ServiceUnavailableActivity.class);
        assertEquals(app.getString(R.string.next), ((TextView) screen.findViewById(R.id.buttonNext)).getText().toString());
    }

    private RecyclerView packages(SubscribeActivity screen) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.recyclerViewPackages);
        AppProcess.runUntil(() -> {
            // Robolectric does not lay the list out on its own, so each poll measures and lays it
            // out before counting the rows bound for both packages.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            return list.getChildCount() == 2;
        });
        return list;
    }

    @Test
    public void theCostsShowAndAnUnpaidPurchaseStaysUnpaid() throws Exception {
        SubscribeActivity screen = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        RecyclerView list = packages(screen);
        assertEquals("Premium weekly", ((TextView) list.getChildAt(0).findViewById(R.id.textViewPackageName)).getText().toString());
        // The price in row 1 comes from the fake server's package list; tapping that row with no
        // paying user shows the error dialog and records no subscription.
        assertEquals("IDR 18000 for 1 month", ((TextView) list.getChildAt(1).findViewById(R.id.textViewPackageCost)).getText().toString());
        list.getChildAt(1).performClick();
        dialog(app.getString(R.string.subscription_error));
        assertTrue(AppProcess.server.requests.contains("POST /api/v2/packages/premium/purchasecost/12"));
        assertTrue(server.subscriptions.isEmpty());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutUnsubscribeContainer).getVisibility());
    }

    @Test
    public void aPayingUserIsSubscribedGoesOnToOnboardingAndCanCancel() throws Exception {
        // Marks this user as paying, so the purchase succeeds.
        server.paying.add(userId);
        SubscribeActivity screen = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        packages(screen).getChildAt(0).performClick();
        dialog(app.getString(R.string.subscription_success)).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The first row's package is saved under this user as 11 and shown as current, and
        // onboarding then starts in a new, cleared task.
        assertEquals(Integer.valueOf(11), server.subscriptions.get(userId));
        assertEquals("Premium weekly", ((TextView) screen.findViewById(R.id.textViewCurrentSubscription)).getText().toString());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, AppProcess.started(OnboardingActivity.class).getFlags());

        screen.findViewById(R.id.buttonUnsubscribe).performClick();
        // Cancelling empties the subscriptions and finishes the screen; with nothing left to
        // cancel, a second tap shows the error dialog.
        dialog("Unsubscribe success").getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(server.subscriptions.isEmpty());
        assertTrue(screen.isFinishing());
        screen.findViewById(R.id.buttonUnsubscribe).performClick();
        dialog("Unsubscribe error");
    }

    private OnboardingActivity onboarding() throws InterruptedException {
        // Opened with the station link so it can hand it on to the landing; the genres arrive
        // later, so the helper waits for them.
        OnboardingActivity screen = Robolectric.buildActivity(OnboardingActivity.class, new Intent().setData(STATION)).setup().get();
        AppProcess.runUntil(() -> ((ViewGroup) screen.findViewById(R.id.layoutGenreContainer)).getChildCount() > 0);
        return screen;
    }

    @Test
    public void theOnboardingAnswersAreSavedAtTheServerAndTheLandingOpens() throws Exception {
        OnboardingActivity screen = onboarding();
        AppProcess.runUntil(() -> screen.findViewById(R.id.layoutLanguages).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.imageViewFemale).performClick();
        RecyclerView ages = screen.findViewById(R.id.recyclerViewAge);
        ages.measure(0, 0);
        // Laid out by hand so the age row at position 2 exists to be tapped.
        ages.layout(0, 0, 1000, 200);
        ages.getChildAt(2).performClick();
        ViewGroup genres = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.layoutGenreContainer)).getChildAt(0);
        genres.getChildAt(0).performClick();
        genres.getChildAt(1).performClick();
        screen.findViewById(R.id.buttonDone).performClick();

        Intent landing = AppProcess.started(LandingActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, landing.getFlags());
        assertEquals(STATION, landing.getData());
        JsonObject profile = AppProcess.server.profile(userId);
        assertEquals("Female", profile.get("Gender").getAsString());
        // The third age row is saved as BirthYear 15, and the first two genre buttons as POP,ROCK.
        assertEquals(15, profile.get("BirthYear").getAsInt());
        assertEquals("POP,ROCK", profile.get("Tags").getAsString());
        // The teardown does not restore Gender, so it is removed here; the failed-save test
        // expects the profile to have none.
        profile.remove("Gender");
    }

    @Test
    public void aFailedSaveShowsTheErrorAndSkipGoesOnWithoutSaving() throws Exception {
        OnboardingActivity screen = onboarding();
        // Expired tokens make the save fail, so the error toast shows and the done button gets its
        // label back.
        AppProcess.server.expireAccessTokens();
        screen.findViewById(R.id.buttonDone).performClick();
        toast(app.getString(R.string.onboarding_error));
        assertEquals(app.getString(R.string.done_title), ((TextView) screen.findViewById(R.id.buttonDone)).getText().toString());
        // Skip goes on to the landing without saving, which the missing Gender confirms.
        screen.findViewById(R.id.buttonSkip).performClick();
        AppProcess.started(LandingActivity.class);
        assertFalse(AppProcess.server.profile(userId).has("Gender"));
    }

    /** This device's user also has the login ann (known since the splash); the login screen opened for them. */
    private LoginActivity login() throws InterruptedException {
        // Password and owning user id for the login ann; the teardown removes both the account and
        // the extra Logins entry.
        AppProcess.server.accounts().put("ann", new String[]{"secret12", String.valueOf(userId)});
        JsonObject username = new JsonObject();
        username.addProperty("Type", "Username");
        username.addProperty("Value", "ann");
        AppProcess.server.profile(userId).getAsJsonArray("Logins").add(username);
        splash();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Cleared after the screen opens, so the tests see only the requests that sign-in and
        // reset send.
        AppProcess.server.requests.clear();
        return screen;
    }

    private void signIn(LoginActivity screen, String password) {
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText(password);
        screen.findViewById(R.id.buttonDone).performClick();
    }

    @Test
    public void aKnownUserSigningInAgainWithTheRightPasswordReachesTheLanding() throws Exception {
        LoginActivity screen = login();
        assertEquals(app.getString(R.string.refresh_token_title), screen.getTitle().toString());
        AppProcess.runUntil(() -> "ann".equals(((EditText) screen.findViewById(R.id.editTextUsername)).getText().toString()));
        signIn(screen, "secret12");
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, AppProcess.started(LandingActivity.class).getFlags());
        // Signing in again sends a single token request and nothing else.
        assertEquals(Arrays.asList("POST /oauth/token"), AppProcess.server.requests);
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldShowsTheErrorAndSocialFailuresTheirs() throws Exception {
        LoginActivity screen = login();
        TextView error = screen.findViewById(R.id.textViewError);
        // An empty password shows the error without any request reaching the server.
        signIn(screen, "");
        assertEquals(app.getString(R.string.error_logging_in), error.getText().toString());
        assertTrue(AppProcess.server.requests.isEmpty());
        // Cleared so that the wait below notices the error the wrong password brings.
        error.setText("");
        signIn(screen, "wrong one");
        AppProcess.runUntil(() -> error.getText().length() > 0);
        assertEquals(app.getString(R.string.error_logging_in), error.getText().toString());
        assertEquals(app.getString(R.string.login_title), ((TextView) screen.findViewById(R.id.buttonDone)).getText().toString());

        // The Twitter failure shows its own toast, forgot-password passes the username on, and the
        // home item finishes the screen.
        screen.findViewById(R.id.imageViewTwitter).performClick();
        toast(app.getString(R.string.error_twitter_login));
        screen.findViewById(R.id.buttonForgotPassword).performClick();
        assertEquals("ann", AppProcess.started(ForgotPasswordActivity.class).getStringExtra("username"));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void forgotPasswordTakesTheLoginsUsernameSaysWhenItIsUnknownAndSendsTheRequestOfAKnownOne() throws Exception {
        login();
        // The screen starts with the username from its extra, here one the server does not know.
        ForgotPasswordActivity screen = Robolectric.buildActivity(ForgotPasswordActivity.class,
                new Intent().putExtra("username", "nobody")).setup().get();
        EditText username = screen.findViewById(R.id.editTextUsername);
        screen.findViewById(R.id.buttonSend).performClick();
        TextView error = screen.findViewById(R.id.textViewError);
        AppProcess.runUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.error_username_not_found), error.getText().toString());
        assertEquals("nobody", username.getText().toString());

        // With a known name, the reset request is sent and the link-sent toast shows.
        username.setText("ann");
        screen.findViewById(R.id.buttonSend).performClick();
        toast(app.getString(R.string.link_sent_title));
        assertTrue(AppProcess.server.requests.contains("GET /api/v2/users/forgotpassword"));
    }

    @Test
    public void aChosenLanguageIsShownAndKeptAtTheServerAndNextGoesOnToTheNumber() throws Exception {
        LanguageSelectionActivity screen = Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get();
        // The market's language buttons call this; this build's market (id) has none.
        ((LanguageSelectionPresenter) ReflectionHelpers.getField(screen, "presenter")).onLanguageSelected("fr");
        // The choice changes the app's locale at once but reaches the profile at the server later,
        // so the profile is polled.
        assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
        AppProcess.runUntil(() -> new JsonPrimitive("fr").equals(AppProcess.server.profile(userId).get("Language")));
        // The teardown does not restore Language, so it is removed here.
        AppProcess.server.profile(userId).remove("Language");

        screen.findViewById(R.id.textViewTermsAndCondition).performClick();
        // The terms text opens the privacy link; next goes on to the number screen.
        assertEquals(Uri.parse(app.getString(R.string.privacy_uri)), shadowOf(app).getNextStartedActivity().getData());
        screen.findViewById(R.id.buttonNext).performClick();
        AppProcess.started(MobileRegisterActivity.class);
    }
}
