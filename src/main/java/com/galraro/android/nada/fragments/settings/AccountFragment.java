/*
 * Runs the profile settings screen for the user held in GlobalCache. It fills the name, email,
 * gender, age and language controls from that cached user, and shows either the account details or
 * an offer to create a login. Every editable control first checks for an OAuth token; when there
 * is none it clicks tvStatus, which either requests a token for a device user or opens the login
 * screen. saveChanges compares the fields with the cached user and PATCHes only real changes to
 * the server. Once the server accepts them, userDetails copies them into the cache, and a language
 * change restarts the app through the splash activity. A dialog also lets the user post a referral
 * code.
 */
package com.galraro.android.nada.fragments.settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.galraro.android.api.ServicesAPI;
import com.galraro.android.data.TunedTheme;
import com.galraro.android.data.UserAccountType;
import com.galraro.android.model.AccessTokenModel;
import com.galraro.android.model.Login;
import com.galraro.android.model.ReferralCodeModel;
import com.galraro.android.model.UserDetailsRequestModel;
import com.galraro.android.model.UserProfileModel;
import com.galraro.android.model.ValueBooleanModel;
import com.galraro.android.nada.Nada;
import com.galraro.android.nada.NadaSplashActivity;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.activity.TunedFragment;
import com.galraro.android.nada.controller.MediaFragmentController;
import com.galraro.android.nada.fragments.AuthenticationFragmentHost;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.OAuthUtil;
import com.galraro.android.util.PlayerCache;
import com.galraro.android.util.PreferenceUtils;
import com.galraro.android.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountFragment extends TunedFragment {
    /**
     * The gender and age spinners share one SpinnerInteractionListenerAuth. Their item positions
     * follow the layouts built in populateGenders and populateAge, and both populate and
     * saveChanges depend on those position rules.
     */
    private Spinner gender, age;
    private Spinner language;
    private TextView changePassword;
    private EditText givenName;
    private EditText surname;
    private EditText email;
    private RelativeLayout password;
    private TextView accountType;
    private Button createAccount, logout, createLoginAccount;
    private TextView login;
    private TextView username;
    private TableRow emailRow, usernameRow, accountTypeRow;
    private TextView tvStatus;
    /**
     * Kept as a field so that populateCodeResult can dismiss the dialog when the server's answer
     * arrives.
     */
    private Dialog refDialog;
    private TextView addRefCode;

    @Override
    public void setActivityTitle() {
        // The title bar shows the back-arrow icon string together with the profile label.
        getController().setActivityTitle(getString(R.string.ic_back_arrow), getString(R.string.label_profile), null, null, false);
    }

    @Override
    public int getTitleResource() {
        return R.string.label_account;
    }

    @Override
    protected void notifyDataSetChanged() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null container nothing is inflated, layout() never runs and null is returned, so
        // the view fields stay unset.
        View view = null;
        if (container != null) {
            activity = (RadioHomeActivity) getActivity();
            // The main view has to be set before layout(), because layout() and applyTheme() find
            // every control through getMainView().
            setMainView(inflater.inflate(R.layout.fragment_account, container, false));
            // ADJUST_NOTHING stops this screen from resizing when the keyboard opens. The referral
            // dialog sets ADJUST_RESIZE on its own window instead.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            layout();
            view = getMainView();
        }
        return view;
    }

    @Override
    public void onResume() {

        // populate runs on every resume, so the fields are reloaded from GlobalCache and any edits
        // that were not saved are replaced.
        populate();
        super.onResume();

        // The screen name is set before the hit is built, so the screen view is recorded under
        // "addlogin".
        Nada.setScreenName("addlogin");
        Nada.tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The Handler binds to the looper of the thread that creates the fragment, so the posted toast
     * runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Non-null while an error toast is posted but not yet shown. showValidationError uses it as a
     * guard.
     */
    private Runnable validationError = null;

    /**
     * Shows at most one pending email error. Calls made after a post but before it runs are
     * dropped, because validationError is still set. The runnable clears the field when it runs,
     * so a later call can post again.
     */
    private void showValidationError() {
        if (handler != null && validationError == null) {
            validationError = new Runnable() {
                public void run() {
                    Toast.makeText(activity, getString(R.string.error_validation_email), Toast.LENGTH_LONG).show();
                    // Focus moves to the email field so the user can correct the address straight
                    // away.
                    email.requestFocus();
                    validationError = null;
                }
            };
            handler.post(validationError);
        }

    }

    /**
     * Binds every view and wires its listener, then applies the theme. It is called once, from
     * onCreateView, after the main view exists. The guard pattern used below is shared: when
     * OAuthUtil has no token, the control clicks tvStatus instead of acting.
     */
    protected void layout() {
        givenName = (EditText) getMainView().findViewById(R.id.firstName);
        givenName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first name field reacts to clicks, while surname and email react to gaining
                // focus.
                if (OAuthUtil.getAccessTokenModel() == null) {
                    tvStatus.performClick();
                }
            }
        });
        surname = (EditText) getMainView().findViewById(R.id.lastName);
        surname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus closes the soft keyboard for this field. Gaining focus without a
                // token starts authorization.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } else {
                    if (OAuthUtil.getAccessTokenModel() == null) {
                        tvStatus.performClick();
                    }
                }
            }
        });
        email = (EditText) getMainView().findViewById(R.id.email);
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } else {
                    if (OAuthUtil.getAccessTokenModel() == null) {
                        tvStatus.performClick();
                    }
                }
            }
        });
        password = (RelativeLayout) getMainView().findViewById(R.id.changePassword);
        changePassword = (TextView) getMainView().findViewById(R.id.changePasswordLabel);
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Changing the password needs both a token and a valid email. Otherwise the user
                // is sent to authorize or sees the email error.
                if (OAuthUtil.getAccessTokenModel() == null) {
                    tvStatus.performClick();
                } else {

                    // The parent fragment must be a SettingsFragmentHost, since the cast below has
                    // no check. swapToPassword runs only after the email passes
                    // validateEmailAddress.
                    if (!validateEmailAddress(email.getText().toString())) {
                        showValidationError();
                    } else {
                        ((com.galraro.android.nada.fragments.SettingsFragmentHost) getParentFragment())
                                .swapToPassword();
                    }
                }
            }
        });
        gender = (Spinner) getMainView().findViewById(R.id.gender);
        age = (Spinner) getMainView().findViewById(R.id.age);

        // One listener serves both spinners, so a touch on either one sets the same userSelect
        // flag.
        SpinnerInteractionListenerAuth listener = new SpinnerInteractionListenerAuth();
        gender.setOnTouchListener(listener);
        gender.setOnItemSelectedListener(listener);

        age.setOnTouchListener(listener);
        age.setOnItemSelectedListener(listener);

        language = (Spinner) getMainView().findViewById(R.id.language);
        logout = (Button) getMainView().findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logging out is left to the controller's changeUser.
                logout();
            }
        });
        // Each authentication entry point first calls saveChanges(false), which stores pending
        // edits without closing the fragment.
        createAccount = (Button) getMainView().findViewById(R.id.createAccount);
        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pending edits are saved without closing before authentication starts. LOGIN_INDEX is
                // used here and for login and switching accounts, and REGISTER_INDEX for create login.
                saveChanges(false);
                activity.initialiseAuthentication(null, AuthenticationFragmentHost.LOGIN_INDEX);
            }
        });
        createLoginAccount = (Button) getMainView().findViewById(R.id.createLoginAccount);
        createLoginAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveChanges(false);
                // REGISTER_INDEX opens the host on its registration page instead of the login
                // page.
                activity.initialiseAuthentication(null, AuthenticationFragmentHost.REGISTER_INDEX);

            }
        });
        login = (TextView) getMainView().findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveChanges(false);
                activity.initialiseAuthentication(null, AuthenticationFragmentHost.LOGIN_INDEX);
            }
        });
        // switchAccounts opens the same login page as the createAccount and login controls.
        TextView switchAccounts = (TextView) getMainView().findViewById(R.id.switchAccounts);
        switchAccounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveChanges(false);
                activity.initialiseAuthentication(null, AuthenticationFragmentHost.LOGIN_INDEX);
            }
        });
        username = (TextView) getMainView().findViewById(R.id.username);
        emailRow = (TableRow) getMainView().findViewById(R.id.emailRow);
        usernameRow = (TableRow) getMainView().findViewById(R.id.usernameRow);
        accountTypeRow = (TableRow) getMainView().findViewById(R.id.accountTypeRow);
        accountType = (TextView) getMainView().findViewById(R.id.accountType);
        tvStatus = (TextView) getMainView().findViewById(R.id.tvStatus);
        addRefCode = (TextView) getMainView().findViewById(R.id.addRefCode);
        // Entering a referral code needs a token. Without one, the status row's authorization flow
        // runs instead.
        addRefCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OAuthUtil.getAccessTokenModel() == null) {
                    tvStatus.performClick();
                } else {
                    addRefCodeDialog();
                }

            }
        });

        // deviceUser is found only when the cached user has exactly one login and that login is
        // the device type. For example, the logins [device "abc"] give "abc", while [device,
        // facebook] give null.
        String deviceUser = null;
        List<Login> logins = GlobalCache.getCurrentUser() != null ? GlobalCache.getCurrentUser().getLogins() : null;

        if (logins != null && logins.size() == 1) {
            for (Login login : logins) {
                if (login.getType().equals(UserAccountType.ACCOUNT_DEVICE.getDescription())) {
                    deviceUser = login.getValue();
                    break;
                }
            }
        }
        // A found device user hides the status row. Otherwise the row is shown, with a label and a
        // click handler for authorization.
        if (deviceUser != null && deviceUser.length() > 0) {
            ((RelativeLayout) getMainView().findViewById(R.id.linStatus)).setVisibility(View.GONE);
        } else {
            ((RelativeLayout) getMainView().findViewById(R.id.linStatus)).setVisibility(View.VISIBLE);
            // The label reflects the token at the time layout() runs. populate does not refresh
            // it, so only the token callbacks below change it later.
            if (OAuthUtil.getAccessTokenModel() != null) {
                tvStatus.setText(getString(R.string.authorised));
            } else {
                tvStatus.setText(getString(R.string.unauthorised));
            }
            // A final copy is needed so the anonymous click listener can capture the value.
            final String userId = deviceUser;
            tvStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click does nothing when a token is already present. Otherwise a non-null
                    // userId requests a token, and a null userId opens login.
                    if (OAuthUtil.getAccessTokenModel() == null) {
                        if (userId != null) {
                            // Requests a password-grant token from the configured grant URL, using
                            // userId and the device password stored in preferences.
                            ServicesAPI.getInstance().getOAuthToken(activity, PreferenceUtils
                                                .getGrantURL(activity), "password", userId,
                                                PreferenceUtils.getDevicePwd(activity), null, true, new Callback<AccessTokenModel>() {
                                        @Override
                                        public void onResponse(Call<AccessTokenModel> call, Response<AccessTokenModel> response) {
                                            try {
                                                // The label changes to authorised only when the
                                                // response has no error body and has a non-null
                                                // token model.
                                                if (response.errorBody() == null) {
                                                    AccessTokenModel accessTokenModel = response.body();
                                                    if (accessTokenModel != null) {
                                                        // isAdded guards the view update, because the
                                                        // callback can arrive after the fragment has been
                                                        // detached.
                                                        if (isAdded()) {
                                                            tvStatus.setText(activity
                                                                    .getApplicationContext().getString(R.string.authorised));
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // Errors inside the callback are logged to
                                                // Crashlytics and swallowed. The label then keeps
                                                // its old text.
                                                Crashlytics.logException(e);
                                                e.printStackTrace();

                                            }

                                        }

                                        @Override
                                        public void onFailure(Call<AccessTokenModel> call, Throwable t) {
                                            // Any transport failure resets the label to
                                            // unauthorised, but only while the fragment is still
                                            // attached.
                                            if (isAdded()) {
                                                tvStatus.setText(activity.getApplicationContext().getString(R.string.unauthorised));
                                            }
                                        }
                                    });
                        } else {
                            activity.initialiseAuthentication(null, AuthenticationFragmentHost.LOGIN_INDEX);
                        }
                    }
                }
            });
        }
        // Theming runs last, because applyTheme reads fields that are assigned only in the lines
        // above.
        applyTheme();

    }

    /**
     * Builds a new dialog on every call and replaces refDialog. The dialog can be cancelled, and
     * it stays open until a server answer or a cancel closes it.
     */
    private void addRefCodeDialog() {

        refDialog = new Dialog(activity, R.style.FullScreenDialogTheme);
        refDialog.setContentView(R.layout.dialog_ref_code);
        refDialog.setCancelable(true);
        // The transparent window background lets the layout's own background show. ADJUST_RESIZE
        // keeps the code field above the keyboard.
        refDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        refDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Button saveRefCode = (Button) refDialog.findViewById(R.id.saveRefCode);
        final EditText etRefCode = (EditText) refDialog.findViewById(R.id.etRefCode);
        // SRC_ATOP paints the brand colour over the button's own drawable while keeping its shape.
        saveRefCode.getBackground().setColorFilter(
                TunedTheme.getInstance(activity).getColourBrandPrimary(),
                PorterDuff.Mode.SRC_ATOP);
        saveRefCode.setTextColor(TunedTheme.getInstance(activity).getColourTopMenuText());

        saveRefCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed code must be 4 to 100 characters long, inclusive. For example, "
                // ab12  " becomes "ab12" (length 4) and is sent, while "abc" only shows the
                // invalid-code toast and leaves the dialog open.
                String refCode = etRefCode.getText().toString().trim();
                if (refCode != null && refCode.length() >= 4 && refCode.length() <= 100) {
                    saveReferralCode(refCode);
                } else {
                    Toast.makeText(activity, getString(R.string.invalid_referral_code), Toast.LENGTH_LONG).show();
                }
            }
        });
        refDialog.show();
    }

    private void saveReferralCode(final String refCode) {
        ServicesAPI servicesAPI = ServicesAPI.getInstance();
        // On a response, Retrofit gives a null body for error responses. populateCodeResult treats
        // that as a failure and asks the user to retry.
        servicesAPI.postReferralCode(activity, refCode, new Callback<ReferralCodeModel>() {
            @Override
            public void onResponse(Call<ReferralCodeModel> call, Response<ReferralCodeModel> response) {
                populateCodeResult(response.body(), refCode);
            }

            @Override
            public void onFailure(Call<ReferralCodeModel> call, Throwable t) {
                try {
                    // A failure message containing "invalid_grant" hands the throwable to the
                    // activity for re-authorization. Any other failure shows a retry toast if the
                    // fragment is still attached.
                    if (t != null && t.getLocalizedMessage() != null && t.getLocalizedMessage().contains("invalid_grant")) {
                        activity.authorizeLogin(t);
                    } else {
                        if (isAdded()) {
                            Toast.makeText(activity.getApplicationContext(), activity
                                    .getApplicationContext().getString(R.string.retry_referral_code),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Handles a referral result. If a branding id is present, it is stored and the server message
     * shown. If only a message is present, just the message is shown. A null result shows a retry
     * toast. The keyboard is hidden only after a non-null result. The dialog is closed in every
     * case.
     */
    public void populateCodeResult(ReferralCodeModel result, String refCode) {
        try {
            if (result != null) {
                if (result.getValue() != null && result.getValue().getBrandingId()
                        != null) {
                    // The branding id is saved to preferences only when the server returns one.
                    PreferenceUtils.setReferralBrandingID(activity, result.getValue().getBrandingId());
                    Toast.makeText(activity, result.getValue().getMessage(), Toast.LENGTH_LONG).show();
                } else if (result.getValue() != null && result.getValue().getMessage() != null) {
                    Toast.makeText(activity, result.getValue().getMessage(), Toast.LENGTH_LONG).show();
                }
                // Hides the keyboard from whichever view currently has focus in the activity,
                // which may still be the dialog's code field.
                View view = activity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            } else {
                if (isAdded()) {
                    Toast.makeText(activity, activity.getApplicationContext()
                            .getString(R.string.retry_referral_code), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // This runs outside the try block, so the dialog closes even when the code above throws.
        if (refDialog != null && refDialog.isShowing()) {
            refDialog.dismiss();
        }
    }

    private void logout() {
        getController().changeUser();
    }

    /**
     * The same as saveChanges(isClose, false), so no language change is flagged and the app is not
     * reloaded.
     */
    public void saveChanges(boolean isClose) {
        saveChanges(isClose, false);
    }

    /**
     * Sends the profile to the server only when a field differs from the cached user or when
     * isLanguageChange is true. Closing waits for the server's answer in that case. With no
     * changes, it closes at once when isClose is set. An invalid email cancels the save but still
     * closes when asked.
     */
    public void saveChanges(boolean isClose, boolean isLanguageChange) {
        try {

            // With no cached user and a close request, the fragment closes without reading any
            // field. The comparisons below use the cached user, so they need it to be non-null.
            if (GlobalCache.getCurrentUser() == null && isClose) {
                activity.closeFragment();
            } else {
                String emailAddress = email.getText().toString();
                String gender = null;
                // Positions 0 and 1 of the gender spinner yield no gender. Only position 2 or
                // higher is read. The localized text is then mapped to the server value: text
                // matching R.string.male becomes "MALE", while text that matches none of the three
                // labels is sent as displayed.
                if (this.gender.getSelectedItemPosition() > 1) {
                    gender = this.gender.getSelectedItem().toString();
                }
                if (gender != null) {
                    if (gender.equalsIgnoreCase(getString(R.string.male))) {
                        gender = "MALE";
                    } else if (gender.equalsIgnoreCase(getString(R.string.female))) {
                        gender = "FEMALE";
                    } else if (gender.equalsIgnoreCase(getString(R.string.not_specified))) {
                        gender = "NOT SPECIFIED";
                    }
                }
                // A selected age becomes a birth year, which is the current year minus the age.
                // For example, in year Y, age "30" gives Y-30. Position 0 is the hint and gives
                // -1, meaning no age.
                int year = Calendar.getInstance().get(Calendar.YEAR);
                if (age.getSelectedItemPosition() > 0) {
                    int selectedAge = Integer.parseInt(age.getSelectedItem().toString());
                    // calculate user birthyear based on age.
                    year = year -  selectedAge ;
                } else {
                    year = -1;
                }
                String firstName = givenName.getText().toString();
                String lastName = surname.getText().toString();
                // True only when nothing has changed. An empty email, first name or last name, a
                // null gender and a year of -1 all count as unchanged. For example, clearing only
                // the last name sends nothing and leaves the cached name in place.
                if (!(!Utils.isNull(emailAddress) && !emailAddress.equals(GlobalCache.getCurrentUser().getPrimaryEmail()))
                        && !(gender != null && !gender.equalsIgnoreCase(GlobalCache.getCurrentUser().getGender()))
                        &&
                        !(year != -1 && year != GlobalCache.getCurrentUser().getBirthYear()) &&
                        !(!Utils.isNull(firstName) && !firstName.equals(GlobalCache.getCurrentUser().getFirstName()))
                        && !(!Utils.isNull(lastName) && !lastName.equals(GlobalCache.getCurrentUser().getLastName()))
                        && !isLanguageChange) {
                    if (isClose) {
                        activity.closeFragment();
                    }

                } else {

                    // The email is checked only when the email row is visible, which means the
                    // account details are shown. showAccountOffer hides the row, so the check is
                    // skipped.
                    if (emailRow.getVisibility() == View.VISIBLE && !validateEmailAddress(emailAddress)) {
                        showValidationError();
                        if (isClose) {
                            activity.closeFragment();
                        }
                        // email not validated, should not save
                    } else {

                        // The edits are copied onto the cached user by userDetails once the server
                        // accepts them.
                        final UserProfileModel user = new UserProfileModel();

                        // This model holds exactly the values that userDetails writes into the
                        // cache after the server accepts the request.
                        user.setPrimaryEmail(emailAddress);
                        user.setGender(gender);
                        user.setBirthYear(year);
                        user.setFirstName(firstName);
                        user.setLastName(lastName);

                        final UserDetailsRequestModel request = new UserDetailsRequestModel();

                        request.setFirstName(firstName);
                        request.setLastName(lastName);
                        request.setEmail(emailAddress);
                        // A year of zero or less, including the -1 for no age, is sent as a null
                        // birth year. The cache still receives -1, which populate reads as no age.
                        if (year <= 0) {
                            request.setBirthYear(null);
                        } else {
                            request.setBirthYear(year);
                        }
                        request.setGender(gender);
                        // Every save sends the profile as public and opted in, together with the
                        // app language read from preferences at send time.
                        request.setIsPublic(true);
                        request.setOptedIn(true);
                        request.setLanguage(PreferenceUtils.getAppLanguage(activity));
                        ServicesAPI servicesAPI = ServicesAPI.getInstance();
                        servicesAPI.patchUpdateMyUserDetails(activity, request,
                                new Callback<ValueBooleanModel>() {
                                    @Override
                                    public void onResponse(Call<ValueBooleanModel> call, Response<ValueBooleanModel> response) {
                                        // Success is judged only by a non-null body. An error
                                        // response leaves the cache as it was and does not close
                                        // the fragment.
                                        if (response != null && response.body() != null) {
                                            // isClose and isLanguageChange are captured as
                                            // effectively final parameters. The cache is updated
                                            // before any reload, so the restarted app sees the new
                                            // values.
                                            userDetails(user, isClose);
                                            // if this is a change in language, reload the app entirely
                                            if (isLanguageChange) {
                                                reloadApp();
                                            }
                                        }

                                    }

                                    @Override
                                    public void onFailure(Call<ValueBooleanModel> call, Throwable t) {
                                        // Only a failure whose message contains "invalid_grant"
                                        // starts re-authorization. Other failures are ignored.
                                        if (t != null && t.getLocalizedMessage() != null && t.getLocalizedMessage().contains("invalid_grant")) {
                                            activity.authorizeLogin(t);
                                        }
                                    }
                                });


                    }
                }


            }

        } catch (Exception e) {
            // Any exception in building or sending the request is logged and swallowed. The
            // fragment then stays open without a message.
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Finishes the app through the activity, then starts the splash activity again with CLEAR_TOP
     * and SINGLE_TOP.
     */
    private void reloadApp() {
        try {
            activity.finishApp();
            Intent i = new Intent(activity, NadaSplashActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The station id is added as a string only when a current station exists. PLAY_STATION
            // is set to true only when the controller reports that it is playing.
            if (PlayerCache.getCurrentStation(activity) != null) {
                i.putExtra("FEATURE_STATION", String.valueOf(PlayerCache.getCurrentStation(activity).getStationId()));
                if (getController().isPlaying()) {
                    i.putExtra("PLAY_STATION", true);
                }
            }

            startActivity(i);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }

    /**
     * Copies the five saved fields into the cached user, which must exist, and closes the fragment
     * when asked. The call in saveChanges passes a non-null model. A null model instead reloads
     * the fields from the cache, discarding the edits, and shows an error toast.
     */
    public void userDetails(UserProfileModel user, boolean isClose) {
        if (user != null) {
            GlobalCache.getCurrentUser().setPrimaryEmail(user.getPrimaryEmail());
            GlobalCache.getCurrentUser().setGender(user.getGender());
            GlobalCache.getCurrentUser().setBirthYear(user.getBirthYear());
            GlobalCache.getCurrentUser().setFirstName(user.getFirstName());
            GlobalCache.getCurrentUser().setLastName(user.getLastName());

            if (isClose) {
                activity.closeFragment();
            }
        } else {
            populate();
            Toast.makeText(activity, getString(R.string.toast_user_details_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The null-or-empty check runs first, so Utils.testEmailAddress only sees a non-empty address.
     */
    private boolean validateEmailAddress(String emailAddress) {
        return !Utils.isNull(emailAddress) && Utils.testEmailAddress(emailAddress);
    }

    /**
     * Colours every control from the TunedTheme instance. SRC_ATOP tints the text fields, spinners
     * and buttons while keeping their drawable shapes. MULTIPLY blends the separator colour into
     * the two table backgrounds rather than replacing them.
     */
    @Override
    @SuppressLint("NewApi")
    protected void applyTheme() {

        getMainView().setBackgroundColor(TunedTheme.getInstance(activity).getColourMainBackground());

        accountType.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        email.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        changePassword.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        givenName.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        surname.setTextColor(TunedTheme.getInstance(activity).getColourMainText());

        email.getBackground().setColorFilter(
                TunedTheme.getInstance(activity).getColourTextFieldBackground(),
                PorterDuff.Mode.SRC_ATOP);

        givenName.getBackground().setColorFilter(
                TunedTheme.getInstance(activity).getColourTextFieldBackground(),
                PorterDuff.Mode.SRC_ATOP);

        surname.getBackground().setColorFilter(
                TunedTheme.getInstance(activity).getColourTextFieldBackground(),
                PorterDuff.Mode.SRC_ATOP);

        gender.getBackground().setColorFilter(
                TunedTheme.getInstance(activity).getColourTextFieldBackground(),
                PorterDuff.Mode.SRC_ATOP);

        age.getBackground().setColorFilter(
                TunedTheme.getInstance(activity).getColourTextFieldBackground(),
                PorterDuff.Mode.SRC_ATOP);

        language.getBackground().setColorFilter(
                TunedTheme.getInstance(activity).getColourTextFieldBackground(),
                PorterDuff.Mode.SRC_ATOP);

        createAccount.getBackground().setColorFilter(
                TunedTheme.getInstance(activity).getColourBrandPrimary(),
                PorterDuff.Mode.SRC_ATOP);
        createAccount.setTextColor(TunedTheme.getInstance(activity).getColourTopMenuText());

        login.setTextColor(TunedTheme.getInstance(activity).getColourBrandPrimary());
        username.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        tvStatus.setTextColor(TunedTheme.getInstance(activity).getColourMainText());

        ((TextView) getMainView().findViewById(R.id.freeAccount))
                .setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        ((TextView) getMainView().findViewById(R.id.freeAccountDescription))
                .setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        ((TextView) getMainView().findViewById(R.id.accountTypeLabel))
                .setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        ((TextView) getMainView().findViewById(R.id.emailLabel))
                .setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        ((TextView) getMainView().findViewById(R.id.usernameLabel))
                .setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        ((TextView) getMainView().findViewById(R.id.firstNameLabel))
                .setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        ((TextView) getMainView().findViewById(R.id.lastNameLabel))
                .setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        ((TextView) getMainView().findViewById(R.id.genderLabel))
                .setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        ((TextView) getMainView().findViewById(R.id.ageLabel))
                .setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        ((TextView) getMainView().findViewById(R.id.languageLabel))
                .setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        ((TextView) getMainView().findViewById(R.id.createLoginTitle))
                .setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        ((TextView) getMainView().findViewById(R.id.tvStatusLabel))
                .setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        ((TextView) getMainView().findViewById(R.id.changePasswordAction))
                .setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        createLoginAccount.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        createLoginAccount.getBackground().setColorFilter(
                TunedTheme.getInstance(activity).getColourMainText(),
                PorterDuff.Mode.SRC_ATOP);

        ((TableLayout) getMainView().findViewById(R.id.tableDetails)).getBackground().setColorFilter(
                TunedTheme.getInstance(activity).getColourSeparator(),
                PorterDuff.Mode.MULTIPLY);

        ((LinearLayout) getMainView().findViewById(R.id.tableLogin)).getBackground().setColorFilter(
                TunedTheme.getInstance(activity).getColourSeparator(),
                PorterDuff.Mode.MULTIPLY);


        ((TextView) getMainView().findViewById(R.id.switchAccounts))
                .setTextColor(TunedTheme.getInstance(activity).getColourHeadingBar());
        // Loads the icon font from assets on every call. changePasswordAction and addRefCode draw
        // their glyphs with it.
        Typeface customFont = Typeface.createFromAsset(activity.getAssets(), "tunedicons.ttf");
        ((TextView) getMainView().findViewById(R.id.changePasswordAction)).setTypeface(customFont);
        addRefCode.setTypeface(customFont);
        // The three section headings are gathered so that one loop can give them the main text
        // colour.
        List<TextView> sections = new ArrayList<>();
        sections.add(((TextView) getMainView().findViewById(R.id.sectionDetails)));
        sections.add(((TextView) getMainView().findViewById(R.id.sectionLogin)));
        sections.add(((TextView) getMainView().findViewById(R.id.sectionRefCode)));

        for (TextView section : sections) {
            section.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        }


    }

    @Override
    public RadioUIContext getRadioUiContext() {
        // Marks this fragment as part of the settings context.
        return RadioUIContext.SETTINGS;
    }


    /**
     * Shows the create-login table and hides the login table, the logout button and the email row.
     * Hiding the email row also makes saveChanges skip email validation.
     */
    private void showAccountOffer() {
        (getMainView().findViewById(R.id.tableCreateLogin)).setVisibility(View.VISIBLE);
        (getMainView().findViewById(R.id.tableLogin)).setVisibility(View.GONE);
        (getMainView().findViewById(R.id.logout)).setVisibility(View.GONE);
        emailRow.setVisibility(View.GONE);
    }

    private void showAccountDetails() {
        (getMainView().findViewById(R.id.accountDetails)).setVisibility(View.VISIBLE);
        (getMainView().findViewById(R.id.accountOffer)).setVisibility(View.GONE);
        // Showing the email row makes saveChanges validate the email again before saving.
        emailRow.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the screen from GlobalCache. It picks the offer or details view, resets the three
     * spinner adapters and sets which fields can be edited. It then fills the text fields and
     * posts the spinner selections. With no cached user, only the offer is shown and the fields
     * are left as they are.
     */
    private void populate() {
        if (GlobalCache.getCurrentUser() == null) {

            showAccountOffer();
        } else {
            // type starts as the device type, and the loop leaves it set to the last login's type.
            // For example, the logins [device, facebook] end with facebook.
            String type = UserAccountType.ACCOUNT_DEVICE.getDescription();

            List<Login> userlogins;
            UserProfileModel currentUser = GlobalCache.getCurrentUser();

            if (currentUser != null) {
                userlogins = currentUser.getLogins(currentUser);
                if (userlogins != null) {
                    for (Login login : userlogins) {
                        type = login.getType();
                    }
                }
            }
            // The offer is shown only when that last type is device and the user has exactly one
            // login. currentUser is non-null in this branch.
            if (type.equals(UserAccountType.ACCOUNT_DEVICE.getDescription())
                    && currentUser.getLogins(currentUser).size() == 1) {
                showAccountOffer();
            } else {
                showAccountDetails();
            }

            // The adapters are replaced on every populate, so the selections have to be set again
            // afterwards. The posted runnables below do that.
            populateGenders();
            populateAge();
            populateLanguages();

            // For these types, the username row and password control are hidden and the account
            // type is shown instead. The label comes from the isFacebookUser and isTwitterUser
            // flags, where 1 means set. The name, gender and age controls can be edited only when
            // the type is the Twitter description.
            if (type.equals(UserAccountType.ACCOUNT_USERNAME)
                    || type.equals(UserAccountType.ACCOUNT_TWITTER.getDescription())
                    || type.equals(UserAccountType.ACCOUNT_FACEBOOK.getDescription())) {
                usernameRow.setVisibility(View.GONE);
                password.setVisibility(View.GONE);
                accountTypeRow.setVisibility(View.VISIBLE);
                if (currentUser.isFacebookUser() == 1) {
                    accountType.setText(UserAccountType.ACCOUNT_FACEBOOK.getDescription());
                } else if (currentUser.isTwitterUser() == 1) {
                    accountType.setText(UserAccountType.ACCOUNT_TWITTER.getDescription());
                } else {
                    accountType.setText(UserAccountType.ACCOUNT_USERNAME.getDescription());
                }
                givenName.setEnabled(type.equals(UserAccountType.ACCOUNT_TWITTER.getDescription()));
                surname.setEnabled(type.equals(UserAccountType.ACCOUNT_TWITTER.getDescription()));
                gender.setEnabled(type.equals(UserAccountType.ACCOUNT_TWITTER.getDescription()));
                age.setEnabled(type.equals(UserAccountType.ACCOUNT_TWITTER.getDescription()));
            } else {
                // All other login types show the username and password controls and keep every
                // profile field editable.
                usernameRow.setVisibility(View.VISIBLE);
                password.setVisibility(View.VISIBLE);
                accountTypeRow.setVisibility(View.GONE);

                givenName.setEnabled(true);
                surname.setEnabled(true);
                gender.setEnabled(true);
                age.setEnabled(true);

            }

            // The selection is posted so that it runs after the new adapter is in place. Because
            // it is set from code, no touch occurs, and the auth listener's userSelect stays
            // false.
            gender.post(new Runnable() {
                @Override
                public void run() {

                    String gender = GlobalCache.getCurrentUser().getGender();
                    if (gender != null) {

                        // Cached server values are turned back into localized labels: "MALE" and
                        // "FEMALE" are mapped. Any other value, such as "NOT SPECIFIED", is
                        // compared as it stands against the items.
                        if (gender.equalsIgnoreCase("MALE")) {
                            gender = getString(R.string.male);
                        } else if (gender.equalsIgnoreCase("FEMALE")) {
                            gender = getString(R.string.female);
                        }

                        // Position 2 or 3 is chosen when its text matches. Any other non-null
                        // gender falls back to position 1, and a null gender selects position 0.
                        // saveChanges reads positions 0 and 1 as no gender.
                        if (AccountFragment.this.gender.getItemAtPosition(2).toString().equalsIgnoreCase(gender)) {
                            AccountFragment.this.gender.setSelection(2, false);
                        } else if (AccountFragment.this.gender.getItemAtPosition(3).toString().equalsIgnoreCase(gender)) {
                            AccountFragment.this.gender.setSelection(3, false);
                        } else {
                            AccountFragment.this.gender.setSelection(1, false);
                        }
                    } else {
                        AccountFragment.this.gender.setSelection(0, false);
                    }

                }
            });

            givenName.setText(GlobalCache.getCurrentUser().getFirstName());
            surname.setText(GlobalCache.getCurrentUser().getLastName());

            // The username is taken from a username-type login. When there are several, the last
            // one wins.
            List<Login> logins = GlobalCache.getCurrentUser().getLogins(GlobalCache.getCurrentUser());
            if (logins != null) {
                for (Login login : logins) {
                    if (login.getType().equals(UserAccountType.ACCOUNT_USERNAME.getDescription())) {
                        username.setText(login.getValue());
                    }
                }
            }

            email.setText(GlobalCache.getCurrentUser().getPrimaryEmail());

            // Converts the cached birth year back to a spinner position. The age is the current
            // year minus the birth year, and ages 10 to 110 map to position age-9. For example,
            // age 30 gives position 21, whose text is "30". Other ages, and -1, select the hint at
            // position 0.
            age.post(new Runnable() {
                @Override
                public void run() {

                    int birthyear = GlobalCache.getCurrentUser().getBirthYear();

                    if (birthyear != -1) {

                        int year = Calendar.getInstance().get(Calendar.YEAR);

                        int userAge = year - birthyear;

                        if (userAge >= 10 && userAge <= 110) {
                            AccountFragment.this.age.setSelection(userAge - 9, false);
                        } else {
                            AccountFragment.this.age.setSelection(0, false);
                        }


                    } else {
                        AccountFragment.this.age.setSelection(0, false);
                    }

                }
            });
        }
    }

    /**
     * The gender items come only from the genders resource array. The position rules used in
     * populate and saveChanges depend on its order.
     */
    private void populateGenders() {

        String[] genderStrings = getResources().getStringArray(R.array.genders);

        List<String> genders = Arrays.asList(genderStrings);

        gender.setAdapter(new com.galraro.android.nada.adapters.SpinnerAdapter(getMainView().getContext(), genders));

    }

    /**
     * Builds 112 items: the hint at position 0, then "10" through "120". Position k holds the age
     * k+9, which matches the mapping used in populate.
     */
    private void populateAge() {

        List<String> ageList = new ArrayList<>();
        ageList.add(getString(R.string.hint_age));

        for (int i = 10; i <= 120; i++) {
            ageList.add(String.valueOf(i));
        }

        age.setAdapter(new com.galraro.android.nada.adapters.SpinnerAdapter(activity, ageList));

    }

    private void populateLanguages() {
        String[] languageStrings = getResources().getStringArray(R.array.languages);

        List<String> languages = Arrays.asList(languageStrings);

        language.setAdapter(new com.galraro.android.nada.adapters.SpinnerAdapter(getMainView().getContext(), languages));

        // After the adapter is reset, the selection is posted. "en" selects position 1 and "id"
        // selects position 2. Any other code leaves the adapter's first item selected.
        language.post(new Runnable() {
            @Override
            public void run() {
                String languageCode = PreferenceUtils.getAppLanguage(activity);

                if (languageCode != null) {
                    if (languageCode.equals("en")) {
                        language.setSelection(1, false);
                    } else if (languageCode.equals("id")) {
                        language.setSelection(2, false);
                    }
                }
            }
        });
        // The listener is attached after the selection is posted. The coded selection does not set
        // userSelect, so it neither changes the language nor saves.
        SpinnerInteractionListener listener = new SpinnerInteractionListener();
        language.setOnTouchListener(listener);
        language.setOnItemSelectedListener(listener);
    }

    /**
     * Separates user choices from selections made in code. A touch sets userSelect, and returning
     * false lets the spinner still handle the touch. Only a selection that follows a touch can
     * trigger the authorization prompt, and the flag is then cleared.
     */
    private class SpinnerInteractionListenerAuth implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
        boolean userSelect = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            userSelect = true;
            return false;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            if (userSelect) {

                // Without a token, a user's choice starts the tvStatus authorization flow. The
                // chosen item stays selected.
                if (OAuthUtil.getAccessTokenModel() == null) {
                    tvStatus.performClick();
                }
                userSelect = false;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }

    /**
     * Acts only on selections that follow a touch. Position 1 sets the app language to "en" and
     * position 2 sets it to "id". Any position other than 0 then saves with the language flag set,
     * and the app reloads once the server accepts the save. Position 0 is the hint and only clears
     * the flag.
     */
    private class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
        boolean userSelect = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            userSelect = true;
            return false;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            if (userSelect) {
                if (pos == 1) {
                    Utils.setAppLanguage(activity.getApplicationContext(), "en");
                } else if (pos == 2) {
                    Utils.setAppLanguage(activity.getApplicationContext(), "id");
                }

                if (pos != 0) {
                    // The static MediaFragmentController flag is set before the save that may
                    // reload the app.
                    MediaFragmentController.isNewStation = true;
                    saveChanges(false, true);
                }

                userSelect = false;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }

    }


}
