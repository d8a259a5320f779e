/*
 * Robolectric tests that drive the profile screens (creating a username login, changing the
 * password, picking music languages) against AppProcess's in-process server, checking both what
 * each screen shows and what the server then holds. Before each test the app starts, the splash
 * screen is opened on a station link, the flow reaches MobileRegisterActivity and the signed-in
 * user's id is kept. After each test the accounts and profile entries a test can add are taken off
 * the server again, so every test begins from the same signed-in profile.
 */
package com.galraro.presentation.profile;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galraro.android.nada.AppProcess;
import com.galraro.android.nada.R;
import com.galraro.presentation.initialisation.view.SplashActivity;
import com.galraro.presentation.login.view.LoginActivity;
import com.galraro.presentation.main.view.LandingActivity;
import com.galraro.presentation.otp.view.MobileRegisterActivity;
import com.galraro.presentation.profile.view.ChangePasswordActivity;
import com.galraro.presentation.profile.view.CreateLoginActivity;
import com.galraro.presentation.profile.view.MusicLanguagesActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile settings of this device's signed-in user: a username login, the password, the music languages. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    /**
     * The started application, used to resolve the string resources the screens are expected to
     * show.
     */
    private Application app;
    /**
     * The id of the user the sign-in in setup produced; the server profile of this user is what
     * tests change and check.
     */
    private int userId;

    @Before
    public void signedIn() throws Exception {
        // A fresh app process for each test.
        app = AppProcess.start();
        // A view intent with a station link starts the splash flow, which signs this device's user
        // in.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://nada.example/stations/7"))).setup();
        AppProcess.started(MobileRegisterActivity.class);
        // Read only once the flow has reached MobileRegisterActivity, so a user exists.
        userId = AppProcess.userId();
        // Drops the requests the sign-in made, so request checks in a test (for example that no
        // login was created) see only that test's own calls.
        AppProcess.server.requests.clear();
    }

    @After
    public void serverBack() throws InterruptedException {
        // Lets work the test left running finish first, so it cannot change the profile after the
        // reset below.
        AppProcess.settle();
        // Both usernames any test may register are removed, whether or not that test created them;
        // removing a missing key does nothing.
        AppProcess.server.accounts().remove("ann");
        AppProcess.server.accounts().remove("newname");
        JsonObject profile = AppProcess.server.profile(userId);
        JsonArray logins = profile.getAsJsonArray("Logins");
        while (logins.size() > 1) logins.remove(1);
        // These two keys are the ones the email and language tests set.
        profile.remove("ContentLanguages");
        profile.remove("PrimaryEmail");
    }

    /**
     * setText fires the field's text watchers, so this acts as typing for any check the screen
     * runs on change.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Reads the error shown under a field's TextInputLayout.
     */
    private static String error(Activity screen, int container) {
        CharSequence error = ((TextInputLayout) screen.findViewById(container)).getError();
        // No error gives "", so callers can compare with "" or call isEmpty.
        return error == null ? "" : error.toString();
    }

    private void toast(int message) throws InterruptedException {
        // Waits until the latest toast shows exactly this resource's text; an earlier toast with
        // other text does not end the wait.
        AppProcess.runUntil(() -> app.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aNewUsernameIsCheckedAsTypedMadeWithItsPasswordAndSignsIn() throws Exception {
        CreateLoginActivity screen = Robolectric.buildActivity(CreateLoginActivity.class).setup().get();
        // "newname" is free on the server, so the check should accept it.
        type(screen, R.id.editTextUsername, "newname");
        // Moves the main looper's clock on by a second, so work the typing posted with a delay,
        // such as the availability check, gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The username icon turning visible marks the check as done; the empty error then means
        // the name was accepted.
        AppProcess.runUntil(() -> screen.findViewById(R.id.imageViewUsernameIcon).getVisibility() == View.VISIBLE);
        assertEquals("", error(screen, R.id.editTextUsernameContainer));
        type(screen, R.id.editTextPassword, "secret12");
        type(screen, R.id.editTextEmail, "new@mail.example");
        // The email must be valid here, unlike in the next test, or Done would show an error and
        // make nothing.
        screen.findViewById(R.id.buttonDone).performClick();
        toast(R.string.username_created_message);
        // The screen closes itself after the login is made.
        assertTrue(screen.isFinishing());
        assertEquals("new@mail.example", AppProcess.server.profile(userId).get("PrimaryEmail").getAsString());

        // A new login screen comes prefilled with the username just created.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppProcess.runUntil(() -> "newname".equals(((EditText) login.findViewById(R.id.editTextUsername)).getText().toString()));
        type(login, R.id.editTextPassword, "secret12");
        login.findViewById(R.id.buttonDone).performClick();
        // Reaching LandingActivity shows the server accepted "newname" with the password it was
        // created with.
        AppProcess.started(LandingActivity.class);
    }

    @Test
    public void aTakenOrMalformedUsernameAShortPasswordAndABadEmailAreToldAndNothingIsMade() throws Exception {
        // Registers "ann" as an existing account (password first, then a user id), so the
        // availability check reports it taken.
        AppProcess.server.accounts().put("ann", new String[]{"secret12", "99"});
        CreateLoginActivity screen = Robolectric.buildActivity(CreateLoginActivity.class).setup().get();
        type(screen, R.id.editTextUsername, "ann");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waits for any error, then checks it is the unavailable message and not another.
        AppProcess.runUntil(() -> !error(screen, R.id.editTextUsernameContainer).isEmpty());
        assertEquals(app.getString(R.string.error_username_unavailable), error(screen, R.id.editTextUsernameContainer));

        // Each field is wrong in its own way: a space in the username, a five-character password,
        // an email with no "@".
        type(screen, R.id.editTextUsername, "a b");
        type(screen, R.id.editTextPassword, "short");
        type(screen, R.id.editTextEmail, "nobody");
        screen.findViewById(R.id.buttonDone).performClick();
        // Asserted straight after the click with no wait, so all three checks happen on the device
        // before any request.
        assertEquals(app.getString(R.string.error_invalid_username), error(screen, R.id.editTextUsernameContainer));
        assertEquals(app.getString(R.string.error_invalid_password), error(screen, R.id.editTextPasswordContainer));
        assertEquals(app.getString(R.string.error_invalid_email), error(screen, R.id.editTextEmailContainer));
        // No login-creation request reached the server, so nothing was made.
        assertFalse(AppProcess.server.requests.contains("POST /api/v2/users/login"));
    }

    @Test
    public void thePasswordChangesWithTheRightOldOneAndAWrongOneOrBadNewOnesShowTheirMessages() throws Exception {
        // Makes "ann" a login of this user, both in the server's account table and in the
        // profile's Logins.
        AppProcess.server.accounts().put("ann", new String[]{"secret12", String.valueOf(userId)});
        AppProcess.server.profile(userId).getAsJsonArray("Logins").add(new JsonParser().parse("{\"Type\":\"Username\",\"Value\":\"ann\"}"));
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        TextView error = screen.findViewById(R.id.textViewError);
        // "abc" fails the new-password rule and "abd" does not match it, so both messages are
        // expected.
        type(screen, R.id.editTextNewPassword, "abc");
        type(screen, R.id.editTextRepeatPassword, "abd");
        screen.findViewById(R.id.buttonDone).performClick();
        // Both messages share the one error TextView, joined by a newline in this order.
        assertEquals(app.getString(R.string.error_invalid_new_password) + "\n" + app.getString(R.string.error_password_match),
                error.getText().toString());

        // An empty current password and a wrong one both end in the same change-password message.
        for (String old : new String[]{"", "wrong one"}) {
            type(screen, R.id.editTextCurrentPassword, old);
            type(screen, R.id.editTextNewPassword, "newsecret");
            type(screen, R.id.editTextRepeatPassword, "newsecret");
            screen.findViewById(R.id.buttonDone).performClick();
            // Waits because the message can come back after a server call.
            AppProcess.runUntil(() -> error.getText().length() > 0);
            assertEquals(app.getString(R.string.error_change_password), error.getText().toString());
        }
        // The new password still holds "newsecret" from the loop; only the current password and
        // the repeat are typed again.
        type(screen, R.id.editTextCurrentPassword, "secret12");
        type(screen, R.id.editTextRepeatPassword, "newsecret");
        screen.findViewById(R.id.buttonDone).performClick();
        // Index 0 of the account entry is its password, so this waits until the server stored the
        // new one.
        AppProcess.runUntil(() -> "newsecret".equals(AppProcess.server.accounts().get("ann")[0]));
        AppProcess.settle();
        // After the change succeeds, no error is left on the screen.
        assertEquals("", error.getText().toString());
    }

    @Test
    public void theMusicLanguagesShowTheUsersChoiceAndASavedChoiceIsOnTheServer() throws Exception {
        // Gives the profile one chosen language, English, before the screen loads it.
        AppProcess.server.profile(userId).add("ContentLanguages", new JsonParser().parse("[{\"Code\":\"en\",\"LocalDisplayName\":\"English\"}]"));
        MusicLanguagesActivity screen = Robolectric.buildActivity(MusicLanguagesActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerViewLanguages);
        // Robolectric does not lay views out by itself, so the list is measured and laid out on
        // each poll; until then it has no child rows.
        AppProcess.runUntil(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            // Three rows are the languages the screen offers.
            return list.getChildCount() == 3;
        });
        CheckBox[] boxes = {(CheckBox) list.getChildAt(0), (CheckBox) list.getChildAt(1), (CheckBox) list.getChildAt(2)};
        assertEquals("English", boxes[1].getText().toString());
        // Only the row for the language saved on the profile starts ticked.
        assertArrayEquals(new boolean[]{false, true, false}, new boolean[]{boxes[0].isChecked(), boxes[1].isChecked(), boxes[2].isChecked()});
        // Ticks the third row, Basa Jawa (code jv), as the saved value below shows.
        boxes[2].performClick();
        screen.findViewById(R.id.buttonSave).performClick();
        toast(R.string.success_saving_music_languages);
        // The server holds the chosen languages in list order: English first, then the new one.
        assertEquals("[{\"Code\":\"en\",\"LocalDisplayName\":\"English\"},{\"Code\":\"jv\",\"LocalDisplayName\":\"Basa Jawa\"}]",
                AppProcess.server.profile(userId).get("ContentLanguages").toString());
    }
}
