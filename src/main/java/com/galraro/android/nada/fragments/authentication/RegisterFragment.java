/*
 * Creates an account for the current user in three ways: an email, username and password form, a
 * Twitter sign-up button, and a Facebook profile handed to submit. Each way is a chain of
 * asynchronous ServicesAPI calls in which the callback of one step starts the next. The email
 * chain checks the username, adds the login, authorises the device and patches the user details.
 * The social chains connect the account, authorise the device and reload the profile, and every
 * chain ends by caching and saving a UserProfileModel and opening the landing screen through
 * startHome. A progress dialog is shown when a chain starts and is hidden by its last step or by
 * its failure branches.
 */
package com.galraro.android.nada.fragments.authentication;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.galraro.android.api.ServicesAPI;
import com.galraro.android.data.TunedTheme;
import com.galraro.android.data.UserAccountType;
import com.galraro.android.data.facebook.FacebookProfile;
import com.galraro.android.model.DbModel;
import com.galraro.android.model.Login;
import com.galraro.android.model.LoginModel;
import com.galraro.android.model.UserDetailsRequestModel;
import com.galraro.android.model.UserProfileModel;
import com.galraro.android.model.ValueBooleanModel;
import com.galraro.android.nada.Nada;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.activity.FacebookLoginFragment;
import com.galraro.android.nada.adapters.SpinnerAdapter;
import com.galraro.android.nada.fragments.AuthenticationFragmentHost;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.Utils;
import com.galraro.android.widget.ConfirmationDialog;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Registration screen built on FacebookLoginFragment, overriding getContentResourceId, layout,
 * submit, startHome, applyTheme and the title and context hooks; the inherited activity,
 * controller and facebookCallbackManager are used throughout.
 */
public class RegisterFragment extends FacebookLoginFragment {

    private ScrollView registrationScroller;
    private EditText email;
    private EditText password;
    private Button signUp;
    private Spinner gender;
    private Spinner age;
    private TextView termsText;
    private TextView termsLink;
    private TextView or;
    private TextView tvHaveLogin;
    /**
     * Social sign-up section; it is hidden while the email form is expanded and shown again by
     * swapQuickLogin.
     */
    private LinearLayout linSocial;
    private LinearLayout layoutOR;
    private EditText username;
    private TwitterLoginButton twitterLogin;
    private TextView detailText;
    /**
     * Expanded email registration section; whether it is visible decides what getRadioUiContext
     * returns.
     */
    private LinearLayout emailRegistration;
    private LinearLayout linAccount;
    /**
     * Profile returned by the Twitter connect call. It is set before authDeviceTwitter runs so
     * that loadTwitterProfile can read its user id, and loadTwitterProfile then replaces it with
     * the loaded profile.
     */
    private UserProfileModel twitterUser;
    /**
     * Loaded once by initAnimation; animHide plays when swapQuickLogin collapses the email form
     * and animShow when the username touch expands it.
     */
    private Animation animHide;
    private Animation animShow;

    @Override
    protected int getContentResourceId() {
        return R.layout.fragment_register;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets up the Facebook SDK and ends any session it already holds, so a Facebook sign-up
        // started here begins with no session; a failure is only logged and the screen carries on.
        try {
            /*facebook init*/
            GlobalCache.initialiseFacebook(activity);
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void layout() {
        super.layout();
        // Runs before layoutEmail installs the touch listener that starts animShow, so that
        // animation is never null when used.
        initAnimation();
        registrationScroller = (ScrollView) getMainView().findViewById(R.id.registrationScroller);

        twitterLogin = (TwitterLoginButton) getMainView().findViewById(R.id.twitter_login_button);
        // The SDK button's label is replaced with the sign-up text at size 14.
        twitterLogin.setText(getString(R.string.label_twitter_sign_up));
        twitterLogin.setTextSize(14);
        // A successful Twitter authorisation starts the server connect chain in twitterLogin. A
        // failure only shows the SDK's message, and only while the fragment is attached and the
        // message is non-null.
        twitterLogin.setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(com.twitter.sdk.android.core.Result<TwitterSession> result) {
                twitterLogin(result);
            }

            @Override
            public void failure(TwitterException exception) {
                try {
                    if (isAdded() && exception != null && exception.getMessage() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        });
        // This second button forwards its click to the SDK button, so either one starts the same
        // Twitter authorisation flow.
        Button twitterLogin1 = (Button) getMainView().findViewById(R.id.twitter_login_button1);
        twitterLogin1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twitterLogin.performClick();
            }
        });

        // Keeps the soft keyboard hidden when the screen opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // One listener serves the whole terms row, its text and its link, so a tap on any of them
        // opens the terms the same way.
        View.OnClickListener termsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.requestTerms();
            }
        };

        ((LinearLayout) getMainView().findViewById(R.id.terms)).setOnClickListener(termsListener);
        termsText = (TextView) getMainView().findViewById(R.id.termsText);
        termsText.setOnClickListener(termsListener);
        SpannableString linkText = new SpannableString(getString(R.string.hyperlink_terms_and_conditions));
        termsLink = (TextView) getMainView().findViewById(R.id.termsLink);
        termsLink.setText(linkText);
        termsLink.setOnClickListener(termsListener);

        detailText = (TextView) getMainView().findViewById(R.id.register_welcome);

        // The welcome text depends on the allow_create_station resource flag.
        if (getResources().getBoolean(R.bool.allow_create_station)) {
            detailText.setText(getString(R.string.message_register));
        } else {
            detailText.setText(getString(R.string.message_register_non_create));
        }

        or = (TextView) getMainView().findViewById(R.id.or);

        layoutOR = (LinearLayout) getMainView().findViewById(R.id.layout_or);

        tvHaveLogin = (TextView) getMainView().findViewById(R.id.tvHaveLogin);
        // The already-have-a-login link is made visible only when the cached user has exactly one
        // login and that login is of the device type; with none or several it keeps its layout
        // visibility. The cached user is dereferenced here, so it must be non-null.
        List<Login> logins = GlobalCache.getCurrentUser().getLogins();
        if (logins != null && logins.size() == 1) {
            for (Login login : logins) {
                if (login.getType().equals(UserAccountType.ACCOUNT_DEVICE.getDescription())) {
                    tvHaveLogin.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        // Tapping the link makes the host switch to the login fragment.
        tvHaveLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.switchAuthenticationFragments(AuthenticationFragmentHost.LOGIN_INDEX);
            }
        });

        gender = (Spinner) getMainView().findViewById(R.id.gender);
        age = (Spinner) getMainView().findViewById(R.id.age);

        // Spinners get their adapters before layoutEmail posts the runnables that preselect them.
        // applyTheme runs last because it reads fields that layoutEmail binds.
        populateSpinners();
        layoutEmail();
        applyTheme();
    }

    private void initAnimation() {
        animShow = AnimationUtils.loadAnimation(activity, R.anim.view_show);
        animHide = AnimationUtils.loadAnimation(activity, R.anim.view_hide);
    }

    private void populateSpinners() {
        String[] genderStrings = getResources().getStringArray(R.array.genders);
        List<String> genders = Arrays.asList(genderStrings);
        // Genders come from the genders array in its given order. Preselection reads positions 2
        // and 3, so the array needs at least four entries, and signUp treats position 0 as no
        // choice.
        gender.setAdapter(new SpinnerAdapter(activity, genders, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        // Position 0 holds the age hint and positions 1 to 111 hold the ages 10 to 120, so an age
        // a sits at position a - 9; for example age 25 is at position 16.
        List<String> ageList = new ArrayList<>();
        ageList.add(getString(R.string.hint_age));
        for (int i = 10; i <= 120; i++)
            ageList.add("" + i);
        age.setAdapter(new SpinnerAdapter(activity, ageList, Gravity.LEFT | Gravity.CENTER_VERTICAL));
    }

    private void layoutEmail() {
        email = (EditText) getMainView().findViewById(R.id.email);
        // Focusing any of the form fields scrolls it into place with scrollToTop.
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToTop(v);
                }
            }
        });
        // Done on the email keyboard hides the keyboard and opens the age spinner and reports the
        // action as handled; any other action returns false so the default handling applies.
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    View view = getMainView();
                    if (view != null) {
                        InputMethodManager inputManager = (InputMethodManager) getMainView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        age.performClick();
                    }
                    handled = true;
                }

                return handled;
            }
        });
        emailRegistration = (LinearLayout) getMainView().findViewById(R.id.emailRegistration);
        linAccount = (LinearLayout) getMainView().findViewById(R.id.linAccount);
        linSocial = (LinearLayout) getMainView().findViewById(R.id.linSocial);
        username = (EditText) getMainView().findViewById(R.id.username);
        username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToTop(v);
                }
            }
        });
        // Touching the username field expands the email form once: it makes the field focusable,
        // plays animShow, shows emailRegistration and hides the social section and the login link.
        // Returning false lets the touch go on to focus the field as usual.
        username.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                username.setFocusable(true);
                username.setFocusableInTouchMode(true);
                if (emailRegistration.getVisibility() == View.GONE) {
                    linAccount.startAnimation(animShow);
                    emailRegistration.setVisibility(View.VISIBLE);
                    linSocial.setVisibility(View.GONE);
                    tvHaveLogin.setVisibility(View.GONE);
                }
                // Set after the visibility change, so getRadioUiContext reports PASSWORD_REGISTER
                // once the form is open.
                activity.setCurrentContext(getRadioUiContext());
                return false;
            }
        });

        password = (EditText) getMainView().findViewById(R.id.password);
        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToTop(v);
                }
            }
        });

        signUp = (Button) getMainView().findViewById(R.id.submitLogin);
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });

        // The show-password control is drawn with an icon font loaded from the app's assets.
        final Typeface customFont = Typeface.createFromAsset(activity.getAssets(), "tunedicons.ttf");
        final TextView showPassword = (TextView) getMainView().findViewById(R.id.showPassword);
        showPassword.setTypeface(customFont);
        showPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle compares the whole input type with the visible-password variation
                // alone. A field in any other type becomes visible on the next tap, and a visible
                // one is masked again with class text plus the password variation.
                if (password.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                // The cursor is put back at the end of the text after the input type changes.
                password.setSelection(password.length());
            }
        });

        // Preselection is posted to each spinner so it runs after the current layout pass, once
        // the adapters from populateSpinners are attached. Without a cached user both spinners
        // keep their first entry.
        if (GlobalCache.getCurrentUser() != null) {
            gender.post(new Runnable() {
                public void run() {
                    // Stored values MALE and FEMALE are turned into the localised labels before
                    // comparing; any other stored text is compared as it is.
                    String userGender = GlobalCache.getCurrentUser().getGender();
                    if (userGender != null) {

                        if (userGender.equalsIgnoreCase("MALE")) {
                            userGender = getString(R.string.male);
                        } else if (userGender.equalsIgnoreCase("FEMALE")) {
                            userGender = getString(R.string.female);
                        }

                        // A label equal to the entry at position 2 or 3 selects that entry; any
                        // other non-null gender falls back to position 1, and a null gender
                        // selects position 0. Passing false selects without animation.
                        if (gender.getItemAtPosition(2).toString().equalsIgnoreCase(userGender)) {
                            gender.setSelection(2, false);
                        } else if (gender.getItemAtPosition(3).toString().equalsIgnoreCase(userGender)) {
                            gender.setSelection(3, false);
                        } else {
                            gender.setSelection(1, false);
                        }
                    } else {
                        gender.setSelection(0, false);
                    }
                }
            });

            age.post(new Runnable() {
                public void run() {
                    // A birth year of -1 means unknown and selects the hint. Otherwise the age is
                    // the current year minus the birth year and maps to position age - 9: a user
                    // born 30 years ago gets position 21, the entry "30". Ages outside 10 to 110
                    // select the hint at position 0.
                    int birthyear  =  GlobalCache.getCurrentUser().getBirthYear();
                    if (birthyear != -1) {
                        Calendar calendar = Calendar.getInstance();
                        int currentYear = calendar.get(Calendar.YEAR);
                        int userAge =  currentYear - birthyear;
                        if(userAge  >= 10 && userAge <= 110){
                            age.setSelection(userAge - 9, false);
                        }else{
                            age.setSelection(0, false);

                        }
                    } else {
                        age.setSelection(0, false);
                    }
                }
            });
        }
    }
    private void scrollToTop(View view) {
        // Scrolls the scroller's vertical offset to the field's bottom edge plus its bottom
        // padding. getBottom is measured in the field's parent, so the target matches the field's
        // place only when that parent is the scroller's content.
        registrationScroller.smoothScrollTo(0, view.getBottom()
                + view.getPaddingBottom());
    }

    private boolean validateEmailAddress(String emailAddress) {
        // An address passes only when Utils.isNull returns false and Utils.testEmailAddress
        // returns true.
        return (!Utils.isNull(emailAddress) && Utils.testEmailAddress(emailAddress));
    }
    private boolean validateUsername(String username) {
        boolean validated = false;
        // A username passes when it has 2 to 30 characters, no space, and only letters and digits
        // as \p{Alnum} matches them, which without flags means ASCII only: "ab12" passes, while
        // "a", "a_b" and a name with an accented letter fail.
        if (!Utils.isNull(username) && username.length() >= 2 && username.length() <= 30
                && username.indexOf(' ') <= -1) {
            Pattern pattern = Pattern
                    .compile("^[\\p{Alnum}]+$");
            Matcher matcher = pattern.matcher(username);
            validated = matcher.matches();
        }
        return validated;
    }

    private boolean validatePassword(String password) {
        // A password needs at least six characters: "abcde" fails and "abcdef" passes.
        return (!Utils.isNull(password) && password.length() > 5);
    }

    private int getBirthYear() {
        Calendar calendar = Calendar.getInstance();
        int birthYear = calendar.get(Calendar.YEAR);
        // Position 0 is the hint and gives -1. Any later entry is a number from populateSpinners,
        // so parsing it is safe, and age 30 gives the current year minus 30.
        if (age.getSelectedItemPosition() > 0) {
            int age_num = Integer.parseInt(age.getSelectedItem().toString());
            birthYear -= age_num;
        } else {
            birthYear = -1;
        }
        return birthYear;
    }

    private void signUp() {
        // Checks run in a fixed order, email, username, password, age, then gender. The first
        // failure shows its own toast and stops, and only when all pass does register start the
        // network chain.
        String emailAddress = email.getText().toString();
        if (validateEmailAddress(emailAddress)) {
            String user = username.getText().toString();
            if (validateUsername(user)) {
                String loginPwd = password.getText().toString();
                if (validatePassword(loginPwd)) {
                    if (!Utils.isNull(loginPwd) && loginPwd.length() > 5) {
                        int birthYear = getBirthYear();
                        if (birthYear == -1) {
                            Toast.makeText(activity, getString(R.string.invalid_age), Toast.LENGTH_LONG).show();
                        } else if (gender.getSelectedItemPosition() > 0) {
                            // The selected localised label is mapped back to the server values
                            // MALE, FEMALE or NOT SPECIFIED; a label that matches none of them is
                            // sent unchanged.
                            String userGender = gender.getSelectedItem().toString();
                            if (userGender != null) {
                                if (userGender.equalsIgnoreCase(getString(R.string.male))) {
                                    userGender = "MALE";
                                } else if (userGender.equalsIgnoreCase(getString(R.string.female))) {
                                    userGender = "FEMALE";
                                } else if (userGender.equalsIgnoreCase(getString(R.string.not_specified))) {
                                    userGender = "NOT SPECIFIED";
                                }
                            }
                            register(emailAddress, user, loginPwd, false, userGender, birthYear);
                        } else {
                            Toast.makeText(activity, getString(R.string.invalid_gender), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(activity, getString(R.string.error_validation_password_length), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(activity, getString(R.string.error_validation_username), Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(activity, getString(R.string.error_validation_email), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts from the stored copy of the cached user when there is one, so the changes reach the
     * current user only once login() caches it. Its logins are replaced by a single username login.
     */
    private void register(String emailAddress, final String username, final String password, boolean optIn, String gender, int birthYear) {
        // The dialog shown here stays up until a later step of the chain, or one of its failure
        // branches, hides it.
        getController().showProgressDialog(true);
        UserProfileModel currentUser = GlobalCache.getCurrentUser();
        final UserProfileModel user = (currentUser != null) ? UserProfileModel.currentUser() : new UserProfileModel();
        Login loginDetails = new Login();
        loginDetails.setValue(username);
        loginDetails.setType(UserAccountType.ACCOUNT_USERNAME.getDescription());

        ArrayList<Login> logins = new ArrayList<>();
        logins.add(loginDetails);

        user.setLogins(logins);
        user.setPrimaryEmail(emailAddress);
        user.setGender(gender);
        user.setBirthYear(birthYear);

        // When the cached user has a device login, the new profile takes that user's id and names.
        // The cached gender and birth year are used only when none were passed, that is a null
        // gender or a birth year of -1.
        if (currentUser != null) {
            List<Login> userlogins = currentUser.getLogins(currentUser);
            if (userlogins != null) {
                for (Login login : userlogins) {
                    if (login.getType().equals(UserAccountType.ACCOUNT_DEVICE.getDescription())) {
                        user.setUserId(currentUser.getUserId());
                        user.setFirstName(currentUser.getFirstName());
                        user.setLastName(currentUser.getLastName());
                        if (gender == null) {
                            user.setGender(currentUser.getGender());
                        }
                        if (birthYear == -1) {
                            user.setBirthYear(currentUser.getBirthYear());
                        }
                        break;
                    }
                }
            }
        }
        // The username is checked on the server before any login is created.
        checkUsername(user, username, password);
    }

    private void checkUsername(UserProfileModel user, final String username, final String password) {
        try {
            ServicesAPI servicesAPI = ServicesAPI.getInstance();
            // A true value in the body opens userExists. A 404 status continues to addUserLogin
            // with the dialog still showing. Any other reply, a false body with another status
            // included, only hides the dialog.
            servicesAPI.getCheckUsername(activity, username, new retrofit2.Callback<ValueBooleanModel>() {
                @Override
                public void onResponse(final Call<ValueBooleanModel> call, final Response<ValueBooleanModel> response) {
                    if (response != null && response.body() != null && response.body().getValue()) {
                        getController().hideProgressDialog();
                        userExists();
                    } else if (response.code() == 404) {
                        addUserLogin(username, password, user);
                    } else {
                        getController().hideProgressDialog();
                    }
                }

                @Override
                public void onFailure(final Call<ValueBooleanModel> call, final Throwable t) {
                    // A transport failure hides the dialog and shows the registration error toast
                    // while the fragment is attached.
                    try {
                        getController().hideProgressDialog();
                        if (isAdded()) {
                            Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.title_error_registration), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // This catch covers exceptions thrown while the request is queued, not those raised
            // inside the callbacks.
            Crashlytics.logException(e);
            e.printStackTrace();
            getController().hideProgressDialog();
        }
    }

    private void addUserLogin(final String username, final String password, final UserProfileModel user) {
        try {
            // Nothing is sent while the fragment is detached.
            if (isAdded()) {
                ServicesAPI servicesAPI = ServicesAPI.getInstance();
                LoginModel request = new LoginModel();
                request.setUsername(username);
                request.setPassword(password);
                servicesAPI.postLoginUser(activity, request, new retrofit2.Callback<Boolean>() {
                    @Override
                    public void onResponse(final Call<Boolean> call, final Response<Boolean> response) {
                        try {
                            // Success needs the fragment attached, no error body and a true body.
                            // It logs an "add login" analytics event, shows the success toast and
                            // moves on to authDevice with the dialog still showing. Any other
                            // reply shows the registration error and hides the dialog.
                            if (isAdded() && response.errorBody() == null && response.body().booleanValue()) {
                                Nada.tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("add login")
                                        .setAction("tuned")
                                        .build());
                                Toast.makeText(activity, getActivity().getApplicationContext().getString(R.string.title_successful_registration), Toast.LENGTH_LONG).show();
                                authDevice(user);
                            } else {
                                Toast.makeText(activity, getActivity().getApplicationContext().getString(R.string.title_error_registration), Toast.LENGTH_LONG).show();
                                getController().hideProgressDialog();
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                            getController().hideProgressDialog();
                        }
                    }

                    @Override
                    public void onFailure(final Call<Boolean> call, final Throwable t) {
                        // A transport failure hides the dialog only while the fragment is
                        // attached.
                        if (isAdded()) {
                            getController().hideProgressDialog();
                            if (t != null) {
                                t.printStackTrace();
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            getController().hideProgressDialog();
        }
    }

    private void authDevice(final UserProfileModel user) {
        try {
            ServicesAPI servicesAPI = ServicesAPI.getInstance();
            // Any response, error statuses included, moves on to login; only a transport failure
            // stops the chain, hiding the dialog while attached.
            servicesAPI.postAuthDevice(activity, new retrofit2.Callback<ValueBooleanModel>() {
                @Override
                public void onResponse(Call<ValueBooleanModel> call, Response<ValueBooleanModel> response) {
                    login(user);
                }

                @Override
                public void onFailure(Call<ValueBooleanModel> call, Throwable t) {
                    if (t != null) {
                        Log.e("AuthDevice failed - ", t.getMessage());
                    }
                    if (isAdded()) {
                        getController().hideProgressDialog();
                        if (t != null) {
                            t.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            getController().hideProgressDialog();
        }
    }

    private void userExists() {
        // Offers to switch to the login screen or to retry. Switching sets the PASSWORD_REGISTER
        // context and opens the login index; cancelling clears the username and password fields
        // and refocuses the username so another name can be typed.
        String[] buttons = {activity.getString(R.string.label_switch_account), activity.getString(R.string.label_cancel)};
        new ConfirmationDialog(activity, activity.getString(R.string.title_error_registration), activity.getString(R.string.error_username_exists), buttons) {

            @Override
            public void confirmed() {
                activity.setCurrentContext(RadioUIContext.PASSWORD_REGISTER);
                activity.initialiseAuthentication(null, AuthenticationFragmentHost.LOGIN_INDEX);
            }

            @Override
            public void cancelled() {
                username.setText("");
                password.setText("");
                username.requestFocus();
            }
        };
    }

    private void logoutFacebook() {
        // Repeats the Facebook reset from onActivityCreated. submit calls it on a 403 status, on
        // any other unsuccessful reply and on a transport failure.
        try {
            GlobalCache.initialiseFacebook(activity);
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    private void login(final UserProfileModel user) {
        // The account is flagged as neither a Twitter nor a Facebook user, then cached and saved
        // through DbModel before its details are sent, so the cache already holds it when the
        // patch runs.
        if (user != null) {
            user.setTwitterUser(0);
            user.setFacebookUser(0);
            GlobalCache.setCurrentUser(user);
            DbModel.saveCurrentUser(user);

            UserDetailsRequestModel request = new UserDetailsRequestModel();
            request.setFirstName(user.getFirstName());
            request.setLastName(user.getLastName());
            request.setEmail(user.getPrimaryEmail());
            // A birth year of zero or below is sent as null.
            if (user.getBirthYear() <= 0) {
                request.setBirthYear(null);
            } else {
                request.setBirthYear(user.getBirthYear());
            }
            request.setGender(user.getGender());
            // The details are always sent as public and opted in.
            request.setIsPublic(true);
            request.setOptedIn(true);

            ServicesAPI servicesAPI = ServicesAPI.getInstance();
            // Any response to the patch, error statuses included, closes this fragment, resets the
            // context to AUTHENTICATION and opens home; a failure only hides the dialog while
            // attached.
            servicesAPI.patchUpdateMyUserDetails(activity, request, new retrofit2.Callback<ValueBooleanModel>() {
                @Override
                public void onResponse(Call<ValueBooleanModel> call, Response<ValueBooleanModel> response) {
                    activity.closeFragment();
                    activity.setCurrentContext(RadioUIContext.AUTHENTICATION);
                    startHome(user);
                }

                @Override
                public void onFailure(Call<ValueBooleanModel> call, Throwable t) {
                    if (t != null) {
                        Log.e("UpdateUserDet failed - ", t.getMessage());
                    }
                    if (isAdded()) {
                        getController().hideProgressDialog();
                        if (t != null) {
                            t.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // A null user ends the app through finishApp.
            activity.finishApp();
        }
        // This runs as soon as the patch request is queued, before its callback fires, and also
        // after finishApp.
        getController().hideProgressDialog();
    }

    private void twitterLogin(com.twitter.sdk.android.core.Result<TwitterSession> profile) {
        // Reads the OAuth token and secret from the session. Either one stays null when the
        // session data or its token is missing, and the connect call is still made with those
        // nulls.
        if (profile != null) {
            String authToken = null;
            String authSecret = null;
            if (profile.data != null) {
                TwitterAuthToken authData = profile.data.getAuthToken();
                if (authData != null) {
                    authToken = authData.token;
                    authSecret = authData.secret;
                }
            }
            getController().showProgressDialog(true);
            ServicesAPI servicesAPI = ServicesAPI.getInstance();
            servicesAPI.putSocialConnect(activity, "Twitter", authToken, authSecret, new retrofit2.Callback<UserProfileModel>() {

                @Override
                public void onResponse(Call<UserProfileModel> call, Response<UserProfileModel> response) {
                    try {
                        // The analytics event is sent for every response, before the status is
                        // checked.
                        Nada.tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("add login")
                                .setAction("twitter")
                                .build());
                        // A 403 status is handled as an existing account and opens userExists. A
                        // body with no error body is stored in twitterUser before
                        // authDeviceTwitter is called, because loadTwitterProfile reads its id.
                        // Any other reply shows the registration error and hides the dialog.
                        if (response.code() == 403) {
                            getController().hideProgressDialog();
                            userExists();
                        } else if (response.errorBody() == null && response.body() != null) {
                            try {
                                twitterUser = response.body();
                                authDeviceTwitter();
                                if (isAdded()) {
                                    Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.title_successful_registration), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                                getController().hideProgressDialog();
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                if (isAdded()) {
                                    Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.title_error_registration), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                            }
                            getController().hideProgressDialog();
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        getController().hideProgressDialog();
                    }

                }

                @Override
                public void onFailure(Call<UserProfileModel> call, Throwable t) {
                    // A transport failure hides the dialog, then shows a dialog with the
                    // throwable's message, or the generic unknown-error text when that message is
                    // empty.
                    getController().hideProgressDialog();
                    try {
                        if (isAdded()) {
                            String error = activity.getApplicationContext().getString(R.string.error_unknown);
                            if (t != null && !Utils.isNull(t.getMessage())) {
                                error = t.getMessage();
                            }
                            new ConfirmationDialog(getActivity(), activity.getApplicationContext().getString(R.string.title_social_login), error, false) {

                                @Override
                                public void confirmed() {
                                    finish();
                                }

                                @Override
                                public void cancelled() {

                                }

                            };
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void authDeviceTwitter() {
        try {
            ServicesAPI servicesAPI = ServicesAPI.getInstance();
            // Same pattern as authDevice: any response moves on to loadTwitterProfile, and a
            // transport failure hides the dialog while the fragment is attached.
            servicesAPI.postAuthDevice(activity, new retrofit2.Callback<ValueBooleanModel>() {
                @Override
                public void onResponse(Call<ValueBooleanModel> call, Response<ValueBooleanModel> response) {
                    loadTwitterProfile();
                }

                @Override
                public void onFailure(Call<ValueBooleanModel> call, Throwable t) {
                    if (t != null) {
                        Log.e("AuthDevice failed - ", t.getMessage());
                    }
                    if (isAdded()) {
                        getController().hideProgressDialog();
                        if (t != null) {
                            t.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            getController().hideProgressDialog();
        }
    }

    private void loadTwitterProfile() {
        try {
            // log out of any Facebook session
            GlobalCache.initialiseFacebook(activity);
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            getController().hideProgressDialog();
        }

        try {
            ServicesAPI servicesAPI = ServicesAPI.getInstance();
            // Uses the id stored by the Twitter connect reply. The loaded profile replaces
            // twitterUser, is flagged as a Twitter user and not a Facebook one, then cached, saved
            // and passed to startHome.
            servicesAPI.getUserProfile(activity, twitterUser.getUserId(), new retrofit2.Callback<UserProfileModel>() {
                @Override
                public void onResponse(Call<UserProfileModel> call, Response<UserProfileModel> response) {
                    twitterUser = response.body();
                    twitterUser.setTwitterUser(1);
                    twitterUser.setFacebookUser(0);
                    GlobalCache.setCurrentUser(twitterUser);
                    DbModel.saveCurrentUser(twitterUser);
                    startHome(twitterUser);
                }

                @Override
                public void onFailure(Call<UserProfileModel> call, Throwable t) {
                    Log.e("UserProfile failed - ", t.toString());
                    getController().hideProgressDialog();
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            getController().hideProgressDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both login SDKs deliver their result through the activity result. It is passed to the
        // inherited Facebook callback manager and, once layout has bound the button, to the
        // Twitter button.
        super.onActivityResult(requestCode, resultCode, data);
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        if (twitterLogin != null) {
            twitterLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void startHome(UserProfileModel user) {
        // Ends every successful chain: it refreshes the recently played station, hides the dialog,
        // calls closeFragment twice and then opens the landing screen at index 0.
        getController().updateRecentlyPlayedStation();
        getController().hideProgressDialog();
        activity.closeFragment();
        activity.closeFragment();
        activity.initialiseLanding(null, 0);
    }

    @Override
    protected void submit(final FacebookProfile facebookProfile) {
        // A null profile does nothing. The reply is handled like the Twitter connect: 403 opens
        // userExists, a body with no error body continues, and anything else shows the
        // registration error. Every unsuccessful branch here also ends the Facebook session
        // through logoutFacebook.
        if (facebookProfile != null) {
            getController().showProgressDialog(true);
            ServicesAPI servicesAPI = ServicesAPI.getInstance();

            servicesAPI.putSocialConnect(activity, "Facebook", facebookProfile.getToken(), getString(R.string.facebook_secret), new retrofit2.Callback<UserProfileModel>() {

                @Override
                public void onResponse(Call<UserProfileModel> call, Response<UserProfileModel> response) {
                    try {
                        Nada.tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("add login")
                                .setAction("facebook")
                                .build());

                        if (response.code() == 403) {
                            getController().hideProgressDialog();
                            logoutFacebook();
                            userExists();
                        } else if (response.errorBody() == null && response.body() != null) {
                            try {
                                // The user id from the connect reply is carried through the
                                // remaining steps, since this chain stores no profile field.
                                authDeviceFacebook(facebookProfile, response.body().getUserId());
                                if (isAdded()) {
                                    Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.title_successful_registration), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                                getController().hideProgressDialog();
                            }
                        } else {
                            logoutFacebook();
                            try {
                                if (isAdded()) {
                                    Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.title_error_registration), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                            }
                            getController().hideProgressDialog();
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        getController().hideProgressDialog();
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Call<UserProfileModel> call, Throwable t) {
                    // Ends the Facebook session and hides the dialog, then shows a dialog with the
                    // throwable's message, or the default login error when that message is empty.
                    logoutFacebook();
                    getController().hideProgressDialog();
                    try {
                        if (isAdded()) {
                            String error = activity.getApplicationContext().getString(R.string.error_default_login);
                            if (t != null && !Utils.isNull(t.getMessage())) {
                                error = t.getMessage();
                            }
                            new ConfirmationDialog(getActivity(), activity.getApplicationContext().getString(R.string.title_social_login), error, false) {

                                @Override
                                public void confirmed() {
                                    finish();
                                }

                                @Override
                                public void cancelled() {

                                }

                            };
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void authDeviceFacebook(final FacebookProfile facebookProfile, final int userId) {
        try {
            ServicesAPI servicesAPI = ServicesAPI.getInstance();
            // Any response moves on to updateFacebookUserDetails with the same profile and user
            // id; a transport failure hides the dialog while the fragment is attached.
            servicesAPI.postAuthDevice(activity, new retrofit2.Callback<ValueBooleanModel>() {
                @Override
                public void onResponse(Call<ValueBooleanModel> call, Response<ValueBooleanModel> response) {
                    updateFacebookUserDetails(facebookProfile, userId);
                }

                @Override
                public void onFailure(Call<ValueBooleanModel> call, Throwable t) {
                    if (t != null) {
                        Log.e("AuthDevice failed - ", t.getMessage());
                    }
                    if (isAdded()) {
                        getController().hideProgressDialog();
                        if (t != null) {
                            t.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            getController().hideProgressDialog();
        }
    }

    private void updateFacebookUserDetails(final FacebookProfile facebookProfile, final int userId) {

        // Names, email, gender and birth year come from the Facebook profile rather than from the
        // form, and a birth year of zero or below is sent as null.
        UserDetailsRequestModel request = new UserDetailsRequestModel();
        request.setFirstName(facebookProfile.getFirstName());
        request.setLastName(facebookProfile.getLastName());
        request.setEmail(facebookProfile.getEmail());
        if (facebookProfile.getBirthYear() <= 0) {
            request.setBirthYear(null);
        } else {
            request.setBirthYear(facebookProfile.getBirthYear());
        }
        request.setGender(facebookProfile.getGender());
        request.setIsPublic(true);
        request.setOptedIn(true);

        ServicesAPI servicesAPI = ServicesAPI.getInstance();
        // Any response, error statuses included, moves on to loading the profile by the connect
        // reply's id; a failure only hides the dialog.
        servicesAPI.patchUpdateMyUserDetails(activity, request, new retrofit2.Callback<ValueBooleanModel>() {
            @Override
            public void onResponse(Call<ValueBooleanModel> call, Response<ValueBooleanModel> response) {
                loadFacebookProfile(userId);
            }

            @Override
            public void onFailure(Call<ValueBooleanModel> call, Throwable t) {
                Log.e("UpdateUserDet ", "failed");
                getController().hideProgressDialog();
            }
        });
    }

    private void loadFacebookProfile(final int userId) {
        try {
            ServicesAPI servicesAPI = ServicesAPI.getInstance();
            servicesAPI.getUserProfile(activity, userId, new retrofit2.Callback<UserProfileModel>() {
                @Override
                public void onResponse(Call<UserProfileModel> call, Response<UserProfileModel> response) {

                    // The loaded profile is flagged as a Facebook user and not a Twitter one, then
                    // cached, saved and passed to startHome.
                    UserProfileModel user = response.body();

                    user.setTwitterUser(0);
                    user.setFacebookUser(1);
                    GlobalCache.setCurrentUser(user);
                    DbModel.saveCurrentUser(user);
                    startHome(user);

                }

                @Override
                public void onFailure(Call<UserProfileModel> call, Throwable t) {
                    Log.e("UserProfile ", "failed");
                    getController().hideProgressDialog();
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void notifyDataSetChanged() {
    }

    @Override
    public int getTitleResource() {
        return R.string.title_create_login;
    }

    @Override
    protected void applyTheme() {
        // Colours come from TunedTheme.getInstance. SRC_ATOP tints only the opaque pixels of each
        // background, so field, spinner and button shapes keep their outline. Every field used
        // here must already be bound by layout and layoutEmail.
        getMainView().setBackgroundColor(TunedTheme.getInstance(activity).getColourMainBackground());
        password.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        password.getBackground().setColorFilter(TunedTheme.getInstance(activity).getColourTextFieldBackground(),
                PorterDuff.Mode.SRC_ATOP);
        username.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        username.getBackground().setColorFilter(TunedTheme.getInstance(activity).getColourTextFieldBackground(),
                PorterDuff.Mode.SRC_ATOP);
        email.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        email.getBackground().setColorFilter(TunedTheme.getInstance(activity).getColourTextFieldBackground(),
                PorterDuff.Mode.SRC_ATOP);
        signUp.setTextColor(TunedTheme.getInstance(activity).getColourTopMenuText());
        signUp.getBackground().setColorFilter(TunedTheme.getInstance(activity).getColourBrandPrimary(),
                PorterDuff.Mode.SRC_ATOP);
        gender.getBackground().setColorFilter(TunedTheme.getInstance(activity).getColourTextFieldBackground(),
                PorterDuff.Mode.SRC_ATOP);
        age.getBackground().setColorFilter(TunedTheme.getInstance(activity).getColourTextFieldBackground(),
                PorterDuff.Mode.SRC_ATOP);
        termsLink.setTextColor(TunedTheme.getInstance(activity).getColourHeadingBar());

        // The welcome heading and the "or" label share the main text colour.
        List<TextView> sections = new ArrayList<>();
        sections.add(((TextView) getMainView().findViewById(R.id.login_welcome)));
        sections.add(or);

        for (TextView section : sections) {
            section.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        }
    }

    public void swapQuickLogin() {
        try {
            // Collapses the email form back to the social options, the reverse of the username
            // touch handler. The hide animation starts at once while the visibility changes are
            // posted 300 ms later, so the animation runs before the form is removed.
            emailRegistration.startAnimation(animHide);
            username.startAnimation(animHide);
            getMainView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    emailRegistration.setVisibility(View.GONE);
                    linSocial.setVisibility(View.VISIBLE);
                    // The login link follows the same rule as in layout: shown only when the
                    // cached user has exactly one login and it is of the device type.
                    List<Login> logins = GlobalCache.getCurrentUser().getLogins();
                    if (logins != null && logins.size() == 1) {
                        for (Login login : logins) {
                            if (login.getType().equals(UserAccountType.ACCOUNT_DEVICE.getDescription())) {
                                tvHaveLogin.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    }
                    // Set after the form is hidden, so getRadioUiContext now reports
                    // AUTHENTICATION.
                    activity.setCurrentContext(getRadioUiContext());
                }
            }, 300);
            // The keyboard is hidden at once, not after the delay.
            if (getMainView() != null) {
                InputMethodManager inputManager = (InputMethodManager) getMainView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getMainView().getWindowToken(), 0);
            }
        } catch (Exception e) {
            // Any failure is only reported to Crashlytics.
            Crashlytics.logException(e);
        }
    }

    @Override
    public RadioUIContext getRadioUiContext() {
        // Looks the section up by id instead of reading the emailRegistration field, so the result
        // does not depend on layoutEmail having run.
        return ((LinearLayout) getMainView().findViewById(R.id.emailRegistration)).getVisibility() == View.VISIBLE ? RadioUIContext.PASSWORD_REGISTER : RadioUIContext.AUTHENTICATION;
    }

    @Override
    public void setActivityTitle() {
        // The title bar gets the back-arrow glyph string and the create-login title.
        getController().setActivityTitle(getString(R.string.ic_back_arrow), activity.getString(R.string.title_create_login), null, null, false);
    }
}
