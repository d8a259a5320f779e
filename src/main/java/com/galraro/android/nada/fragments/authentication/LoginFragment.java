/*
 * Runs the login screen, which offers username and password sign-in, Facebook and Twitter sign-in,
 * and a forgotten-password request. Every sign-in path follows the same chain of calls: get an
 * access token, read the numeric user id from the token's middle segment, post a device
 * authorisation, fetch the user profile, store it in GlobalCache and the database, then call
 * startHome. layout() must run first, because it binds the view fields and loads the animations
 * that all later listeners and applyTheme use. The progress dialog is shown when a request starts
 * and is hidden either by a failure branch or by startHome. twitterUser is the one field that
 * carries data between asynchronous steps.
 */
package com.galraro.android.nada.fragments.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.galraro.android.api.ServicesAPI;
import com.galraro.android.data.TunedTheme;
import com.galraro.android.data.UserAccountType;
import com.galraro.android.data.facebook.FacebookProfile;
import com.galraro.android.model.AccessTokenModel;
import com.galraro.android.model.DbModel;
import com.galraro.android.model.Login;
import com.galraro.android.model.UserProfileModel;
import com.galraro.android.model.ValueBooleanModel;
import com.galraro.android.nada.Nada;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.activity.FacebookLoginFragment;
import com.galraro.android.nada.fragments.AuthenticationFragmentHost;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.OAuthUtil;
import com.galraro.android.util.PreferenceUtils;
import com.galraro.android.util.SystemInformation;
import com.galraro.android.util.Utils;
import com.galraro.android.widget.ConfirmationDialog;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * This Class LoginFragment takes user name and password from the user.
 */

public class LoginFragment extends FacebookLoginFragment {

    /**
     * The email form container; getRadioUiContext and the touch listener on username both use its
     * visibility to tell which of the two screen states is showing.
     */
    private LinearLayout emailLogin;
    /**
     * The social buttons and the "or" divider are shown while the email form is hidden, and hidden
     * while it is shown.
     */
    private LinearLayout socialLayout;
    private LinearLayout layoutOR;
    private LinearLayout linAccount;
    private TextView or;
    private Button submitLogin;
    private EditText username;
    private EditText password;
    /**
     * Switches the password field between masked and plain text.
     */
    private CheckBox showPassword;
    /**
     * The reset button takes the place of the password field and the login button after
     * forgotPassword is tapped; swapQuickLogin puts them back.
     */
    private Button submitPassword;
    private TextView forgotPassword;
    private TextView termsText;
    private TextView termsLink;

    /**
     * Loaded by initAnimation before layoutEmail attaches the listeners that play them.
     */
    private Animation animShow;
    private Animation animHide;

    /**
     * Set from the cached user's first username-type login, only when no access token is stored,
     * and used to prefill the username field.
     */
    private String loginName = null;

    private ScrollView loginScroller;

    private TwitterLoginButton twitterLogin;
    /**
     * Holds only the user id between twitterLogin and loadTwitterProfile, and is then replaced by
     * the full profile that the server returns.
     */
    private UserProfileModel twitterUser;
    private TextView welcome;
    /**
     * Made visible only when the cached user has exactly one login and that login is the device
     * type; tapping it opens the register screen.
     */
    private TextView tvNoLogin;

    @Override
    protected int getContentResourceId() {
        return R.layout.fragment_login;
    }

    @Override
    protected void notifyDataSetChanged() {

    }

    /**
     * Runs in a fixed order: initAnimation comes before layoutEmail because its listeners use the
     * animations, and applyTheme comes last because it colours views that layoutEmail and the
     * terms setup have just bound.
     */
    @Override
    protected void layout() {
        super.layout();

        initAnimation();

        loginScroller = (ScrollView) getMainView().findViewById(R.id.loginScroller);

        // The Twitter SDK button whose callback starts the Twitter sign-in chain; its text size is
        // set in code.
        twitterLogin = (TwitterLoginButton) getMainView().findViewById(R.id.twitter_login_button);
        twitterLogin.setTextSize(14);
        twitterLogin.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                twitterLogin(result);
            }

            @Override
            public void failure(TwitterException exception) {
                // A Twitter-side failure only shows the exception message; no request to this
                // app's server is made.
                Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        // A separately styled button that forwards its taps through performClick, so the SDK's
        // login flow and the callback above still run.
        Button twitterButton = (Button) getMainView().findViewById(R.id.twitter_login_button1);
        twitterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                twitterLogin.performClick();
            }
        });

        //keep the keyboard hidden initially
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // layoutEmail ends by setting the soft input mode to visible, which replaces the hidden
        // mode set just above.
        layoutEmail();

        // One listener is shared by the terms row, its text and its link, so a tap on any of the
        // three opens the terms.
        View.OnClickListener termsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getTerms();
            }
        };

        LinearLayout linTerms = (LinearLayout) getMainView().findViewById(R.id.terms);
        linTerms.setOnClickListener(termsListener);

        termsText = (TextView) getMainView().findViewById(R.id.termsText);
        termsText.setOnClickListener(termsListener);

        String terms = getString(R.string.hyperlink_terms_and_conditions);
        final SpannableString ss = new SpannableString(terms);

        termsLink = (TextView) getMainView().findViewById(R.id.termsLink);
        termsLink.setText(ss);
        termsLink.setOnClickListener(termsListener);

        applyTheme();
    }

    private void initAnimation() {

        //INITIALISE ALL ANIMATION
        animShow = AnimationUtils.loadAnimation(activity, R.anim.view_show);
        animHide = AnimationUtils.loadAnimation(activity, R.anim.view_hide);
    }

    private void layoutEmail() {

        //defaults
        layoutOR = (LinearLayout) getMainView().findViewById(R.id.layout_or);
        or = (TextView) getMainView().findViewById(R.id.or);
        tvNoLogin = (TextView) getMainView().findViewById(R.id.tvNoLogin);
        // Reads the cached user's logins to decide whether the register shortcut should show.
        UserProfileModel currentUser = GlobalCache.getCurrentUser();
        List<Login> loginNew = currentUser.getLogins();

        // For example, logins [device] make tvNoLogin visible, while [device, username] has size 2
        // and leaves it as the layout defines it.
        if (loginNew != null && loginNew.size() == 1) {
            for (Login l : loginNew) {
                if (l.getType().equals(UserAccountType.ACCOUNT_DEVICE.getDescription())) {
                    tvNoLogin.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        tvNoLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // REGISTER_INDEX is passed to the activity's fragment switcher.
                activity.switchAuthenticationFragments(AuthenticationFragmentHost.REGISTER_INDEX);
            }
        });

        // Focusing either field scrolls it toward the top of the scroller, so it stays in view
        // above the keyboard area.
        username = (EditText) getMainView().findViewById(R.id.username);
        username.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    scrollToTop(v);
            }
        });

        socialLayout = (LinearLayout) getMainView().findViewById(R.id.social_layout);
        emailLogin = (LinearLayout) getMainView().findViewById(R.id.emailLogin);
        linAccount = (LinearLayout) getMainView().findViewById(R.id.linAccount);
        // The first touch while the form is hidden reveals the form and hides the social controls;
        // the activity context is then refreshed from getRadioUiContext, which now returns
        // PASSWORD_LOGIN.
        username.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (emailLogin.getVisibility() == View.GONE) {
                    linAccount.startAnimation(animShow);
                    emailLogin.setVisibility(View.VISIBLE);
                    socialLayout.setVisibility(View.GONE);
                    layoutOR.setVisibility(View.GONE);
                    tvNoLogin.setVisibility(View.GONE);
                }

                activity.setCurrentContext(getRadioUiContext());
                // Returning false lets the EditText still handle the touch itself, so it still
                // takes focus and places the cursor.
                return false;
            }
        });

        //chosen username
        AccessTokenModel accessTokenModel = OAuthUtil.getAccessTokenModel();

        password = (EditText) getMainView().findViewById(R.id.password);
        password.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    scrollToTop(v);
            }
        });

        // Prefills only when no access token is stored; the first login whose type is the username
        // description supplies the name, for example [device, username "bob"] gives "bob".
        if (accessTokenModel == null && loginNew != null) {
            for (Login l : loginNew) {
                if (l.getType().equals(UserAccountType.ACCOUNT_USERNAME.getDescription())) {
                    loginName = l.getValue();
                    break;
                }
            }
        }

        if (!Utils.isNull(loginName))
            username.setText(loginName);

        showPassword = (CheckBox) getMainView().findViewById(R.id.showPassword);
        showPassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The cursor position is saved before the transformation method is swapped and
                // restored afterwards, so the caret stays where the user left it.
                int position = password.getSelectionStart();

                // Unchecked uses the password masking method; checked uses
                // HideReturnsTransformationMethod, which shows the characters as plain text.
                if (!isChecked)
                    password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                else
                    password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                password.setSelection(position);
            }
        });

        // Sends the typed username to the forgotten-password request.
        submitPassword = (Button) getMainView().findViewById(R.id.submitPassword);
        submitPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });

        forgotPassword = (TextView) getMainView().findViewById(R.id.forgotPassword);
        // Switches to reset mode: hides the password field, the login button and this link, and
        // animates in the reset button.
        forgotPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                password.setVisibility(View.GONE);
                submitLogin.setVisibility(View.GONE);

                submitPassword.setVisibility(View.VISIBLE);
                submitPassword.startAnimation(animShow);
                forgotPassword.setVisibility(View.GONE);
            }
        });

        submitLogin = (Button) getMainView().findViewById(R.id.submitLogin);
        // The keyboard is dismissed before the request so the progress dialog and toasts are not
        // covered.
        submitLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //Remove the keyboard
                InputMethodManager imm = (InputMethodManager) getMainView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                submitLogin();
            }
        });

        welcome = (TextView) getMainView().findViewById(R.id.login_welcome);

        //show the keyboard
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Steps back one screen state. If reset mode is showing, it returns to the password form;
     * otherwise it collapses the email form back to the social buttons. In both cases the
     * visibility changes are posted 300 ms later, so animHide can play first. Exceptions are
     * logged rather than thrown.
     */
    public void swapQuickLogin() {

        try {
            //show password
            if (submitPassword.getVisibility() == View.VISIBLE) {

                submitPassword.startAnimation(animHide);
                getMainView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        submitPassword.setVisibility(View.GONE);
                        password.setVisibility(View.VISIBLE);
                        submitLogin.setVisibility(View.VISIBLE);
                        forgotPassword.setVisibility(View.VISIBLE);
                    }
                }, 300);

            } else {
                //username and password

                LinearLayout emailLayout = (LinearLayout) getMainView().findViewById(R.id.emailLogin);
                emailLayout.startAnimation(animHide);
                // The username field is animated along with its container, so both fade together
                // before the container is set to GONE.
                username.startAnimation(animHide);

                getMainView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        emailLogin.setVisibility(View.GONE);
                        socialLayout.setVisibility(View.VISIBLE);
                        layoutOR.setVisibility(View.VISIBLE);

                        // The device-only rule is applied again because the touch listener hid
                        // tvNoLogin when it opened the form.
                        UserProfileModel currentUser = GlobalCache.getCurrentUser();
                        List<Login> loginNew = currentUser.getLogins();

                        if (loginNew != null && loginNew.size() == 1) {
                            for (Login l : loginNew) {
                                if (l.getType().equals(UserAccountType.ACCOUNT_DEVICE.getDescription())) {
                                    tvNoLogin.setVisibility(View.VISIBLE);
                                    break;
                                }
                            }
                        }
                        // Runs after emailLogin is GONE, so getRadioUiContext now reports
                        // AUTHENTICATION.
                        activity.setCurrentContext(getRadioUiContext());
                    }
                }, 300);
            }

            //hide the keyboard
            View focusedView = getMainView();
            // Uses the fragment's root view for its window token, since that token closes the
            // keyboard whichever field had focus.
            if (focusedView != null) {
                InputMethodManager imm = (InputMethodManager) getMainView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Scrolls loginScroller so the field's top edge, read 100 ms after the focus change, sits at
     * the top of the visible area.
     */
    private void scrollToTop(final View view) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loginScroller.scrollTo(0, view.getTop());
            }
        }, 100);
    }

    /**
     * Accepts 2 to 30 characters, letters and digits only: "ab" and "user42" pass, while "a",
     * "john smith" and "john_s" fail. The space check returns false before the pattern runs.
     */
    private boolean validateUsername(String username) {
        boolean valid = false;

        //if the username looks valid carry on
        if (!Utils.isNull(username) && (username.length() >= 2) && (username.length() <= 30)) {

            boolean contains = username.indexOf(' ') > -1;

            //Deal with users with spaces in their names by refusing to login them in
            if (!contains) {
                Pattern pattern;
                pattern = Pattern.compile("^[a-zA-Z0-9]*$");
                Matcher matcher;
                matcher = pattern.matcher(username);
                valid = matcher.matches();
            }
        }
        return valid;
    }

    /**
     * Requires at least six characters: "abcde" fails and "abcdef" passes.
     */
    private boolean validatePassword(String password) {
        return !Utils.isNull(password) && password.length() > 5;
    }

    /**
     * Checks the username before the password, so only the first failing rule is reported. It
     * shows the progress dialog and then asks the grant URL for a token using the "password" grant
     * type.
     */
    private void submitLogin() {

        //if user doesn't meet validation criteria
        if (!validateUsername(username.getText().toString())) {
            Toast.makeText(activity, activity.getApplicationContext().getString(R.string.error_validation_username), Toast.LENGTH_LONG).show();
            return;
        } else if (!validatePassword(password.getText().toString())) {
            Toast.makeText(activity, activity.getApplicationContext().getString(R.string.error_validation_password_length), Toast.LENGTH_LONG).show();
            return;
        }

        //else valid so try to login using server
        try {
            getController().showProgressDialog(true);
            ServicesAPI.getInstance().getOAuthToken(activity, PreferenceUtils.getGrantURL(activity), "password", username.getText().toString(), password.getText().toString(), null, false, new retrofit2.Callback<AccessTokenModel>() {
                public void onResponse(Call<AccessTokenModel> call, Response<AccessTokenModel> response) {

                    try {
                        // Counts as success only when there is no error body and the body is
                        // present.
                        if (response.errorBody() == null && response.body() != null) {
                            Nada.tracker.send(new HitBuilders.EventBuilder().setCategory("login").setAction("tuned").build());
                            try {
                                AccessTokenModel accessTokenModel = response.body();
                                // Takes the text between the first and the last dot of the token,
                                // which is the middle segment of a JWT-style
                                // "header.payload.signature" token. For "aaa.bbb.ccc" that is
                                // "bbb". It is URL-safe Base64 decoded into JSON.
                                String jwtPayload = accessTokenModel.getAccessToken().substring(accessTokenModel.getAccessToken().indexOf(".") + 1, accessTokenModel.getAccessToken().lastIndexOf("."));
                                byte[] data = Base64.decode(jwtPayload, Base64.URL_SAFE);
                                String json = new String(data);
                                JSONObject jsonObject = new JSONObject(json);
                                // The "sub" claim holds the user id as a string; for example "42"
                                // leads to authDevice(42). A value that isn't numeric makes
                                // parseInt throw, and that is caught below, where the dialog is
                                // hidden.
                                String id = jsonObject.getString("sub");

                                Toast.makeText(activity, activity.getApplicationContext().getString(R.string.successful_login), Toast.LENGTH_LONG).show();

                                authDevice(Integer.parseInt(id));
                            } catch (Exception nex) {
                                Crashlytics.logException(nex);
                                getController().hideProgressDialog();
                                nex.printStackTrace();
                            }

                        } else {
                            // An error body that mentions invalid_grant shows the incorrect-login
                            // message; any other error shows the default login error.
                            if (response.errorBody() != null && response.errorBody().source().toString().contains("invalid_grant")) {
                                getController().hideProgressDialog();
                                Toast.makeText(activity, activity.getApplicationContext().getString(R.string.incorrect_login), Toast.LENGTH_LONG).show();
                            } else {
                                getController().hideProgressDialog();
                                Toast.makeText(activity, activity.getApplicationContext().getString(R.string.error_default_login), Toast.LENGTH_LONG).show();
                            }
                        }

                    } catch (Exception ex) {
                        // Logged to Crashlytics and printed; this catch does not hide the progress
                        // dialog.
                        Crashlytics.logException(ex);
                        ex.printStackTrace();
                    }

                }

                // Uses the throwable's message when one is present, and otherwise the default
                // login error text.
                public void onFailure(Call<AccessTokenModel> call, Throwable t) {
                    String strError = null;

                    if (t != null)
                        strError = t.getMessage();

                    getController().hideProgressDialog();

                    if (Utils.isNull(strError))
                        strError = activity.getApplicationContext().getString(R.string.error_default_login);

                    Toast.makeText(activity, strError, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            getController().hideProgressDialog();
            ex.printStackTrace();
        }
    }

    /**
     * Retrofit calls onResponse for any HTTP reply, including error statuses, so every reply moves
     * on to loadProfile; only a transport failure stops the chain and hides the dialog.
     */
    private void authDevice(final int userId) {

        try {
            ServicesAPI servicesAPI = ServicesAPI.getInstance();
            servicesAPI.postAuthDevice(activity, new retrofit2.Callback<ValueBooleanModel>() { //next load the user profile
                public void onResponse(Call<ValueBooleanModel> call, Response<ValueBooleanModel> response) {
                    loadProfile(userId);
                }

                public void onFailure(Call<ValueBooleanModel> call, Throwable t) {
                    if (t != null)
                        Log.e("AuthDevice failed - ", t.getMessage());

                    getController().hideProgressDialog();
                }
            });
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
            getController().hideProgressDialog();
        }
    }

    /**
     * Marks the profile as neither a Twitter nor a Facebook user, makes it the current user in
     * memory and in the database, closes a fragment, resets the context and goes home. Together
     * with the two closeFragment calls in startHome, this path runs three of them.
     */
    private void loadProfile(final int userId) {
        try {
            ServicesAPI servicesAPI = ServicesAPI.getInstance();
            servicesAPI.getUserProfile(activity, userId, new retrofit2.Callback<UserProfileModel>() {
                public void onResponse(Call<UserProfileModel> call, Response<UserProfileModel> response) {

                    // ServicesAPI hands only a 200 answer here, so the body is used as it is.
                    final UserProfileModel model = response.body();

                    model.setTwitterUser(0);
                    model.setFacebookUser(0);

                    GlobalCache.setCurrentUser(model);

                    DbModel.saveCurrentUser(model);

                    //close fragment
                    activity.closeFragment();

                    activity.setCurrentContext(RadioUIContext.AUTHENTICATION);

                    startHome(model);
                }

                public void onFailure(Call<UserProfileModel> call, Throwable t) {
                    if (t != null)
                        Log.e("UserProfile failed - ", t.getMessage());

                    getController().hideProgressDialog();
                }
            });
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
            getController().hideProgressDialog();
        }
    }

    /**
     * Checks only that the username is not empty, and does not apply the login format rules. An
     * empty name refocuses the field with a toast and sends no request.
     */
    private void resetPassword() {

        String strUserName = username.getText().toString();

        //if username is null
        if (Utils.isNull(strUserName)) {
            username.requestFocus();
            try {
                Toast.makeText(activity, activity.getApplicationContext().getString(R.string.toast_missing_username), Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }
            return;
        }

        getController().showProgressDialog(true);

        ServicesAPI servicesAPI = ServicesAPI.getInstance();
        servicesAPI.getForgotPassword(activity, strUserName, new retrofit2.Callback() {
            public void onResponse(Call call, Response response) {

                try {
                    // Status 400 and status 404 each get their own message; any other reply with
                    // no error body counts as sent. Every other outcome, including a transport
                    // failure, shows the generic response error.
                    if (response != null && response.code() == 400) {
                        passwordResetError(activity.getApplicationContext().getString(R.string.error_reset_password));
                    } else if (response != null && response.code() == 404) {
                        passwordResetError(activity.getApplicationContext().getString(R.string.password_response_error));
                    } else if (response != null && response.errorBody() == null) {
                        confirmPasswordReset();
                    } else {
                        passwordResetError(activity.getApplicationContext().getString(R.string.password_response_error));
                    }
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                    ex.printStackTrace();
                }
            }

            public void onFailure(Call call, Throwable t) {
                try {
                    passwordResetError(activity.getApplicationContext().getString(R.string.password_response_error));
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Hides the progress dialog and tells the user that the reset email was sent; confirming moves
     * focus to the password field, ready for the new password.
     */
    private void confirmPasswordReset() {

        getController().hideProgressDialog();

        new ConfirmationDialog(activity, getString(R.string.title_reset_password), getString(R.string.message_email_sent), false) {
            @Override
            public void confirmed() {
                password.requestFocus();
            }

            @Override
            public void cancelled() {

            }
        };
    }

    /**
     * Hides the progress dialog and shows the error; confirming refocuses the username field so it
     * can be corrected.
     */
    private void passwordResetError(final String message) {

        getController().hideProgressDialog();

        new ConfirmationDialog(activity, getString(R.string.title_forgotten_password), message, false) {
            @Override
            public void confirmed() {
                username.requestFocus();
            }

            @Override
            public void cancelled() {

            }
        };
    }

    /**
     * The Facebook callback manager from the parent class and the Twitter button both need this
     * result to finish their sign-in flows. Request code 503 with RESULT_OK also finishes the
     * hosting activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass the activity result to the login button.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);

        if (twitterLogin != null) {
            twitterLogin.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 503 && resultCode == Activity.RESULT_OK) {
            activity.finish();
        }
    }

    /**
     * Shared final step of every sign-in path. It refreshes the recently played station, hides the
     * progress dialog and the keyboard, closes two fragments, and then starts the landing screen
     * with null and 0.
     */
    @Override
    protected void startHome(UserProfileModel user) {
        getController().updateRecentlyPlayedStation();
        getController().hideProgressDialog();

        //hide the keyboard
        View currentFocusView = activity.getCurrentFocus();

        if (currentFocusView != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
        }

        // close fragment
        activity.closeFragment();

        // close login
        activity.closeFragment();

        activity.initialiseLanding(null, 0);
    }

    /**
     * Runs the Facebook sign-in chain, but only when a profile was supplied and the fragment is
     * still attached. It sends the Facebook token, the device id and a string resource to
     * putSocialLogin, and then reads the user id from the token the same way the password path
     * does.
     */
    @Override
    protected void submit(final FacebookProfile facebookProfile) {

        try {
            if (facebookProfile != null) {
                if (isAdded()) {
                    getController().showProgressDialog(true);

                    ServicesAPI servicesAPI = ServicesAPI.getInstance();
                    servicesAPI.putSocialLogin(activity, "Facebook", facebookProfile.getToken(), SystemInformation.getDeviceUniqueId(activity), activity.getApplicationContext().getString(R.string.facebook_secret), new retrofit2.Callback<AccessTokenModel>() { //first get an access token
                        public void onResponse(Call<AccessTokenModel> call, Response<AccessTokenModel> response) {

                            if (response.errorBody() == null && response.body() != null) {
                                Nada.tracker.send(new HitBuilders.EventBuilder().setCategory("login").setAction("facebook").build());
                                try {
                                    AccessTokenModel accessTokenModel = response.body();
                                    String jwtPayload = accessTokenModel.getAccessToken().substring(accessTokenModel.getAccessToken().indexOf(".") + 1, accessTokenModel.getAccessToken().lastIndexOf("."));
                                    byte[] data = Base64.decode(jwtPayload, Base64.URL_SAFE);
                                    String json = new String(data);
                                    JSONObject jsonObject = new JSONObject(json);
                                    String id = jsonObject.getString("sub");

                                    try {
                                        if (isAdded()) {
                                            Toast.makeText(activity, activity.getApplicationContext().getString(R.string.successful_login), Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception ex) {
                                        Crashlytics.logException(ex);
                                        ex.printStackTrace();
                                    }

                                    authDeviceFacebook(facebookProfile, Integer.parseInt(id));
                                } catch (Exception nex) {
                                    Crashlytics.logException(nex);
                                    nex.printStackTrace();
                                    getController().hideProgressDialog();
                                }

                            } else {
                                // An error body, or a missing body, only hides the dialog and
                                // shows no message.
                                getController().hideProgressDialog();
                            }
                        }

                        // Shows the throwable's message in a dialog, or the default login error,
                        // but only while the fragment is still attached.
                        public void onFailure(Call<AccessTokenModel> call, Throwable t) {
                            getController().hideProgressDialog();

                            try {
                                if (isAdded()) {
                                    String errorMessage = activity.getApplicationContext().getString(R.string.error_default_login);

                                    if (t != null && !Utils.isNull(t.getMessage()))
                                        errorMessage = t.getMessage();

                                    new ConfirmationDialog(getActivity(), activity.getApplicationContext().getString(R.string.title_social_login), errorMessage, false) {

                                        @Override
                                        public void confirmed() {

                                        }

                                        @Override
                                        public void cancelled() {

                                        }

                                    };
                                }
                            } catch (Exception ex) {
                                Crashlytics.logException(ex);
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Same as authDevice, but any reply continues into loadFacebookProfile instead.
     */
    private void authDeviceFacebook(final FacebookProfile facebookProfile, final int userId) {

        try {
            ServicesAPI servicesAPI = ServicesAPI.getInstance();
            servicesAPI.postAuthDevice(activity, new retrofit2.Callback<ValueBooleanModel>() { //next load the user profile
                public void onResponse(Call<ValueBooleanModel> call, Response<ValueBooleanModel> response) {
                    loadFacebookProfile(userId);
                }

                public void onFailure(Call<ValueBooleanModel> call, Throwable t) {

                    if (t != null)
                        Log.e("AuthDevice FB failed - ", t.getMessage());

                    getController().hideProgressDialog();
                }
            });
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
            getController().hideProgressDialog();
        }
    }

    /**
     * Marks the profile as a Facebook user, caches it, saves it and goes home. Unlike loadProfile,
     * it does not close a fragment or reset the context before startHome.
     */
    private void loadFacebookProfile(final int userId) {
        try {
            ServicesAPI servicesAPI = ServicesAPI.getInstance();
            servicesAPI.getUserProfile(activity, userId, new retrofit2.Callback<UserProfileModel>() {
                public void onResponse(Call<UserProfileModel> call, Response<UserProfileModel> response) {

                    final UserProfileModel model = response.body();

                    model.setTwitterUser(0);
                    model.setFacebookUser(1);

                    GlobalCache.setCurrentUser(model);

                    DbModel.saveCurrentUser(model);

                    startHome(model);
                }

                public void onFailure(Call<UserProfileModel> call, Throwable t) {
                    getController().hideProgressDialog();
                }
            });
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            getController().hideProgressDialog();
            ex.printStackTrace();
        }

    }

    /**
     * Reads the token and secret from the Twitter session; if the session or its token is missing,
     * both are sent to putSocialLogin as null.
     */
    private void twitterLogin(Result<TwitterSession> result) {

        if (result != null) {

            String authToken = null;
            String authSecret = null;

            if (result.data != null) {
                TwitterAuthToken twitterAuthToken = result.data.getAuthToken();

                if (twitterAuthToken != null) {
                    authToken = twitterAuthToken.token;
                    authSecret = twitterAuthToken.secret;
                }
            }

            getController().showProgressDialog(true);

            ServicesAPI servicesAPI = ServicesAPI.getInstance();
            servicesAPI.putSocialLogin(activity, "Twitter", authToken, SystemInformation.getDeviceUniqueId(activity), authSecret, new retrofit2.Callback<AccessTokenModel>() { //first get an access token
                public void onResponse(Call<AccessTokenModel> call, Response<AccessTokenModel> response) {

                    // Only the absence of an error body is checked here, so the body is read
                    // directly; a missing body makes the code below throw, which is caught and
                    // hides the dialog.
                    if (response.errorBody() == null) {
                        Nada.tracker.send(new HitBuilders.EventBuilder().setCategory("login").setAction("twitter").build());
                        // need to load the user profile at this point
                        try {

                            AccessTokenModel accessTokenModel = response.body();

                            String jwtPayload = accessTokenModel.getAccessToken().substring(accessTokenModel.getAccessToken().indexOf(".") + 1, accessTokenModel.getAccessToken().lastIndexOf("."));
                            byte[] data = Base64.decode(jwtPayload, Base64.URL_SAFE);
                            String json = new String(data);
                            JSONObject jsonObject = new JSONObject(json);
                            String id = jsonObject.getString("sub");

                            Toast.makeText(activity, activity.getApplicationContext().getString(R.string.successful_login), Toast.LENGTH_LONG).show();

                            // Stores only the parsed id, because loadTwitterProfile needs it after
                            // the device authorisation call returns.
                            twitterUser = new UserProfileModel();
                            twitterUser.setUserId(Integer.parseInt(id));
                            authDeviceTwitter();
                        } catch (Exception nex) {
                            Crashlytics.logException(nex);
                            nex.printStackTrace();
                            getController().hideProgressDialog();
                        }
                    } else {
                        getController().hideProgressDialog();
                    }
                }

                public void onFailure(Call<AccessTokenModel> call, Throwable t) {
                    getController().hideProgressDialog();

                    String errorMessage = activity.getApplicationContext().getString(R.string.error_unknown);

                    if (t != null && !Utils.isNull(t.getMessage()))
                        errorMessage = t.getMessage();

                    // Unlike the Facebook path, this dialog has no isAdded check and falls back to
                    // the unknown-error text.
                    new ConfirmationDialog(getActivity(), activity.getApplicationContext().getString(R.string.title_social_login), errorMessage, false) {

                        @Override
                        public void confirmed() {

                        }

                        @Override
                        public void cancelled() {

                        }

                    };
                }
            });
        }
    }

    /**
     * Same as authDevice, but any reply continues into loadTwitterProfile, which reads the id kept
     * in twitterUser.
     */
    private void authDeviceTwitter() {

        try {
            ServicesAPI servicesAPI = ServicesAPI.getInstance();
            servicesAPI.postAuthDevice(activity, new retrofit2.Callback<ValueBooleanModel>() { //next load the user profile
                public void onResponse(Call<ValueBooleanModel> call, Response<ValueBooleanModel> response) {
                    loadTwitterProfile();
                }

                public void onFailure(Call<ValueBooleanModel> call, Throwable t) {
                    if (t != null)
                        Log.e("AuthDeviceTwr failed - ", t.getMessage());

                    getController().hideProgressDialog();
                }
            });
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
            getController().hideProgressDialog();
        }
    }

    /**
     * Logs out of any Facebook session first; a failure there is logged and does not stop the
     * profile request.
     */
    private void loadTwitterProfile() {

        try {
            GlobalCache.initialiseFacebook(activity);
            LoginManager.getInstance().logOut();

        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }

        try {
            ServicesAPI servicesAPI = ServicesAPI.getInstance();
            // Depends on twitterLogin having stored the id in twitterUser before the device
            // authorisation call.
            servicesAPI.getUserProfile(activity, twitterUser.getUserId(), new retrofit2.Callback<UserProfileModel>() {
                public void onResponse(Call<UserProfileModel> call, Response<UserProfileModel> response) {

                    // Replaces the id-only model with the server profile and marks it as a Twitter
                    // user before caching, saving and going home.
                    twitterUser = response.body();

                    twitterUser.setTwitterUser(1);
                    twitterUser.setFacebookUser(0);

                    GlobalCache.setCurrentUser(twitterUser);

                    DbModel.saveCurrentUser(twitterUser);

                    startHome(twitterUser);
                }

                public void onFailure(Call<UserProfileModel> call, Throwable t) {
                    if (t != null)
                        Log.e("UserProfile failed - ", t.getMessage());

                    getController().hideProgressDialog();
                }
            });
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            getController().hideProgressDialog();
            ex.printStackTrace();
        }
    }

    @Override
    public int getTitleResource() {
        return R.string.label_switch_account;
    }

    /**
     * Reads the theme colours from TunedTheme and applies them. SRC_ATOP tints each background
     * drawable with the theme colour while keeping its shape. Every view coloured here must
     * already be bound, so this runs at the end of layout.
     */
    @Override
    protected void applyTheme() {

        getMainView().setBackgroundColor(TunedTheme.getInstance(activity).getColourMainBackground());

        password.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        password.getBackground().setColorFilter(TunedTheme.getInstance(activity).getColourTextFieldBackground(), PorterDuff.Mode.SRC_ATOP);

        username.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
        username.getBackground().setColorFilter(TunedTheme.getInstance(activity).getColourTextFieldBackground(), PorterDuff.Mode.SRC_ATOP);

        submitLogin.setTextColor(TunedTheme.getInstance(activity).getColourTopMenuText());
        submitLogin.getBackground().setColorFilter(TunedTheme.getInstance(activity).getColourBrandPrimary(), PorterDuff.Mode.SRC_ATOP);

        submitPassword.setTextColor(TunedTheme.getInstance(activity).getColourTopMenuText());
        submitPassword.getBackground().setColorFilter(TunedTheme.getInstance(activity).getColourBrandPrimary(), PorterDuff.Mode.SRC_ATOP);

        termsLink.setTextColor(TunedTheme.getInstance(activity).getColourHeadingBar());

        // The welcome text and the "or" label both take the main text colour.
        List<TextView> textViewList = new ArrayList<>();
        textViewList.add(welcome);
        textViewList.add(or);

        for (TextView tv : textViewList)
            tv.setTextColor(TunedTheme.getInstance(activity).getColourMainText());
    }

    /**
     * Looks up the email container again instead of using the field. VISIBLE gives PASSWORD_LOGIN,
     * while INVISIBLE or GONE gives AUTHENTICATION.
     */
    @Override
    public RadioUIContext getRadioUiContext() {

        final LinearLayout emailLayout = (LinearLayout) getMainView().findViewById(R.id.emailLogin);

        if (emailLayout.getVisibility() == View.VISIBLE)
            return RadioUIContext.PASSWORD_LOGIN;
        else
            return RadioUIContext.AUTHENTICATION;
    }

    @Override
    public void setActivityTitle() {

        // Uses the back-arrow string as the leading title element, with the switch-account label
        // as the title.
        getController().setActivityTitle(getString(R.string.ic_back_arrow), activity.getString(R.string.label_switch_account), null, null, false);
    }
}
