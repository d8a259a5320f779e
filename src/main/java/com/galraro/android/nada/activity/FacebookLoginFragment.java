/*
 * Base fragment that adds Facebook login to a screen whose layout a subclass supplies.
 * onCreateView inflates that layout, creates a CallbackManager and wires the login button to it. A
 * successful login starts an asynchronous Graph "me" request, and its callback fills the shared
 * static FacebookProfile and passes it to the subclass through submit. Most failures are logged to
 * Crashlytics and not thrown, so a failed step leaves the screen without a view or without a
 * submitted profile.
 */
package com.galraro.android.nada.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.galraro.android.data.facebook.FacebookProfile;
import com.galraro.android.model.UserProfileModel;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.widget.ConfirmationDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FacebookLoginFragment extends TunedFragment {

    protected static final String TAG = "FacebookLoginFragment";

    /**
     * Static, so every instance of this fragment type shares and reuses the same profile for the
     * whole process.
     */
    protected static FacebookProfile facebookProfile = null;
    protected LoginButton facebookButton;
    /**
     * Created again on each onCreateView; layout registers the button callback with it, so it must
     * exist before layout runs.
     */
    protected CallbackManager facebookCallbackManager = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;

        // A null container, or any exception during setup, makes this return null and leaves the
        // fragment without a view.
        if(container != null) {
            try {
                // The cast throws if the host is not a RadioHomeActivity; the catch below logs
                // that and the method returns null.
                activity = (RadioHomeActivity)this.getActivity();

                // The main view must be set before layout, because layout finds its buttons inside
                // it.
                setMainView(inflater.inflate(getContentResourceId(), container, false));

                initialiseFacebookCallback();
                layout();

                v = getMainView();
            } catch(Exception e) {
                Crashlytics.logException(e);
            }
        }

        return v;
    }

    private void initialiseFacebookCallback() {
        try {
            facebookCallbackManager = CallbackManager.Factory.create();

            // Facebook is initialised for the activity before the LoginManager singleton is used.
            GlobalCache.initialiseFacebook(activity);

            // The LoginManager callbacks do nothing; all work happens in the login button's
            // callback registered in layout.
            LoginManager.getInstance().registerCallback(facebookCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException exception) {
                        }
                    });

        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }
    }

    protected void layout() {
        facebookButton = (LoginButton) getMainView().findViewById(R.id.facebookButton);
        // Asks only for the profile and email permissions, which the Graph fields requested later
        // rely on.
        facebookButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        facebookButton.registerCallback(facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Login alone supplies no profile data; the token is used to fetch it in a
                        // second request.
                        getFacebookDetails(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.w("FB", exception.getMessage().toString());
                    }
                });

        // Custom-styled button that forwards clicks to the Facebook login button
        Button facebookButtonByPass = (Button) getMainView().findViewById(R.id.facebookButton1);
        facebookButtonByPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on the custom styled button go through the real LoginButton, so its
                // permissions and callback still apply.
                facebookButton.performClick();
            }
        });
    }

    private void getFacebookDetails(final AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A Graph error shows a dialog and stops here, so nothing is submitted.
                        if (response.getError() != null) {
                            error(response.getError());
                        } else {
                            String email = null;
                            String gender = null;
                            String name = null;
                            String surname = null;

                            // Each field is read on its own, so a missing email, gender or name is
                            // logged and left null while the others are still read.
                            try {
                                email = object.getString("email");
                            } catch (JSONException je) {
                                Crashlytics.logException(je);
                                je.printStackTrace();
                            }

                            try {
                                gender = object.getString("gender");
                            } catch (JSONException je) {
                                Crashlytics.logException(je);
                                je.printStackTrace();
                            }

                            try {
                                name = object.getString("first_name");
                            } catch (JSONException je) {
                                Crashlytics.logException(je);
                                je.printStackTrace();
                            }

                            try {
                                surname = object.getString("last_name");
                            } catch (JSONException je) {
                                Crashlytics.logException(je);
                                je.printStackTrace();
                            }

                            int age = -1;
                            String age_min = "";
                            try {
                                // age_range is an object; only its "min" key is used, and if it is
                                // missing, age_min stays empty.
                                JSONObject jsonObject = (JSONObject)object.get("age_range");
                                age_min = jsonObject.getString("min");
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                            }

                            // Estimated birth year from the minimum of the age range, or -1 if unknown
                            Calendar cal = Calendar.getInstance();
                            int year = cal.get(Calendar.YEAR);
                            // An empty age_min gives -1; otherwise age holds the current year
                            // minus the minimum, so a min of "21" gives the current year minus 21,
                            // a birth year rather than an age.
                            if ("".equalsIgnoreCase(age_min)) {
                                age = -1;
                            } else {
                                int selectedAge = Integer.parseInt(age_min);
                                age = year-selectedAge;
                            }

                            try {
                                Date expiration = accessToken.getExpires();
                                String token = accessToken.getToken();
                                // The id is required: if it is missing, the JSONException skips
                                // building the profile and submit is never called.
                                String id = object.getString("id");

                                // The first login builds the profile from every field, while later
                                // logins change only the id and keep the earlier name, email,
                                // gender and age.
                                if (facebookProfile == null) {
                                    facebookProfile = new FacebookProfile(
                                            id,
                                            null,
                                            name,
                                            surname,
                                            email,
                                            gender,
                                            age
                                    );
                                } else {
                                    facebookProfile.setId(id);
                                }

                                // The token and its expiry are refreshed on every successful
                                // request, even when the profile is reused.
                                facebookProfile.setToken(token);
                                facebookProfile.setExpiration(expiration);

                                submit(facebookProfile);

                            } catch (JSONException je) {
                                Crashlytics.logException(je);
                                je.printStackTrace();
                            }
                        }

                    }
                });

        Bundle parameters = new Bundle();
        // This list decides which keys the callback above can find in the response object.
        parameters.putString("fields", "id, first_name, last_name, email, gender, age_range");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void error(FacebookRequestError error) {
        try {
            // The dialog is built only while the fragment is attached, so the activity and its
            // resources are still valid.
            if (this.isAdded()) {
                // A single cancel option; both dialog callbacks are empty, so the dialog only
                // informs the user.
                String[] options = {activity.getApplicationContext().getString(R.string.label_cancel)};

                ConfirmationDialog userDialog = new ConfirmationDialog(activity,
                        error.getErrorUserTitle(), error.getErrorUserMessage(), options){
                    @Override
                    public void confirmed() {

                    }

                    @Override
                    public void cancelled() {

                    }
                };
            }
        } catch(Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The lookup is done again here in case layout has not set the button; a null main
            // view throws, and the catch logs it.
            if (facebookButton == null) {
                facebookButton = (LoginButton) getMainView().findViewById(R.id.facebookButton);
            }
            float scaleFactor = 2.0f;
            Drawable fbDrawable = getResources().getDrawable(com.facebook.R.drawable.com_facebook_button_icon);
            // setCompoundDrawables uses these bounds as given, so a 24 px icon is drawn at 48 px.
            fbDrawable.setBounds(0, 0, (int)(fbDrawable.getIntrinsicWidth()*scaleFactor), (int)(fbDrawable.getIntrinsicHeight()*scaleFactor));
            facebookButton.setCompoundDrawables(fbDrawable, null, null, null);
            facebookButton.setCompoundDrawablePadding(getActivity().getResources().getDimensionPixelSize(R.dimen.fb_margin_override_textpadding));
            // The padding comes from app dimensions, with zero padding on the right.
            facebookButton.setPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr),
                    getActivity().getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
                    0,
                    getActivity().getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom));
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        try {
            // Facebook is initialised again before logging out, so the next login starts without a
            // session.
            GlobalCache.initialiseFacebook(activity);
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // Runs outside the try, so the host activity finishes even if the logout fails.
        this.getActivity().finish();
    }

    /**
     * Receives the profile after a successful Graph request, with its id, token and expiry set.
     */
    protected abstract void submit(FacebookProfile facebookProfile);
    protected abstract void startHome(UserProfileModel profile);
    /**
     * Layout resource that onCreateView inflates as this fragment's main view.
     */
    protected abstract int getContentResourceId();
}
