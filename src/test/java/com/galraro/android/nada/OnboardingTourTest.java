/*
 * Drives the onboarding screen that the radio home starts for a result, and the tour screen, under
 * Robolectric. Before each test the home is opened and its started activities are scanned for the
 * onboarding request. Onboarding is then built from that intent with the home as its caller, so
 * every test begins on a live onboarding screen. Tests tap choices, wait for onboarding to finish,
 * then check the profile the server stored, the cached user, and what the home does once
 * returnToHome hands the result back. Two @After methods settle the app process and reset the
 * default locale.
 */
package com.galraro.android.nada;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galraro.android.host.StubServer;
import com.galraro.android.nada.activity.OnboardingActivity;
import com.galraro.android.nada.activity.TourActivity;
import com.galraro.android.util.GlobalCache;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Onboarding as the radio home opens it for a new user, and the tour screen. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTourTest {

    /**
     * The home opened before each test; it is the caller of onboarding and the receiver of its
     * result.
     */
    private RadioHomeActivity home;
    /**
     * The start-for-result record that launched onboarding; its intent and request code are reused
     * to deliver the result and to rebuild the screen.
     */
    private ShadowActivity.IntentForResult started;
    private OnboardingActivity onboarding;

    @After
    public void settle() throws InterruptedException {
        AppProcess.settle();
    }

    @Before
    public void openOnboarding() throws Exception {
        home = RadioHome.open();
        // The home may start other activities first, so started intents are taken in order until
        // the onboarding one appears; the loop relies on onboarding being among them.
        do {
            started = shadowOf(home).getNextStartedActivityForResult();
        } while (!started.intent.getComponent().getClassName().equals(OnboardingActivity.class.getName()));
        // The home asks for onboarding with request code 1.
        assertEquals(1, started.requestCode);
        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class, started.intent);
        // The calling activity is set before setup, so onboarding sees the home as its caller, as
        // a real start for a result would give it.
        shadowOf(controller.get()).setCallingActivity(home.getComponentName());
        onboarding = controller.setup().get();
    }

    @After
    public void languageBack() {
        // A language choice may change the default locale, so each test ends with it set back to
        // English.
        Locale.setDefault(Locale.ENGLISH);
    }

    /** Hands the onboarding's result to the home screen, as the system does when it finishes. */
    private void returnToHome() {
        // A result is only handed over once onboarding is finishing; idling the main looper
        // afterwards runs whatever the home posts in response.
        assertTrue(onboarding.isFinishing());
        shadowOf(home).receiveResult(started.intent, shadowOf(onboarding).getResultCode(), shadowOf(onboarding).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickingAndSavingReachesTheServerAndANewLanguageRestartsFromTheSplash() throws Exception {
        RadioHome.tap(onboarding.findViewById(R.id.btnBahasa));
        RadioHome.tap(onboarding.findViewById(R.id.btnFemale));
        RecyclerView decades = onboarding.findViewById(R.id.recycler_view_onboarding);
        // The list creates no view holders until it is measured and laid out, so it is given a
        // 1080 by 300 pixel size; without that, findViewHolderForAdapterPosition(2) returns null.
        decades.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        decades.layout(0, 0, 1080, 300);
        RadioHome.tap(decades.findViewHolderForAdapterPosition(2).itemView);
        RadioHome.tap(onboarding.findViewById(R.id.btnDone));
        AppProcess.runUntil(onboarding::isFinishing);

        JsonObject profile = AppProcess.server.profile(GlobalCache.getCurrentUser().getUserId());
        assertEquals("FEMALE", profile.get("Gender").getAsString());
        assertEquals("id", profile.get("Language").getAsString());
        int birthYear = profile.get("BirthYear").getAsInt();
        // The current year minus 70 is rounded down to a multiple of ten by integer division, and
        // 20 is then added: a difference of 1954 gives 1950, and 1950 plus 20 gives 1970.
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 70) / 10 * 10 + 20, birthYear);
        // The cached user must carry the same year the server stored.
        assertEquals((Integer) birthYear, GlobalCache.getCurrentUser().getBirthYear());
        // Picking Bahasa changes the language, so onboarding reports RESULT_LANGUAGE_CHANGED
        // rather than RESULT_OK.
        assertEquals(OnboardingActivity.RESULT_LANGUAGE_CHANGED, shadowOf(onboarding).getResultCode());

        returnToHome();
        // On that result the home finishes itself and starts the splash screen.
        assertTrue(home.isFinishing());
        Intent splash = shadowOf(home).getNextStartedActivity();
        assertEquals(NadaSplashActivity.class.getName(), splash.getComponent().getClassName());
    }

    @Test
    public void keepingTheLanguageLeavesTheHomeOpenAndClosingSendsNothing() throws Exception {
        RadioHome.tap(onboarding.findViewById(R.id.btnMale));
        RadioHome.tap(onboarding.findViewById(R.id.btnDone));
        AppProcess.runUntil(onboarding::isFinishing);
        // With only a gender chosen, the result is RESULT_OK and the home stays open afterwards.
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());
        returnToHome();
        assertFalse(home.isFinishing());
        assertEquals("MALE", AppProcess.server.profile(GlobalCache.getCurrentUser().getUserId()).get("Gender").getAsString());

        // The request log is cleared so that the last check proves closing sent nothing.
        AppProcess.server.requests.clear();
        // A fresh onboarding is built from the same intent; no calling activity is set, because
        // this result is never delivered.
        onboarding = Robolectric.buildActivity(OnboardingActivity.class, started.intent).setup().get();
        RadioHome.tap(onboarding.findViewById(R.id.btnBahasa));
        RadioHome.tap(onboarding.findViewById(R.id.btnClose));
        // Closing cancels without applying the tapped language: the locale stays English and the
        // server gets no request.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(onboarding).getResultCode());
        assertEquals("en", Locale.getDefault().getLanguage());
        assertTrue(AppProcess.server.requests.isEmpty());
    }

    @Test
    public void aChoiceTheServerDidNotSaveLeavesTheCachedUserAsItWas() throws Exception {
        String gender = GlobalCache.getCurrentUser().getGender();
        RadioHome.tap(onboarding.findViewById(R.id.btnMale));
        // With the server stopped before Done the save fails, and the cached gender read
        // beforehand must be unchanged right after the tap, with no wait.
        StubServer.stop();
        RadioHome.tap(onboarding.findViewById(R.id.btnDone));
        assertEquals(gender, GlobalCache.getCurrentUser().getGender());
    }

    @Test
    public void theTourPagesThroughItsFourPagesAndStartCloses() {
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        ViewPager pager = tour.findViewById(R.id.viewpager);
        int[] texts = {R.string.tour_text_1, R.string.tour_text_2, R.string.tour_text_3, R.string.tour_text_4};
        for (int page = 0; page < texts.length; page++) {
            // Paging without animation and then idling the looper lets the pager build the page's
            // view.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            boolean shown = false;
            // The pager may hold neighbouring pages as children, so the check passes if any
            // child's tvQuickTour shows the text for this page.
            for (int i = 0; i < pager.getChildCount(); i++) {
                TextView text = pager.getChildAt(i).findViewById(R.id.tvQuickTour);
                shown |= text.getText().toString().equals(tour.getString(texts[page]));
            }
            assertTrue(shown);
        }
        assertEquals(4, pager.getAdapter().getCount());
        // Tapping Start finishes the tour.
        RadioHome.tap(tour.findViewById(R.id.btnStart));
        assertTrue(tour.isFinishing());
    }
}
