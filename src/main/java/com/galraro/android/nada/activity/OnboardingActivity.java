/*
 * Lets the user pick an app language (two toggles), a gender (two toggles) and a birth decade (a
 * horizontal snapping list), and on Done sends the choices to the server before closing. onCreate
 * runs initialise, setListeners, loadAdapter and populate in that order: populate needs the decade
 * list and adapter built by loadAdapter, and because the listeners are already attached,
 * populate's setChecked calls also fire the checked-change listeners. The focused decade index is
 * kept in the static focusedPosition, which the scroll listener, the item click handler, populate
 * and saveChanges all read or write. The result code is set before saveChanges, which finishes
 * only when the request is skipped or the server returns a body.
 */
package com.galraro.android.nada.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galraro.android.api.ServicesAPI;
import com.galraro.android.data.TunedTheme;
import com.galraro.android.interfaces.RecyclerViewClickListener;
import com.galraro.android.model.UserDetailsRequestModel;
import com.galraro.android.model.UserProfileModel;
import com.galraro.android.model.ValueBooleanModel;
import com.galraro.android.nada.R;
import com.galraro.android.nada.adapters.DecadeAdapter;
import com.galraro.android.nada.widget.DecadeSpacingItemDecoration;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.PreferenceUtils;
import com.galraro.android.util.Utils;
import com.galraro.android.widget.TunedLinearSnapHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnboardingActivity extends Activity {

    private RecyclerView recyclerViewOnboarding;
    private LinearLayoutManager mLayoutManager;
    private TunedLinearSnapHelper mSnapHelper;
    private TextView btnClose, txtGetStarted, txtPersonalise, txtBornIn;
    private Button btnDone;

    private DecadeAdapter adapter;
    private ArrayList<String> arrayListDecades;
    /**
     * Index into arrayListDecades of the highlighted decade, or -1 before populate sets it. Being
     * public and static, it outlives this activity and can be reached from other classes.
     */
    public static int focusedPosition = -1;

    /**
     * Set when the user starts dragging, so that only a drag that comes to rest moves the focus,
     * not a programmatic scroll.
     */
    private boolean isDragging = false;
    private ToggleButton btnEnglish, btnBahasa, btnMale, btnFemale;
    /**
     * App language read in populate, restored by Close so that toggling and then cancelling undoes
     * the switch.
     */
    private String currentLanguage;
    /**
     * Language whose toggle populate checked first; Done compares the final toggles against it to
     * choose the result code.
     */
    private String defaultLanguage;
    /**
     * Set by refreshLayout so that saveChanges sends a request even when gender and birth year are
     * unchanged.
     */
    private boolean isLanguageUpdated = false;
    public static final int RESULT_LANGUAGE_CHANGED = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before content is set, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        // Full width but only as tall as the content, so the window sizes itself to the form.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        initialise();
        setListeners();
        loadAdapter();
        populate();

    }

    private void initialise() {

        btnBahasa = findViewById(R.id.btnBahasa);
        btnEnglish = findViewById(R.id.btnEnglish);
        btnMale = findViewById(R.id.btnMale);
        btnFemale = findViewById(R.id.btnFemale);
        btnClose = findViewById(R.id.btnClose);
        txtGetStarted = findViewById(R.id.textview_get_Started);
        txtPersonalise = findViewById(R.id.textview_personalize);
        txtBornIn = findViewById(R.id.textview_born);

        recyclerViewOnboarding = findViewById(R.id.recycler_view_onboarding);
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewOnboarding.setLayoutManager(mLayoutManager);
        recyclerViewOnboarding.setHasFixedSize(true);

        mSnapHelper = new TunedLinearSnapHelper(getResources().getDimensionPixelSize(R.dimen.base_padding) / 2);
        mSnapHelper.attachToRecyclerView(recyclerViewOnboarding);
        recyclerViewOnboarding.addItemDecoration(new DecadeSpacingItemDecoration());
        // After a drag settles, the snap helper's chosen view becomes the focused decade. The old
        // and new positions are both refreshed so the adapter can redraw the highlight. SETTLING
        // states between DRAGGING and IDLE are ignored, and isDragging stays true until IDLE
        // arrives.
        recyclerViewOnboarding.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isDragging = true;
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isDragging) {
                    isDragging = false;
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    View currentView = mSnapHelper.findSnapView(layoutManager);
                    if (currentView != null) {
                        int currentPosition = layoutManager.getPosition(currentView);
                        // A snapped view that is no longer bound to an adapter position leaves the
                        // focus unchanged.
                        if (currentPosition == RecyclerView.NO_POSITION) {
                            return;
                        }
                        adapter.notifyItemChanged(focusedPosition);
                        focusedPosition = currentPosition;
                        adapter.notifyItemChanged(currentPosition);
                    }
                }
            }
        });

        Typeface customFont = Typeface.createFromAsset(getAssets(), "tunedicons.ttf");
        btnClose.setTypeface(customFont);
        btnDone = findViewById(R.id.btnDone);
        // Set theme
        btnDone.getBackground().setColorFilter(TunedTheme.getInstance(this).getColourBrandPrimary(), PorterDuff.Mode.SRC_ATOP);
        btnDone.setTextColor(TunedTheme.getInstance(this).getColourTopMenuText());
    }

    private void setListeners() {

        // Click listeners handle user taps: they switch the language and uncheck the other toggle.
        // The checked-change listeners below also run on programmatic setChecked and keep colours
        // and enabled state in step.
        btnBahasa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnBahasa.isChecked()) {
                    btnBahasa.setTextColor(Color.WHITE);
                    setLanguage("id");
                    btnEnglish.setChecked(false);
                    btnEnglish.setTextColor(getResources().getColor(R.color.gray_border));
                } else {
                    btnBahasa.setTextColor(getResources().getColor(R.color.gray_border));
                    setLanguage(null);
                }
            }
        });

        btnBahasa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btnBahasa.setTextColor(Color.WHITE);
                    // The checked language toggle is disabled so it can't be tapped off. This
                    // makes the pair act like radio buttons, with the other one kept enabled.
                    btnBahasa.setEnabled(false);
                    btnEnglish.setEnabled(true);
                } else {
                    btnBahasa.setTextColor(getResources().getColor(R.color.gray_border));
                }
            }
        });

        btnEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnEnglish.isChecked()) {
                    btnEnglish.setTextColor(Color.WHITE);
                    setLanguage("en");
                    btnBahasa.setChecked(false);
                    btnBahasa.setTextColor(getResources().getColor(R.color.gray_border));
                } else {
                    btnEnglish.setTextColor(getResources().getColor(R.color.gray_border));
                    setLanguage(null);
                }
            }
        });

        btnEnglish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btnEnglish.setTextColor(Color.WHITE);
                    btnBahasa.setEnabled(true);
                    btnEnglish.setEnabled(false);
                } else {
                    btnEnglish.setTextColor(getResources().getColor(R.color.gray_border));
                }
            }
        });

        // Tapping the checked gender toggle again unchecks it, leaving no gender chosen, so
        // saveChanges sends a null gender.
        btnMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnMale.isChecked()) {
                    btnMale.setTextColor(Color.WHITE);
                    btnFemale.setChecked(false);
                    btnFemale.setTextColor(getResources().getColor(R.color.gray_border));
                } else {
                    btnMale.setTextColor(getResources().getColor(R.color.gray_border));
                }
                // A ToggleButton replaces its label with its on/off text when its state changes,
                // so both labels are set back to the localized strings.
                btnMale.setText(getString(R.string.male));
                btnFemale.setText(getString(R.string.female));
            }
        });

        btnMale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btnMale.setTextColor(Color.WHITE);
                } else {
                    btnMale.setTextColor(getResources().getColor(R.color.gray_border));
                }
            }
        });

        btnFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnFemale.isChecked()) {
                    btnFemale.setTextColor(Color.WHITE);
                    btnMale.setChecked(false);
                    btnMale.setTextColor(getResources().getColor(R.color.gray_border));
                } else {
                    btnFemale.setTextColor(getResources().getColor(R.color.gray_border));
                }
                btnMale.setText(getString(R.string.male));
                btnFemale.setText(getString(R.string.female));
            }
        });

        btnFemale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btnFemale.setTextColor(Color.WHITE);
                } else {
                    btnFemale.setTextColor(getResources().getColor(R.color.gray_border));
                }
            }
        });

        // Restores the language captured in populate before cancelling, discarding any language
        // switch made on this screen.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.setAppLanguage(OnboardingActivity.this, currentLanguage);
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_LANGUAGE_CHANGED is set only when the checked toggle differs from the
                // language populate started with. For example, if it started at "en" and Bahasa is
                // now checked, the result is RESULT_LANGUAGE_CHANGED. The result is set before the
                // request because the activity finishes later, from the callback.
                if ((defaultLanguage.equals("en") && btnBahasa.isChecked()) || (defaultLanguage.equals("id") && btnEnglish.isChecked()))
                    setResult(RESULT_LANGUAGE_CHANGED);
                else
                    setResult(RESULT_OK);
                saveChanges();
            }
        });
    }

    /**
     * A null language falls back to the device locale: "en" when its language code contains "en",
     * otherwise "id". Every call re-reads the labels through refreshLayout.
     */
    private void setLanguage(String language) {
        if (language == null) {
            String defaultLang = "id";
            if (Locale.getDefault().getLanguage().toLowerCase().contains("en"))
                defaultLang = "en";
            language = defaultLang;
        }
        Utils.setAppLanguage(this, language);
        refreshLayout();
    }

    /**
     * Re-reads each visible label through getString after the language has been set, so the form
     * shows the new language without being recreated.
     */
    private void refreshLayout() {
        isLanguageUpdated = true;
        txtGetStarted.setText(getString(R.string.get_started));
        txtPersonalise.setText(getString(R.string.personalize));
        btnMale.setText(getString(R.string.male));
        btnFemale.setText(getString(R.string.female));
        txtBornIn.setText(getString(R.string.born_decade));
        btnDone.setText(getString(R.string.done));
    }

    /**
     * Builds seven two-digit decade labels starting seventy years back. For a current year of
     * 2025, minYear is 1955, and integer division then times ten gives 1950, which yields "50".
     * Later entries are "60" through "10", the last coming from 2015 rounding down to 2010.
     * Dropping the first two digits means saveChanges has to rebuild the century.
     */
    private void loadAdapter() {
        RecyclerView onboardingRV = recyclerViewOnboarding;
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int minYear = currentYear - 70;
        arrayListDecades = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            int iDecade = (int) Math.floor(minYear / 10) * 10;
            String strDecade = String.valueOf(iDecade).substring(2);
            arrayListDecades.add(strDecade);
            minYear += 10;
        }
        adapter = new DecadeAdapter(this, arrayListDecades, new RecyclerViewClickListener() {
            @Override
            public void onRecyclerViewItemClick(View v, int position) {
                adapter.notifyItemChanged(focusedPosition);
                focusedPosition = position;
                adapter.notifyItemChanged(position);
                // The offset puts the tapped item near the centre. For a 1000 px list, a 200 px
                // item and a base padding of 32 px, it lands 500 - 100 - 16 = 384 px from the left
                // edge.
                if (mLayoutManager != null)
                    mLayoutManager.scrollToPositionWithOffset(position, (recyclerViewOnboarding.getMeasuredWidth() / 2) - (v.getMeasuredWidth() / 2) - getResources().getDimensionPixelSize(R.dimen.base_padding) / 2);
            }
        });
        onboardingRV.setAdapter(adapter);
    }

    private void saveChanges() {
        String userGender = null;
        int birthYear = -1;
        // Male wins if both toggles were somehow checked; with neither checked, the gender stays
        // null.
        if (btnMale.isChecked())
            userGender = "MALE";
        else if (btnFemale.isChecked())
            userGender = "FEMALE";
        if (focusedPosition != -1) {
            String selectedDecade = arrayListDecades.get(focusedPosition);
            // A two-digit decade a full century or more in the past belongs to the 2000s
            birthYear = 1900 + Integer.parseInt(selectedDecade);
            // For example, in 2025 "10" gives 1910, and since 2010 <= 2025 it becomes 2010, while
            // "50" gives 1950 and stays, because 2050 is later than 2025.
            if (birthYear + 100 <= Calendar.getInstance().get(Calendar.YEAR))
                birthYear += 100;
        }
        // A request is sent when a chosen gender differs from the cached user's, when a chosen
        // year differs, or when the language changed this session. With no cached user, any chosen
        // gender or year counts as a change. Otherwise the activity just finishes.
        if (((userGender != null) && (GlobalCache.getCurrentUser() == null || !userGender.equalsIgnoreCase(GlobalCache.getCurrentUser().getGender())))
                || ((birthYear != -1) && (GlobalCache.getCurrentUser() == null || birthYear != GlobalCache.getCurrentUser().getBirthYear())) || isLanguageUpdated) {
            // The copy is built only when a cached user exists. Otherwise user is null and
            // userDetails does nothing.
            final UserProfileModel user = GlobalCache.getCurrentUser() != null ? new UserProfileModel() : null;
            if (user != null) {
                // userDetails copies these onto the cached user once the server accepts them.
                user.setGender(userGender);
                user.setBirthYear(birthYear);
            }
            UserDetailsRequestModel request = new UserDetailsRequestModel();
            // The -1 meaning "no decade chosen" is sent as null rather than as a number.
            if (birthYear <= 0) {
                request.setBirthYear(null);
            } else {
                request.setBirthYear(birthYear);
            }
            request.setGender(userGender);
            // The language comes from the stored app preference, not from the toggle states.
            request.setLanguage(PreferenceUtils.getAppLanguage(this));
            // Placeholders that the cached user's values overwrite below, so a user without a
            // cache still sends complete fields.
            request.setFirstName("");
            request.setLastName("");
            request.setEmail("");
            request.setIsPublic(true);
            request.setOptedIn(true);
            // Copies the cached names, email and flags so this partial-looking update doesn't
            // blank values the user set elsewhere.
            if (GlobalCache.getCurrentUser() != null) {
                if (GlobalCache.getCurrentUser().getFirstName() != null)
                    request.setFirstName(GlobalCache.getCurrentUser().getFirstName());
                if (GlobalCache.getCurrentUser().getLastName() != null)
                    request.setLastName(GlobalCache.getCurrentUser().getLastName());
                if (GlobalCache.getCurrentUser().getPrimaryEmail() != null)
                    request.setEmail(GlobalCache.getCurrentUser().getPrimaryEmail());
                request.setIsPublic(GlobalCache.getCurrentUser().getIsPublic());
                request.setOptedIn(GlobalCache.getCurrentUser().getOptedIn());
            }

            ServicesAPI servicesAPI = ServicesAPI.getInstance();
            servicesAPI.patchUpdateMyUserDetails(this, request, new Callback<ValueBooleanModel>() {
                @Override
                public void onResponse(Call<ValueBooleanModel> call, Response<ValueBooleanModel> response) {
                    // Only a response with a body updates the cache and closes the screen. An
                    // empty body leaves the activity open with no message.
                    if (response != null && response.body() != null) {
                        userDetails(user);
                        finish();
                    }
                }

                @Override
                public void onFailure(Call<ValueBooleanModel> call, Throwable t) {
                    // On failure the activity stays open, so the user can press Done again.
                    Toast.makeText(OnboardingActivity.this, getString(R.string.toast_user_details_error), Toast.LENGTH_LONG).show();
                }
            });
        } else
            finish();
    }

    /**
     * Copies only gender and birth year onto the cached user, and only after the server has
     * accepted them.
     */
    private void userDetails(UserProfileModel user) {
        if (user != null && GlobalCache.getCurrentUser() != null) {
            GlobalCache.getCurrentUser().setGender(user.getGender());
            GlobalCache.getCurrentUser().setBirthYear(user.getBirthYear());
        }
    }

    private void populate() {
        if (GlobalCache.getCurrentUser() != null) {
            String userGender = GlobalCache.getCurrentUser().getGender();
            if (userGender != null) {
                // The stored values "MALE"/"FEMALE" are turned into localized labels so they can
                // be matched against each toggle's on-text. A value matching neither leaves both
                // toggles as they are.
                if (userGender.equalsIgnoreCase("MALE"))
                    userGender = getString(R.string.male);
                else if (userGender.equalsIgnoreCase("FEMALE"))
                    userGender = getString(R.string.female);
                if (btnMale.getTextOn().toString().equalsIgnoreCase(userGender)) {
                    btnMale.setChecked(true);
                    btnFemale.setChecked(false);
                    btnFemale.setTextColor(getResources().getColor(R.color.gray_border));
                    btnMale.setTextColor(Color.WHITE);
                } else if (btnFemale.getTextOn().toString().equalsIgnoreCase(userGender)) {
                    btnMale.setChecked(false);
                    btnFemale.setChecked(true);
                    btnMale.setTextColor(getResources().getColor(R.color.gray_border));
                    btnFemale.setTextColor(Color.WHITE);
                }
            } else {
                btnMale.setChecked(false);
                btnFemale.setChecked(false);
                btnMale.setTextColor(getResources().getColor(R.color.gray_border));
                btnFemale.setTextColor(getResources().getColor(R.color.gray_border));
            }
        }
        // The default focus is the decade of someone aged twenty, not the cached birth year. For
        // 2025 that is 2005, then 2000, giving "00", which is index 5 of the list "50".."10".
        // contains() is used for the match, and the first hit wins.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int birthYear = currentYear - 20;
        int iDecade = (int) Math.floor(birthYear / 10) * 10;
        String strDecade = String.valueOf(iDecade).substring(2);
        for (int i = 0; i < arrayListDecades.size(); i++) {
            if (arrayListDecades.get(i).contains(strDecade)) {
                focusedPosition = i;
                adapter.notifyItemChanged(focusedPosition);
                break;
            }
        }
        if (mLayoutManager != null) {
            // Before the first layout the width is zero, so the scroll waits for one global
            // layout, then removes its listener so it runs only once. This offset uses the circle
            // radius dimension where the click handler used the item's measured width.
            if (recyclerViewOnboarding.getMeasuredWidth() == 0) {
                recyclerViewOnboarding.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        recyclerViewOnboarding.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mLayoutManager.scrollToPositionWithOffset(focusedPosition, (recyclerViewOnboarding.getMeasuredWidth() / 2) - (getResources().getDimensionPixelSize(R.dimen.circle_radius) / 2) - getResources().getDimensionPixelSize(R.dimen.base_padding) / 2);
                    }
                });
            } else
                mLayoutManager.scrollToPositionWithOffset(focusedPosition, (recyclerViewOnboarding.getMeasuredWidth() / 2) - (getResources().getDimensionPixelSize(R.dimen.circle_radius) / 2) - getResources().getDimensionPixelSize(R.dimen.base_padding) / 2);
        }

        // Bahasa is the starting choice. English replaces it when either the device locale or the
        // stored app language is English. The setChecked calls also fire the checked-change
        // listeners, which set which toggle is enabled.
        defaultLanguage = "id";
        btnBahasa.setChecked(true);
        btnEnglish.setChecked(false);
        btnEnglish.setTextColor(getResources().getColor(R.color.gray_border));
        btnBahasa.setTextColor(Color.WHITE);

        if ((Locale.getDefault().getLanguage().toLowerCase().contains("en")) || (PreferenceUtils.getAppLanguage(this).equals("en"))) {
            btnBahasa.setChecked(false);
            btnEnglish.setChecked(true);
            defaultLanguage = "en";
            btnEnglish.setTextColor(Color.WHITE);
            btnBahasa.setTextColor(getResources().getColor(R.color.gray_border));
        }
        // Captured after the toggles are set, so Close can restore exactly the language that was
        // active when the screen opened.
        currentLanguage = PreferenceUtils.getAppLanguage(this);
    }
}
