/*
 * Base activity for the login flow and its shared dialogs. The sign-in chain runs getAuthToken,
 * then authenticated with the token's subject, then registerDevice, then loadProfile, then
 * startECHome and preloadEvercoss, and ends in startHome, which opens the home screen and finishes
 * this activity. Most failures in the early steps go through showAuthError, which shows a toast
 * and finishes. The later steps still go on to the home screen after a failure. checkNetwork
 * chooses between the subclass hooks use3g and noNetwork. onCreateDialog builds the managed
 * dialogs that prompt and hideProgressDialog show and remove.
 */
package com.galraro.android.nada.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.galraro.android.api.ServicesAPI;
import com.galraro.android.model.AccessTokenModel;
import com.galraro.android.model.DbModel;
import com.galraro.android.model.ReferralCodeModel;
import com.galraro.android.model.UserProfileModel;
import com.galraro.android.model.ValueBooleanModel;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.nada.widget.MobileNetworkDialog;
import com.galraro.android.util.ApplicationUtils;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.NetworkConnectivity;
import com.galraro.android.util.PreferenceUtils;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class GalraRoActivity extends TransitionActivity {

    /**
     * Ids for the managed dialogs that onCreateDialog builds. Any other id is passed to the
     * superclass.
     */
    protected static final int DIALOG_WAIT = 0;
    protected static final int DIALOG_MOBILE_NETWORK = 1;
    protected static final int DIALOG_FORGOT_PASSWORD = 4;
    protected static final int DIALOG_RESET_PASSWORD_ERROR = 5;
    protected static final int DIALOG_RESET_PASSWORD_EMAIL_ERROR = 6;
    protected static final int DIALOG_NO_NETWORK = 7;

    // MEMBERS
    protected Dialog dialog = null;
    /**
     * Extras that startHome copies onto the home intent, but only when this is non-null.
     */
    protected Map<String, Object> params = null;

    /**
     * Removes the dialog rather than only dismissing it, so the next showDialog(DIALOG_WAIT)
     * builds a fresh ProgressDialog through onCreateDialog.
     */
    protected void hideProgressDialog() {
        removeDialog(DIALOG_WAIT);
    }

    // INTERFACE

    public abstract void noNetwork();

    /**
     * Called when the network is usable: by checkNetwork when connected or when the check throws,
     * and after the user confirms the mobile-network dialog.
     */
    protected abstract void use3g();

    /**
     * Called by the framework the first time a given id is shown. Every branch except the
     * mobile-network one also stores its result in the dialog field. Each dialog routes volume
     * keys to the music stream while it is open.
     */
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_WAIT) {
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setIndeterminate(true);
            dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            return dialog;
        } else if (id == DIALOG_MOBILE_NETWORK) {
            // Cancelling this dialog closes the activity. Confirming stores the use-3G preference
            // before calling use3g, so the choice is kept.
            MobileNetworkDialog networkDialog = new MobileNetworkDialog(this, R.string.title_mobile_network_available, R.string.label_mobile_network, android.R.string.ok, android.R.string.cancel, false) {

                @Override
                public void cancelled() {
                    GalraRoActivity.this.finish();
                }

                @Override
                public void confirmed() {
                    PreferenceUtils.setUse3g(GalraRoActivity.this.getApplicationContext(), true);
                    GalraRoActivity.this.use3g();
                }

            };

            return networkDialog.getDialog();

        } else if (id == DIALOG_NO_NETWORK) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.title_no_network);
            b.setMessage(R.string.message_no_network);
            // The only button quits, so the user cannot stay on this screen without a network.
            b.setNeutralButton(R.string.label_quit, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog = b.create();
            dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            return dialog;

        } else if (id == DIALOG_FORGOT_PASSWORD) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.title_reset_password);
            b.setMessage(R.string.message_email_sent);
            // Unlike the two reset-error dialogs below, this one also finishes the activity after
            // OK.
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }

            });
            dialog = b.create();
            dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            return dialog;

        } else if (id == DIALOG_RESET_PASSWORD_EMAIL_ERROR) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.title_forgotten_password);
            b.setMessage(R.string.error_password_email_reset);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });
            dialog = b.create();
            dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            return dialog;

        } else if (id == DIALOG_RESET_PASSWORD_ERROR) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.title_forgotten_password);
            b.setMessage(R.string.error_reset_password);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }

            });
            dialog = b.create();
            dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            return dialog;

        }
        return super.onCreateDialog(id);
    }

    /**
     * Does nothing once the activity is finishing, so no dialog is attached to a closing window.
     * Posting to the UI thread lets network callbacks call this from any thread.
     */
    protected void prompt(final Activity activity, final int dialog) {
        if (!activity.isFinishing()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    activity.showDialog(dialog);
                }
            });

        }
    }

    /**
     * Clears the cache-only flag before the check. If the connectivity lookup throws, the network
     * is treated as available.
     */
    protected void checkNetwork() {
        final NetworkConnectivity con;
        PreferenceUtils.setCacheAccessOnly(this, false);
        try {
            con = NetworkConnectivity.getInstance(this);
            if (con.isConnected()) {
                use3g();

            } else {
                noNetwork();
            }
        } catch (Exception e) {
            use3g();

        }
    }

    /**
     * Authentication with login details; on success the device is registered and the user profile loaded.
     * @param context
     * @param username
     * @param password
     */
    protected void getAuthToken(final Context context, String username, String password) {
        try {
            // Sends the username and password with the "password" grant type to the grant URL
            // stored in preferences.
            ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context),
                    "password",
                    username,
                    password,
                    null,
                    true,
                    new Callback<AccessTokenModel>() {

                @Override
                public void onResponse(Call<AccessTokenModel> call, Response<AccessTokenModel> response) {
                    // Retrofit gives an error body only for a response that is not successful, so
                    // this branch is the success case.
                    if(response.errorBody() == null) {
                        try {
                            AccessTokenModel responseBody = response.body();
                            String thisToken = responseBody.getAccessToken();
                            // Payload section of the JWT access token.
                            String payload = thisToken.substring(thisToken.indexOf(".") + 1, thisToken.lastIndexOf("."));

                            // For a token "aaa.bbb.ccc" the payload is "bbb". It is decoded as
                            // URL-safe Base64, the alphabet JWT segments use.
                            byte[] payloadBytes = Base64.decode(payload, Base64.URL_SAFE);
                            String decoded = new String(payloadBytes);
                            final JSONObject json = new JSONObject(decoded);
                            // A token with no dot makes the substring above throw. A missing body,
                            // bad JSON or no "sub" claim also throws. Each of these lands in the
                            // catch and shows the auth error.
                            String uidString = json.getString("sub");

                            authenticated(uidString);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                            showAuthError();
                        }
                    } else {
                        showAuthError();
                    }
                }

                @Override
                public void onFailure(Call<AccessTokenModel> call, Throwable t) {
                    showAuthError();
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Shared failure exit for the sign-in chain: it shows a toast and closes the activity.
     */
    private void showAuthError() {
        Toast.makeText(GalraRoActivity.this, getString(R.string.title_error_authentication), Toast.LENGTH_LONG).show();
        finish();
    }

    public void authenticated(String uid) {
        if (uid != null) {
            // A non-numeric uid throws NumberFormatException. When called from the token callback,
            // that is caught there and shows the auth error.
            userId = Integer.parseInt(uid);
            registerDevice();
        } else {
            Toast.makeText(GalraRoActivity.this, getResources().getString(R.string.title_error_authentication), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * The stored token is cleared only when the server answers true. Any other outcome keeps it,
     * so startHome sends it again next time.
     */
    private void sendFCMTokenToServer(String fcmToken) {
        ServicesAPI.getInstance().setDeviceMessageToken(this, UserProfileModel.getCurrentDeviceId(GalraRoActivity.this), fcmToken, new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                if(response.body() != null && response.body()) {
                    PreferenceUtils.setFirebaseToken(GalraRoActivity.this, null);
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                if(t != null)
                    Log.e("DevMsgToken failed - ", t.toString());
            }
        });
    }

    /**
     * Registers this device with the service, then loads the user profile.
     */
    private void registerDevice() {
        try {

            ServicesAPI api = ServicesAPI.getInstance();

            // Any HTTP response, whatever its status, counts as done and moves on to loading the
            // profile. Only a transport failure aborts.
            api.postAuthDevice(GalraRoActivity.this, new Callback<ValueBooleanModel>() {
                @Override
                public void onResponse(Call<ValueBooleanModel> call, Response<ValueBooleanModel> response) {
                    loadProfile(userId, true);
                }

                @Override
                public void onFailure(Call<ValueBooleanModel> call, Throwable t) {
                    showAuthError();
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Sends any pending FCM token first, without waiting for the answer. Then it opens the given
     * intent, or the radio home screen when null, and finishes this activity.
     */
    protected void startHome(Intent newIntent) {
        String fcmToken = PreferenceUtils.getFirebaseToken(GalraRoActivity.this);

        if(fcmToken != null && fcmToken.length() > 0) {
            sendFCMTokenToServer(fcmToken);
        }

        Intent intent = newIntent;

        if (intent == null) {
            intent = new Intent(this, RadioHomeActivity.class);
        }

        // CLEAR_TOP together with SINGLE_TOP brings back an existing home instance instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (params != null) {
            intent = ApplicationUtils.addIntentParams(intent, params, false);
        }

        startActivity(intent);
        // The wait dialog is removed before finish so it is not left attached to the closing
        // window.
        hideProgressDialog();

        finish();
    }

    /**
     * Loads and caches the user profile, optionally starting home afterwards.
     * @param userId
     * @param startHome
     */
    public void loadProfile(int userId, boolean startHome) {
        // With userId 0 no request is sent and startHome is never reached.
        if (userId != 0) {
            try {
                ServicesAPI api = ServicesAPI.getInstance();
                api.getUserProfile(GalraRoActivity.this, userId, new Callback<UserProfileModel>() {

                    @Override
                    public void onResponse(Call<UserProfileModel> call, Response<UserProfileModel> response) {
                        try {
                            if(response.body() != null) {
                                UserProfileModel user = GlobalCache.getCurrentUser();
                                UserProfileModel response_user = response.body();

                                // The Facebook and Twitter flags come from the user already cached
                                // and are copied onto the fresh profile before it replaces that
                                // user.
                                if (user != null) {
                                    response_user.setFacebookUser(user.isFacebookUser());
                                    response_user.setTwitterUser(user.isTwitterUser());
                                }

                                GlobalCache.setCurrentUser(response_user);
                                // The profile is kept both in memory and in the database.
                                DbModel.saveCurrentUser(response_user);
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }

                        // Home is still started when the body is null or caching throws.
                        if(startHome) {
                            startECHome();
                        }
                    }

                    @Override
                    public void onFailure(Call<UserProfileModel> call, Throwable t) {
                        try {
                            if(t != null && t.getMessage() != null)
                                Log.e("UserProfile failed - ", t.getMessage());
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }

                        // A failed profile request still moves on to home when asked, so sign-in
                        // does not stall here.
                        if(startHome) {
                            startECHome();
                        }
                    }
                });
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Hook between loading the profile and opening home. By default it only runs the referral
     * preload.
     */
    protected void startECHome() {
        preloadEvercoss();
    }

    protected void preloadEvercoss() {
        // The referral code is posted only when the resource flag is on, no branding ID is stored
        // yet and a current user is cached. Otherwise home opens at once.
        if(getResources().getBoolean(R.bool.preload_evercoss) && PreferenceUtils.getReferralBrandingID(this) == null
                && GlobalCache.getCurrentUser() != null) {

            ServicesAPI api = ServicesAPI.getInstance();

            api.postReferralCode(GalraRoActivity.this, "ecpreload", new Callback<ReferralCodeModel>() {
                @Override
                public void onResponse(Call<ReferralCodeModel> call, Response<ReferralCodeModel> response) {
                    try {
                        if (response.body() != null) {
                            ReferralCodeModel result = response.body();

                            // The branding ID is stored only when it is present, so a later launch
                            // can retry the post.
                            if (result != null && result.getValue() != null && result.getValue().getBrandingId() != null) {
                                PreferenceUtils.setReferralBrandingID(GalraRoActivity.this, result.getValue().getBrandingId());
                            }
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }

                    // Home opens whether or not a branding ID came back.
                    startHome(null);
                }

                @Override
                public void onFailure(Call<ReferralCodeModel> call, Throwable t) {
                    // Currently even a failed post will be handled this way.
                    startHome(null);
                }
            });
        } else {
            startHome(null);
        }
    }

    /**
     * Granted User Id after authentication.
     */
    private int userId = 0;

}
