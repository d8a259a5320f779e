/*
 * Wraps the app's REST services in one object whose Retrofit client adds a store header and the
 * stored OAuth token to every request. Each endpoint method builds a Retrofit call, enqueues it
 * and passes the outcome to the caller's callback. On an HTTP 401 it asks getOAuthToken for a
 * refresh_token grant and, if that works, runs itself again with the same arguments. Token
 * requests are serialised by the static isRefreshingToken flag. While one is in flight, later
 * getOAuthToken callers wait in callbackQueue and runAllCallbacks answers them all with the same
 * result once it ends.
 */
package com.galraro.android.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galraro.android.data.UserAccountType;
import com.galraro.android.model.AccessTokenModel;
import com.galraro.android.model.AdRulesModel;
import com.galraro.android.model.AuthDeviceRequestModel;
import com.galraro.android.model.DataModel;
import com.galraro.android.model.DbModel;
import com.galraro.android.model.GrantUrlModel;
import com.galraro.android.model.LanguageValueModel;
import com.galraro.android.model.LikeModel;
import com.galraro.android.model.LogModel;
import com.galraro.android.model.Login;
import com.galraro.android.model.LoginModel;
import com.galraro.android.model.PlayTokenModel;
import com.galraro.android.model.ReferralCodeModel;
import com.galraro.android.model.RegisterDeviceRequestModel;
import com.galraro.android.model.ReleaseModel;
import com.galraro.android.model.StakkarModel;
import com.galraro.android.model.StationModel;
import com.galraro.android.model.StationTracksModel;
import com.galraro.android.model.StationVoteModel;
import com.galraro.android.model.TermsModel;
import com.galraro.android.model.TrackExtrasModel;
import com.galraro.android.model.UpdatePasswordRequestModel;
import com.galraro.android.model.UserDetailsRequestModel;
import com.galraro.android.model.UserProfileModel;
import com.galraro.android.model.ValueBooleanModel;
import com.galraro.android.model.ValueIntModel;
import com.galraro.android.model.VersionModel;
import com.galraro.android.model.VoteModel;
import com.galraro.android.util.ApplicationInterfaceUtils;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.OAuthUtil;
import com.galraro.android.util.PlayerCache;
import com.galraro.android.util.PreferenceUtils;
import com.galraro.android.util.SystemInformation;
import com.galraro.android.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Keeps the Retrofit client, the refresh flag and the waiting callbacks in static fields, so every
 * instance made by initialiseAPI shares them, and the newest constructor run overwrites them.
 */
public class ServicesAPI {

    private static Retrofit retrofit;
    /**
     * Retrofit-generated implementation of ServicesInterface; every endpoint method creates its
     * calls from it, so all of them use the client built by the latest constructor run.
     */
    private static ServicesInterface servicesInterface;
    private static ServicesAPI ourInstance;
    /**
     * Callback of the caller that started the token request now in flight. getOAuthToken sets it
     * only when no request is running. Each completion handler calls it before draining
     * callbackQueue, and socialLoginReAuthFailed reports to it as well.
     */
    public static Callback<AccessTokenModel> callback;
    /**
     * Callbacks from getOAuthToken calls made while a token request was already running.
     * runAllCallbacks answers each of them with the same outcome and then empties the list.
     */
    private static ArrayList<Callback<AccessTokenModel>> callbackQueue = new ArrayList<>();
    private static ArrayList<Call> callsQueue = new ArrayList<>();
    /**
     * Set when a token request is enqueued. It is cleared by that request's handlers, by
     * socialLoginReAuth or by socialLoginReAuthFailed. While it is true, getOAuthToken sends
     * nothing and only queues the callback.
     */
    private static Boolean isRefreshingToken = false;
    public static final String FACEBOOK_SECRET = "YOUR_FACEBOOK_SECRET";

    /**
     * Creates the instance on first use. Later calls return the same object until initialiseAPI
     * replaces it.
     */
    public static ServicesAPI getInstance() {

        if(ourInstance == null)
            initialiseAPI();

        return ourInstance;
    }

    /**
     * Always builds a new instance, so the client and base URL are rebuilt from
     * DataModel.buildEnvironment as it is at the time of the call. Older instances also switch to
     * the new client, because the endpoint methods read the static servicesInterface.
     */
    public static void initialiseAPI() {
        ourInstance = new ServicesAPI();
    }

    private ServicesAPI() {

        // The trailing z is a quoted literal, not a time-zone field. Dates must therefore end in a
        // lowercase z, and the time is read in the device's default time zone.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'z'")
                .create();

        // Runs for every request. A token saved later through OAuthUtil.setAccessTokenModel is
        // therefore sent on the next call without rebuilding the client.
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request original = chain.request();

                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder()
                        .header("StoreId", "MD09");

                // When no token is stored, the request goes out with no Authorization header at
                // all.
                AccessTokenModel accessTokenModel = OAuthUtil.getAccessTokenModel();

                if(accessTokenModel != null) {
                    // The value is the token type and the token joined by one space; for example,
                    // type Bearer and token abc give "Bearer abc". addHeader appends rather than
                    // replaces, so an Authorization header already on the request is kept as well.
                    requestBuilder.addHeader("Authorization", accessTokenModel.getTokenType() + " " + accessTokenModel.getAccessToken());
                }

                Request request = requestBuilder.build();

                return chain.proceed(request);
            }
        };

        // Connect, read and write each time out after 30 seconds. A timeout reaches the endpoint
        // callbacks as onFailure, never as a response.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build();

        // The base URL is read only here. A later change of environment takes effect only after
        // initialiseAPI runs again.
        retrofit = new Retrofit.Builder()
                .baseUrl(DataModel.buildEnvironment.getServicesApiURL())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        servicesInterface = retrofit.create(ServicesInterface.class);
    }

    /**
     * Requests a token from grantUrl unless one is already being fetched. In that case the
     * callback is queued and null is returned, so callers must accept a null Call. The result of a
     * started request goes first to the stored main callback and then to every queued one. An
     * invalid_grant error with retryLogin set falls back to a device-account password login. A
     * refresh_token grant with a null refreshToken takes the same fallback.
     */
    public Call<AccessTokenModel> getOAuthToken(final Context context, String grantUrl, final String grantType, final String username, final String password, final String refreshToken, final boolean retryLogin, final Callback<AccessTokenModel> callback) {

        Call<AccessTokenModel> call = null;

        // The flag is raised before the request is enqueued, so callers arriving while it runs
        // take the queueing branch below.
        if(!isRefreshingToken) {
            // Written through this, but the field is static, so it becomes the main callback of
            // this request for every instance.
            this.callback = callback;
            isRefreshingToken = true;
            // The application id goes through Integer.parseInt, so it must be a numeric string.
            call = servicesInterface.getOAuthToken(grantUrl, grantType, username, password, refreshToken, SystemInformation.getDeviceUniqueId(context), Integer.parseInt(ApplicationInterfaceUtils.getApplicationId()));

            addCallsToQueue(call);
            call.enqueue(new Callback<AccessTokenModel>() {
                // Every branch below must end by clearing isRefreshingToken and answering the
                // queue, or later token requests keep queueing. The social-account branch is the
                // one exception.
                @Override
                public void onResponse(final Call<AccessTokenModel> call, final retrofit2.Response<AccessTokenModel> response) {

                    // A null error body means a successful response. The new token is stored
                    // before any callback runs, so a caller that repeats its request at once
                    // already sends the new Authorization header.
                    if(response.errorBody() == null) {
                        isRefreshingToken = false;
                        final AccessTokenModel accessTokenModel = response.body();
                        OAuthUtil.setAccessTokenModel(accessTokenModel);
                        ServicesAPI.this.callback.onResponse(call, response);
                        // Queued callers receive the same call and response object as the main
                        // callback.
                        runAllCallbacks(call, response, null);
                    }
                    else {
                        // Falls back to a fresh login in two cases: retryLogin is set and the
                        // error body's source text contains invalid_grant, or a refresh_token
                        // grant was requested with no refresh token. The second case applies
                        // whatever retryLogin is.
                        if (((retryLogin) && (response.errorBody() != null) && (response.errorBody().source().toString().contains("invalid_grant"))) || ((grantType.equals("refresh_token")) && refreshToken == null)) {

                            // The guest fallback applies only when the user has exactly one login
                            // and it is of device type. For example, a single device login with
                            // value d1 yields d1. A device login plus an email login makes two
                            // entries and leaves deviceUserName null.
                            List<Login> logins = GlobalCache.getCurrentUser().getLogins();
                            String deviceUserName = null;
                            if (logins != null && logins.size() == 1) {
                                for (Login login : logins) {
                                    if(login.getType().equals(UserAccountType.ACCOUNT_DEVICE.getDescription())) {
                                        // Only device account, login guest mode
                                        deviceUserName = login.getValue();
                                        break;
                                    }
                                }
                            }

                            if (deviceUserName != null) {

                                // The second request uses the password grant with the device user
                                // name and the stored device password, with no refresh token,
                                // against the same grant URL. isRefreshingToken stays true until
                                // it completes.
                                Call<AccessTokenModel> refreshCall = servicesInterface.getOAuthToken(grantUrl, "password", deviceUserName, PreferenceUtils.getDevicePwd(context), null, SystemInformation.getDeviceUniqueId(context), Integer.parseInt(ApplicationInterfaceUtils.getApplicationId()));
                                refreshCall.enqueue(new Callback<AccessTokenModel>() {
                                    @Override
                                    public void onResponse(Call<AccessTokenModel> call, retrofit2.Response<AccessTokenModel> response) {
                                        // The flag is cleared and the response is passed on
                                        // whether or not the password login worked. Callers must
                                        // therefore check errorBody themselves.
                                        isRefreshingToken = false;
                                        if (response.errorBody() == null) {
                                            final AccessTokenModel accessTokenModel = response.body();
                                            OAuthUtil.setAccessTokenModel(accessTokenModel);
                                        }

                                        // On failure the main callback still gets onResponse
                                        // carrying the error response, not onFailure.
                                        ServicesAPI.this.callback.onResponse(call, response);
                                        runAllCallbacks(call, response, null);
                                    }

                                    @Override
                                    public void onFailure(Call<AccessTokenModel> call, Throwable t) {
                                        isRefreshingToken = false;
                                        // A transport failure of the password login ends the token
                                        // request the same way, with the Throwable passed to all
                                        // callbacks.
                                        ServicesAPI.this.callback.onFailure(call, t);
                                        runAllCallbacks(call, null, t);
                                    }
                                });

                            } else if (GlobalCache.getCurrentUser().isFacebookUser() == 1 || GlobalCache.getCurrentUser().isTwitterUser() == 1) {
                                // Facebook and Twitter users get no automatic login here. Only the
                                // main callback hears invalid_grant; isRefreshingToken stays true
                                // and the queue is left waiting. Later getOAuthToken calls keep
                                // queueing until socialLoginReAuth or socialLoginReAuthFailed
                                // closes the request.
                                ServicesAPI.this.callback.onFailure(call, new Throwable("invalid_grant"));
                            } else {
                                isRefreshingToken = false;
                                // Clearing the stored token makes the interceptor stop sending an
                                // Authorization header on later requests.
                                OAuthUtil.setAccessTokenModel(null);
                                ServicesAPI.this.callback.onFailure(call, new Throwable("invalid_grant"));
                                // Every queued callback gets its own new Throwable with the
                                // message invalid_grant, and the main callback gets one too.
                                runAllCallbacks(call, null, new Throwable("invalid_grant"));
                            }

                        } else {
                            // Any other error response, such as a 500, or a 400 without
                            // invalid_grant, is passed on as a normal response with its error
                            // body. Callbacks must test errorBody instead of waiting for
                            // onFailure.
                            isRefreshingToken = false;
                            ServicesAPI.this.callback.onResponse(call, response);
                            runAllCallbacks(call, response, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<AccessTokenModel> call, Throwable t) {
                    // Network or conversion failures clear the flag and reach the main and queued
                    // callbacks. Within getOAuthToken, only this path writes an error log.
                    isRefreshingToken = false;
                    ServicesAPI.this.callback.onFailure(call, t);
                    OAuthUtil.sendErrorLog("getOAuthToken", "onFailure", t);
                    runAllCallbacks(call, null, t);
                }
            });
        }
        else {
            // No request is made. This callback is answered later by runAllCallbacks with the
            // outcome of the request already running.
            addCallbackToQueue(callback);
        }

        // Null when the callback was only queued.
        return call;
    }

    /**
     * Fetches the grant URL with no 401 handling and no error log. The caller's callback receives
     * Retrofit's raw outcome, error responses included.
     */
    public Call<GrantUrlModel> getGrantUrl(Callback<GrantUrlModel> callback) {

        Call<GrantUrlModel> call = servicesInterface.grantUrl();

        addCallsToQueue(call);
        call.enqueue(callback);

        return call;
    }

    /**
     * Exchanges a social network token, together with the device's unique id, the application id
     * and a secret, for an access token. A 401 refreshes the token and repeats the whole request
     * with the same arguments. Any other status is reported as onFailure with a null Throwable.
     */
    public Call<AccessTokenModel> putSocialLogin(final Context context, final String type, final String token, final String uniqueId, final String secret, final Callback<AccessTokenModel> callback) {

        Call<AccessTokenModel> call = servicesInterface.socialLogin(type, token, uniqueId, ApplicationInterfaceUtils.getApplicationId(), secret);

        addCallsToQueue(call);
        call.enqueue(new Callback<AccessTokenModel>() {
            @Override
            public void onResponse(final Call<AccessTokenModel> call, final retrofit2.Response<AccessTokenModel> response) {

                // Only exactly 200 counts as success. A 201 or 204 falls through to the failure
                // branch.
                if (response.code() == 200) {

                    // The returned token is stored before the callback runs, just as a successful
                    // getOAuthToken does.
                    OAuthUtil.setAccessTokenModel(response.body());
                    callback.onResponse(call, response);

                } else if (response.code() == 401) {

                    // The refresh uses the stored grant URL and refresh token with retryLogin set.
                    // If a token request is already running, this callback is queued and answered
                    // when that request ends. On success the method calls itself, which builds and
                    // enqueues a new Call. The Call returned to the caller therefore does not
                    // represent the retry, and cancelling it does not stop the retry.
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {
                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                putSocialLogin(context, type, token, uniqueId, secret, callback);
                            }
                            else {
                                // The failure is reported against the original call with a null
                                // Throwable, so callers cannot rely on t being set.
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });

                } else {

                    callback.onFailure(call, null);

                }

                // Runs after every response, successful ones included, with errorBody(), which is
                // null for 2xx responses.
                OAuthUtil.sendErrorLog("putSocialLogin", "onResponse", response.errorBody());
            }

            // Transport failures never trigger a refresh; only an HTTP 401 response does.
            @Override
            public void onFailure(Call<AccessTokenModel> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("putSocialLogin", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Links a social account to the current user and returns the updated profile. Both 200 and 403
     * go to onResponse, so the callback must tell them apart with response.code(); on 403 the body
     * is null. A 401 refreshes the token and repeats the request; other codes become onFailure
     * with a null Throwable.
     */
    public Call<UserProfileModel> putSocialConnect(final Context context, final String type, final String token, final String secret, final Callback<UserProfileModel> callback) {

        Call<UserProfileModel> call = servicesInterface.socialConnect(type, token, secret);

        addCallsToQueue(call);
        call.enqueue(new Callback<UserProfileModel>() {
            @Override
            public void onFailure(Call<UserProfileModel> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("putSocialConnect", "onFailure", t);
            }

            @Override
            public void onResponse(final Call<UserProfileModel> call, retrofit2.Response<UserProfileModel> response) {

                if ((response.code() == 200) || (response.code() == 403)) {
                    callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {
                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                // The repeat sends the same type, token and secret, and answers
                                // the same callback.
                                putSocialConnect(context, type, token, secret, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                } else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("putSocialConnect", "onResponse", response.errorBody());
            }
        });

        return call;
    }

    /**
     * Registers the device described by request and returns the resulting user profile. Only 200
     * counts as success, and a 401 is handled by refreshing the token and sending the request
     * again.
     */
    public Call<UserProfileModel> putRegisterByDevice(final Context context, final RegisterDeviceRequestModel request, final Callback<UserProfileModel> callback) {

        Call<UserProfileModel> call = servicesInterface.registerByDevice(request);

        addCallsToQueue(call);
        call.enqueue(new Callback<UserProfileModel>() {
            @Override
            public void onResponse(final Call<UserProfileModel> call, retrofit2.Response<UserProfileModel> response) {

                if (response.code() == 200) {
                    callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                // The same request object is sent again, so any change the caller
                                // made to it in the meantime is included.
                                putRegisterByDevice(context, request, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                } else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("putRegisterByDevice", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<UserProfileModel> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("putRegisterByDevice", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Loads the profile for userId. The refresh re-reads the grant URL and refresh token from
     * storage at the moment the 401 arrives, not when the method was first called.
     */
    public Call<UserProfileModel> getUserProfile(final Context context, final int userId, final Callback<UserProfileModel> callback) {

        Call<UserProfileModel> call = servicesInterface.userProfile(userId);

        addCallsToQueue(call);
        call.enqueue(new Callback<UserProfileModel>() {
            @Override
            public void onResponse(final Call<UserProfileModel> call, retrofit2.Response<UserProfileModel> response) {

                if (response.code() == 200) {

                    callback.onResponse(call, response);

                } else if (response.code() == 401) {

                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                // After a successful refresh the profile request is repeated from
                                // scratch, so the caller hears only the outcome of the second
                                // attempt.
                                getUserProfile(context, userId, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });

                } else {

                    callback.onFailure(call, null);

                }

                OAuthUtil.sendErrorLog("getUserProfile", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<UserProfileModel> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("getUserProfile", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Asks the service about the terms state for userId. A TermsModel body reaches the callback
     * only on 200.
     */
    public Call<TermsModel> getCheckTerms(final Context context, final int userId, final Callback<TermsModel> callback) {

        Call<TermsModel> call = servicesInterface.checkTerms(userId);

        addCallsToQueue(call);
        call.enqueue(new Callback<TermsModel>() {
            @Override
            public void onResponse(final Call<TermsModel> call, retrofit2.Response<TermsModel> response) {

                if (response.code() == 200) {
                    callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                getCheckTerms(context, userId, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                } else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("getCheckTerms", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<TermsModel> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("getCheckTerms", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Builds a device description from SystemInformation and sends it. callback may be null: every
     * use of it in this method is guarded, so the call can be made without a listener.
     */
    public Call<ValueBooleanModel> postAuthDevice(final Context context, final Callback<ValueBooleanModel> callback) {

        AuthDeviceRequestModel request = new AuthDeviceRequestModel();

        // Only the device type is XML-encoded; the display name carries the same model string
        // unencoded.
        request.setDeviceType(Utils.encodeXml(SystemInformation.getModel()));
        request.setDisplayName(SystemInformation.getModel());
        request.setUniqueId(SystemInformation.getDeviceUniqueId(context));
        request.setDeviceOS(SystemInformation.getDevice());
        request.setLastOSVersion(SystemInformation.getOSVersion());
        // The app version name is turned into a String with String.valueOf before it is sent.
        request.setLastAppVersion(String.valueOf(SystemInformation.getVersionName(context)));
        request.setDeviceManufacturer(SystemInformation.getManufacturer());
        request.setApplicationId(Integer.parseInt(ApplicationInterfaceUtils.getApplicationId()));
        request.setCarrier(SystemInformation.getDeviceCarrier(context));

        Call<ValueBooleanModel> call = servicesInterface.authDevice(request);

        addCallsToQueue(call);
        call.enqueue(new Callback<ValueBooleanModel>() {
            @Override
            public void onResponse(final Call<ValueBooleanModel> call, retrofit2.Response<ValueBooleanModel> response) {

                // The null check is part of the success test. With a null callback, a 200 falls
                // past the 401 test to the guarded else, so nothing is called except the error
                // log.
                if ((callback != null) && (response.code() == 200)) {
                    callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                // The repeat rebuilds the request from SystemInformation instead
                                // of resending the first one.
                                postAuthDevice(context, callback);
                            }
                            else if(callback != null) {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            if(callback != null) {
                                callback.onFailure(call, t);
                            }
                        }
                    });
                } else if(callback != null) {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("postAuthDevice", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<ValueBooleanModel> call, Throwable t) {
                if(callback != null) {
                    callback.onFailure(call, t);
                }
                OAuthUtil.sendErrorLog("postAuthDevice", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Records acceptance of the terms for userId. The Boolean body is passed through unchanged, so
     * a 200 carrying false still arrives in onResponse.
     */
    public Call<Boolean> getAcceptTerms(final Context context, final int userId, final Callback<Boolean> callback) {

        Call<Boolean> call = servicesInterface.acceptTerms(userId);

        addCallsToQueue(call);
        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(final Call<Boolean> call, retrofit2.Response<Boolean> response) {

                if (response.code() == 200) {
                    callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                getAcceptTerms(context, userId, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                } else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("getAcceptTerms", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("getAcceptTerms", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Sends the login request. Like postAuthDevice, it works with a null callback, since the
     * success, refresh and failure paths all check for one.
     */
    public Call<Boolean> postLoginUser(final Context context, final LoginModel request, final Callback<Boolean> callback) {

        Call<Boolean> call = servicesInterface.loginUser(request);

        addCallsToQueue(call);
        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(final Call<Boolean> call, final retrofit2.Response<Boolean> response) {

                if ((callback != null) && (response.code() == 200)) {
                    callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                // The repeat after a refresh sends the same LoginModel instance
                                // again.
                                postLoginUser(context, request, callback);
                            }
                            else if(callback != null) {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            if(callback != null) {
                                callback.onFailure(call, t);
                            }
                        }
                    });
                } else if(callback != null) {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("postLoginUser", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                if(callback != null) {
                    callback.onFailure(call, t);
                }
                OAuthUtil.sendErrorLog("postLoginUser", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Sends changed user details. A 200 reaches the callback only when one was given, and a 401
     * refreshes the token and repeats with the same request object.
     */
    public Call<ValueBooleanModel> patchUpdateMyUserDetails(final Context context, final UserDetailsRequestModel request, final Callback<ValueBooleanModel> callback) {

        Call<ValueBooleanModel> call = servicesInterface.updateMyUserDetails(request);

        addCallsToQueue(call);
        call.enqueue(new Callback<ValueBooleanModel>() {
            @Override
            public void onResponse(final Call<ValueBooleanModel> call, retrofit2.Response<ValueBooleanModel> response) {

                if (response.code() == 200) {
                    if(callback != null)
                        callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                patchUpdateMyUserDetails(context, request, callback);
                            }
                            else if(callback != null) {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            if(callback != null) {
                                callback.onFailure(call, t);
                            }
                        }
                    });
                } else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("patchUpdateMyUserDetails", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<ValueBooleanModel> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("patchUpdateMyUserDetails", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Submits referralCode. The repeat after a refresh sends the same code, so the service may see
     * the code twice if the first attempt had been applied before the 401.
     */
    public Call<ReferralCodeModel> postReferralCode(final Context context, final String referralCode, final Callback<ReferralCodeModel> callback) {

        Call<ReferralCodeModel> call = servicesInterface.addReferralCode(referralCode);

        addCallsToQueue(call);
        call.enqueue(new Callback<ReferralCodeModel>() {
            @Override
            public void onResponse(final Call<ReferralCodeModel> call, final retrofit2.Response<ReferralCodeModel> response) {

                if (response.code() == 200) {
                    callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                postReferralCode(context, referralCode, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                } else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("postReferralCode", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<ReferralCodeModel> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("postReferralCode", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Checks the app version for the given application id. Unlike postAuthDevice, the id is passed
     * on as a string, not parsed.
     */
    public Call<VersionModel> getVersion(final Context context, final String applicationId, final Callback<VersionModel> callback) {

        Call<VersionModel> call = servicesInterface.checkVersion(applicationId);

        addCallsToQueue(call);
        call.enqueue(new Callback<VersionModel>() {
            @Override
            public void onResponse(final Call<VersionModel> call, retrofit2.Response<VersionModel> response) {

                if (response.code() == 200) {
                    callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                getVersion(context, applicationId, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                } else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("getVersion", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<VersionModel> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("getVersion", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Fetches the user's recently played stations and hands the list over as the service returned
     * it. A 401 refreshes the token and fetches again.
     */
    public Call<List<StationModel>> getLastPlayed(final Context context, final Callback<List<StationModel>> callback) {

        Call<List<StationModel>> call = servicesInterface.lastPlayed();

        addCallsToQueue(call);
        call.enqueue(new Callback<List<StationModel>>() {
            @Override
            public void onResponse(final Call<List<StationModel>> call, retrofit2.Response<List<StationModel>> response) {

                if (response.code() == 200) {
                    callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {
                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {

                            if(response.errorBody() == null) {
                                getLastPlayed(context, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }

                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                } else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("getLastPlayed", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<List<StationModel>> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("getLastPlayed", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Fetches count tracks for stationId, passing trackHash through, then fills in cover images
     * from MetadataAPI before answering. The caller hears back only after both requests finish. If
     * the metadata request fails, the whole result becomes onFailure, even though the track list
     * itself arrived.
     */
    public Call<List<StationTracksModel>> getStationTracks(final Context context, final int stationId, final int count, final String trackHash, final Callback<List<StationTracksModel>> callback) {

        Call<List<StationTracksModel>> call = servicesInterface.stationTracks(stationId, count,trackHash);

        addCallsToQueue(call);
        call.enqueue(new Callback<List<StationTracksModel>>() {
            @Override
            public void onFailure(Call<List<StationTracksModel>> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("getStationTracks", "onFailure", t);
            }

            @Override
            public void onResponse(final Call<List<StationTracksModel>> call, final retrofit2.Response<List<StationTracksModel>> response) {
                if ((response.code() == 200)) {
                    // Release ids are collected in track order. Two tracks from the same release
                    // add the same id twice.
                    ArrayList<Integer> releaseIds = new ArrayList<>();

                    final List<StationTracksModel> stationTracks = response.body();

                    for (StationTracksModel track : stationTracks) {
                        releaseIds.add(track.getTrack().getReleaseId());
                    }

                    // Images come from one further request to MetadataAPI covering every collected
                    // id.
                    MetadataAPI.getInstance().getReleasesMultiple(releaseIds, new Callback<List<ReleaseModel>>() {

                        @Override
                        public void onResponse(Call<List<ReleaseModel>> releasesCall, retrofit2.Response<List<ReleaseModel>> responseReleases) {

                            if(responseReleases.errorBody() == null) {
                                // For each track, the first release with an equal id supplies the
                                // image. equals compares the boxed ids by value, and a track with
                                // no matching release keeps its current image. For example, tracks
                                // with release ids 7, 7 and 9 and releases 7 and 9 give both
                                // 7-tracks the image of release 7.
                                for (StationTracksModel track : stationTracks) {
                                    for(ReleaseModel release : responseReleases.body()) {
                                        if (track.getTrack().getReleaseId().equals(release.getReleaseId())) {
                                            track.getTrack().setImage(release.getImage());
                                            break;
                                        }
                                    }
                                }

                                // The callback receives the original tracks response. Its body
                                // list holds the same objects that were just updated, so the
                                // images are already in it.
                                callback.onResponse(call, response);
                            }
                            else {
                                // An error response from the metadata request becomes onFailure
                                // with a null Throwable.
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<List<ReleaseModel>> releasesCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {
                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {

                            if(response.errorBody() == null) {
                                // The repeat after a refresh runs both requests again, the track
                                // list and then the metadata.
                                getStationTracks(context, stationId, count, trackHash, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }

                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                } else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("getStationTracks", "onResponse", response.errorBody());
            }
        });

        return call;
    }

    /**
     * Requests extras for a track change on the current station, reading station and track ids
     * from PlayerCache. With firstCall, the previous id is 0 and the current one is the playing
     * track. Otherwise the playing track becomes the previous id and the next entry in the track
     * list becomes the current one.
     */
    public Call<TrackExtrasModel> getStationTrackExtras(final Context context, final boolean firstCall, final Callback<TrackExtrasModel> callback) {

        // Any id that cannot be read stays 0, and 0 is what gets sent.
        int currentStationId = 0;
        int prevTrackId = 0;
        int currTrackId = 0;

        try {

            currentStationId = PlayerCache.getCurrentStation(context).getStationId();

            if(firstCall) {
                currTrackId = PlayerCache.getCurrentTrack(context).getTrackId();
            }
            else {

                prevTrackId = PlayerCache.getCurrentTrack(context).getTrackId();

                try {
                    // The next track sits at the current index plus one. At the end of the list,
                    // for example index 4 of five tracks, get(5) throws, so currTrackId stays 0
                    // while prevTrackId is already set.
                    currTrackId = PlayerCache.getCurrentTracks(context).get(PlayerCache.getCurrentIndex(context) + 1).getTrackId();
                } catch (IndexOutOfBoundsException ignored) {}
            }

        } catch (Exception e) {
            // Any other failure, such as a missing current station or track, is only printed. The
            // request is still sent with whatever ids were read before the failure; for example,
            // all three are 0 if the station lookup failed.
            e.printStackTrace();
        }

        // The device id comes from UserProfileModel for the given context.
        Call<TrackExtrasModel> call = servicesInterface.stationTrackExtras(currentStationId, UserProfileModel.getCurrentDeviceId(context), prevTrackId, currTrackId);

        addCallsToQueue(call);
        call.enqueue(new Callback<TrackExtrasModel>() {
            @Override
            public void onResponse(final Call<TrackExtrasModel> call, final retrofit2.Response<TrackExtrasModel> response) {

                if(response.code() == 200) {
                    callback.onResponse(call, response);
                }
                else {
                    if(response.code() == 401) {
                        ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {
                            @Override
                            public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {

                                if(response.errorBody() == null) {
                                    // The repeat recomputes the ids from PlayerCache, so if
                                    // playback moved on during the refresh, the new position is
                                    // used.
                                    getStationTrackExtras(context, firstCall, callback);
                                }
                                else {
                                    callback.onFailure(call, null);
                                }
                            }

                            @Override
                            public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                                callback.onFailure(call, t);
                            }
                        });
                    }
                    else {
                        callback.onFailure(call, null);
                    }
                }

                OAuthUtil.sendErrorLog("getStationTrackExtras", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<TrackExtrasModel> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("getStationTrackExtras", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Wraps a single vote on trackId into a one-element list for putStationVote. The vote and its
     * target type are sent as the Constants texts Like and Track.
     */
    public Call<List<StationVoteModel>> stationLikeTrack(final Context context, final int stationId, final int trackId, final Callback<List<StationVoteModel>> callback) {
        VoteModel vote = new VoteModel(trackId, Constants.VOTE_LIKE.toString(), Constants.VOTE_TRACK.toString());
        ArrayList<VoteModel> votes = new ArrayList<>();
        votes.add(vote);

        return putStationVote(context, stationId, votes, callback);
    }

    /**
     * Same as stationLikeTrack, but with the Dislike value.
     */
    public Call<List<StationVoteModel>> stationDislikeTrack(final Context context, final int stationId, final int trackId, final Callback<List<StationVoteModel>> callback) {
        VoteModel vote = new VoteModel(trackId, Constants.VOTE_DISLIKE.toString(), Constants.VOTE_TRACK.toString());
        ArrayList<VoteModel> votes = new ArrayList<>();
        votes.add(vote);

        return putStationVote(context, stationId, votes, callback);
    }

    /**
     * Sends a one-element vote list with the Delete value for trackId.
     */
    public Call<List<StationVoteModel>> stationDeleteVote(final Context context, final int stationId, final int trackId, final Callback<List<StationVoteModel>> callback) {
        VoteModel vote = new VoteModel(trackId, Constants.VOTE_DELETE.toString(), Constants.VOTE_TRACK.toString());
        ArrayList<VoteModel> votes = new ArrayList<>();
        votes.add(vote);

        return putStationVote(context, stationId, votes, callback);
    }

    /**
     * Sends votes for stationId. On 200, it saves the first vote's id and value through
     * DbModel.saveCurrentTrackVote before answering, so local state is written before the caller
     * is told. Only the first vote is stored, even when the list holds several.
     */
    private Call<List<StationVoteModel>> putStationVote(final Context context, final int stationId, final List<VoteModel> votes, final Callback<List<StationVoteModel>> callback) {

        Call<List<StationVoteModel>> call = servicesInterface.stationVote(stationId, votes);

        addCallsToQueue(call);
        call.enqueue(new Callback<List<StationVoteModel>>() {
            @Override
            public void onResponse(final Call<List<StationVoteModel>> call, final retrofit2.Response<List<StationVoteModel>> response) {

                if (response.code() == 200) {

                    // errorBody is null on any 200, so the real guard is a non-null, non-empty
                    // list. An empty list skips the save but still reports success.
                    if ((response.errorBody() == null) && (votes != null) && (votes.size() > 0)) {
                        VoteModel vote = votes.get(0);
                        // A null first element skips the save; the callback is still called.
                        if (vote != null)
                            DbModel.saveCurrentTrackVote(context, votes.get(0).getId(), votes.get(0).getVote());
                    }

                    callback.onResponse(call, response);

                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                // The repeat sends the same vote list, and on success the local
                                // save happens then.
                                putStationVote(context, stationId, votes, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                } else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("putStationVote", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<List<StationVoteModel>> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("putStationVote", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Lists the current user's votes on stationId, filtered by type and voteType. A 404 goes to
     * onResponse like a 200 but with a null body, so callers must detect an empty result from the
     * code or the body.
     */
    public Call<List<LikeModel>> getStationUserVotes(final Context context, final int stationId, final String type, final String voteType, final Callback<List<LikeModel>> callback) {

        // The user id is read when the method is called, and again on each repeat after a refresh.
        UserProfileModel currentUser = UserProfileModel.currentUser();

        Call<List<LikeModel>> call = servicesInterface.stationUserVotes(stationId, type, currentUser.getUserId(), voteType);

        addCallsToQueue(call);
        call.enqueue(new Callback<List<LikeModel>>() {
            @Override
            public void onFailure(Call<List<LikeModel>> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("getStationUserVotes", "onFailure", t);
            }

            @Override
            public void onResponse(final Call<List<LikeModel>> call, final retrofit2.Response<List<LikeModel>> response) {
                if ((response.code() == 200) || (response.code() == 404)) {
                    callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                getStationUserVotes(context, stationId, type, voteType, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                } else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("getStationUserVotes", "onResponse", response.errorBody());
            }
        });

        return call;
    }

    /**
     * Creates or finds a station from a seed id and type. 200, 201 and 404 all go to onResponse,
     * so the callback must branch on the code; on 404 the body is null.
     */
    public Call<StationModel> postAddBySeed(final Context context, final int seedId, final String seedType, final Callback<StationModel> callback) {

        Call<StationModel> call = servicesInterface.addBySeed(seedId, seedType);

        addCallsToQueue(call);
        call.enqueue(new Callback<StationModel>() {
            @Override
            public void onFailure(Call<StationModel> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("postAddBySeed", "onFailure", t);
            }

            @Override
            public void onResponse(final Call<StationModel> call, final retrofit2.Response<StationModel> response) {
                if ((response.code() == 200) || (response.code() == 201) || (response.code() == 404)) {
                    callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                postAddBySeed(context, seedId, seedType, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                } else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("postAddBySeed", "onResponse", response.errorBody());
            }
        });

        return call;
    }

    /**
     * Lists stations for the current device. The Integer device id comes from UserProfileModel
     * when the method is called and is read again on a repeat.
     */
    public Call<List<StationModel>> getUnlockedStations(final Context context, final Callback<List<StationModel>> callback) {

        Integer deviceId = UserProfileModel.getCurrentDeviceId(context);

        Call<List<StationModel>> call = servicesInterface.unlockedStations(deviceId);

        addCallsToQueue(call);
        call.enqueue(new Callback<List<StationModel>>() {
            @Override
            public void onResponse(final Call<List<StationModel>> call, final retrofit2.Response<List<StationModel>> response) {

                if (response.code() == 200) {
                    callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall,  retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                getUnlockedStations(context, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                }
                else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("getUnlockedStations", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<List<StationModel>> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("getUnlockedStations", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Loads the LanguageValueModel for stationId. Only a 200 gives the callback a body; other
     * codes besides 401 end in onFailure.
     */
    public Call<LanguageValueModel> getUserCover(final Context context, final int stationId, final Callback<LanguageValueModel> callback) {

        Call<LanguageValueModel> call = servicesInterface.getUserCover(stationId);

        addCallsToQueue(call);
        call.enqueue(new Callback<LanguageValueModel>() {
            @Override
            public void onResponse(final Call<LanguageValueModel> call, retrofit2.Response<LanguageValueModel> response) {

                if (response.code() == 200) {
                    callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                getUserCover(context, stationId, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                } else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("getUserCover", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<LanguageValueModel> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("getUserCover", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Asks how many skips remain for a station and device pair. Both ids come from the caller, not
     * from PlayerCache or UserProfileModel.
     */
    public Call<ValueIntModel> getSkipsRemaining(final Context context, final int stationId, final int deviceId, final Callback<ValueIntModel> callback) {

        Call<ValueIntModel> call = servicesInterface.skipsRemaining(stationId, deviceId);

        addCallsToQueue(call);
        call.enqueue(new Callback<ValueIntModel>() {
            @Override
            public void onResponse(final Call<ValueIntModel> call, final retrofit2.Response<ValueIntModel> response) {

                if (response.code() == 200) {
                    callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {

                            if(response.errorBody() == null) {
                                getSkipsRemaining(context, stationId, deviceId, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                }
                else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("getSkipsRemaining", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<ValueIntModel> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("getSkipsRemaining", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Requests a PlayTokenModel for trackId on deviceId. The token is handed to the caller
     * unchanged, and a 401 repeats the request after a refresh.
     */
    public Call<PlayTokenModel> postPlayToken(final Context context, final int deviceId, final int trackId, final Callback<PlayTokenModel> callback) {

        Call<PlayTokenModel> call = servicesInterface.playToken(deviceId, trackId);

        addCallsToQueue(call);
        call.enqueue(new Callback<PlayTokenModel>() {
            @Override
            public void onResponse(final Call<PlayTokenModel> call, final retrofit2.Response<PlayTokenModel> response) {

                if(response.code() == 200) {
                    callback.onResponse(call, response);
                }
                else if(response.code() == 401){
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                postPlayToken(context, deviceId, trackId, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                }
                else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("postPlayToken", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<PlayTokenModel> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("postPlayToken", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Resolves a stream location for trackId on deviceId using the token the caller supplies. The
     * body is delivered as a String, and a repeat after a refresh sends the same token.
     */
    public Call<String> postStreamLocation(final Context context, final int deviceId, final int trackId, final String token, final Callback<String> callback) {

        Call<String> call = servicesInterface.streamLocation(deviceId, trackId, token);

        addCallsToQueue(call);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(final Call<String> call, final retrofit2.Response<String> response) {

                if(response.code() == 200) {
                    callback.onResponse(call, response);
                }
                else {
                    if(response.code() == 401){
                        ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                            @Override
                            public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                                if(response.errorBody() == null) {
                                    postStreamLocation(context, deviceId, trackId, token, callback);
                                }
                                else {
                                    callback.onFailure(call, null);
                                }
                            }

                            @Override
                            public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                                callback.onFailure(call, t);
                            }
                        });
                    }
                    else {
                        callback.onFailure(call, null);
                    }
                }

                OAuthUtil.sendErrorLog("postStreamLocation", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("postStreamLocation", "onFailure", t);
            }

        });

        return call;
    }

    /**
     * Reports a play described by log for the current device. A repeat re-reads the device id and
     * sends the same log object.
     */
    public Call<ValueBooleanModel> postLogPlay(final Context context, final LogModel log, final Callback<ValueBooleanModel> callback) {

        Integer deviceId = UserProfileModel.getCurrentDeviceId(context);

        Call<ValueBooleanModel> call = servicesInterface.logPlay(deviceId, log);

        addCallsToQueue(call);
        call.enqueue(new Callback<ValueBooleanModel>() {
            @Override
            public void onResponse(final Call<ValueBooleanModel> call, final retrofit2.Response<ValueBooleanModel> response) {

                if (response.code() == 200) {
                    callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {

                            if(response.errorBody() == null) {
                                postLogPlay(context, log, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                } else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("postLogPlay", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<ValueBooleanModel> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("postLogPlay", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Changes the password with the given request. A 401 refreshes the token and sends the same
     * request again, so it reaches the service twice when the first attempt was refused for
     * authorisation.
     */
    public Call<ValueBooleanModel> postUpdatePassword(final Context context, final UpdatePasswordRequestModel request, final Callback<ValueBooleanModel> callback) {

        Call<ValueBooleanModel> call = servicesInterface.updatePassword(request);

        addCallsToQueue(call);
        call.enqueue(new Callback<ValueBooleanModel>() {
            @Override
            public void onResponse(final Call<ValueBooleanModel> call, final retrofit2.Response<ValueBooleanModel> response) {
                if (response.code() == 200) {
                    callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                postUpdatePassword(context, request, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                } else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("postUpdatePassword", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<ValueBooleanModel> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("postUpdatePassword", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Starts password recovery for username. 200, 400 and 404 all reach onResponse with a Void
     * body, so the outcome can be seen only through response.code().
     */
    public Call<Void> getForgotPassword(final Context context, final String username, final Callback<Void> callback) {

        Call<Void> call = servicesInterface.forgotPassword(username);

        addCallsToQueue(call);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("getForgotPassword", "onFailure", t);
            }

            @Override
            public void onResponse(final Call<Void> call, final retrofit2.Response<Void> response) {
                if ((response.code() == 200) || (response.code() == 400) || (response.code() == 404)) {
                    callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                getForgotPassword(context, username, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                } else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("getForgotPassword", "onResponse", response.errorBody());
            }
        });

        return call;
    }

    /**
     * Checks username. A 404 counts as an answer alongside 200 and carries a null body, so the
     * caller must read the code to know which it got.
     */
    public Call<ValueBooleanModel> getCheckUsername(final Context context, final String username, final Callback<ValueBooleanModel> callback) {

        Call<ValueBooleanModel> call = servicesInterface.checkUsername(username);

        addCallsToQueue(call);
        call.enqueue(new Callback<ValueBooleanModel>() {
            @Override
            public void onFailure(Call<ValueBooleanModel> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("getCheckUsername", "onFailure", t);
            }

            @Override
            public void onResponse(final Call<ValueBooleanModel> call, final retrofit2.Response<ValueBooleanModel> response) {
                if ((response.code() == 200) || (response.code() == 404)) {
                    callback.onResponse(call, response);
                } else if (response.code() == 401) {
                    ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                        @Override
                        public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                            if(response.errorBody() == null) {
                                getCheckUsername(context, username, callback);
                            }
                            else {
                                callback.onFailure(call, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                            callback.onFailure(call, t);
                        }
                    });
                } else {
                    callback.onFailure(call, null);
                }

                OAuthUtil.sendErrorLog("getCheckUsername", "onResponse", response.errorBody());
            }
        });

        return call;
    }

    /**
     * Resolves a stream location String for stakkarId. A 401 refreshes the token and requests
     * again; other non-200 codes end in onFailure with a null Throwable.
     */
    public Call<String> getStakkarsStreamLocation(final Context context, final int stakkarId, final Callback<String> callback) {

        Call<String> call = servicesInterface.stakkarStreamLocation(stakkarId);

        addCallsToQueue(call);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(final Call<String> call, final retrofit2.Response<String> response) {

                if(response.code() == 200) {
                    callback.onResponse(call, response);
                }
                else {
                    if(response.code() == 401){
                        ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                            @Override
                            public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                                if(response.errorBody() == null) {
                                    getStakkarsStreamLocation(context, stakkarId, callback);
                                }
                                else {
                                    callback.onFailure(call, null);
                                }
                            }

                            @Override
                            public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                                callback.onFailure(call, t);
                            }
                        });
                    }
                    else {
                        callback.onFailure(call, null);
                    }
                }

                OAuthUtil.sendErrorLog("getStakkarsStreamLocation", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("getStakkarsStreamLocation", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Registers deviceToken for deviceId and passes the Boolean body through as received.
     */
    public Call<Boolean> setDeviceMessageToken(final Context context, final int deviceId, final String deviceToken, final Callback<Boolean> callback) {

        Call<Boolean> call = servicesInterface.deviceMessageToken(deviceId, deviceToken);

        addCallsToQueue(call);
        call.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(final Call<Boolean> call, final retrofit2.Response<Boolean> response) {

                if(response.code() == 200) {
                    callback.onResponse(call, response);
                }
                else {
                    if(response.code() == 401){
                        ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                            @Override
                            public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                                if(response.errorBody() == null) {
                                    setDeviceMessageToken(context, deviceId, deviceToken, callback);
                                }
                                else {
                                    callback.onFailure(call, null);
                                }
                            }

                            @Override
                            public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                                callback.onFailure(call, t);
                            }
                        });
                    }
                    else {
                        callback.onFailure(call, null);
                    }
                }

                OAuthUtil.sendErrorLog("setDeviceMessageToken", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("setDeviceMessageToken", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Loads the StakkarModel for stakkarId. The context is used only to read the grant URL and
     * refresh token when a 401 arrives.
     */
    public Call<StakkarModel> getStakkars(final Context context, final int stakkarId, final Callback<StakkarModel> callback) {

        Call<StakkarModel> call = servicesInterface.getStakkars(stakkarId);

        addCallsToQueue(call);
        call.enqueue(new Callback<StakkarModel>() {
            @Override
            public void onResponse(final Call<StakkarModel> call, final retrofit2.Response<StakkarModel> response) {

                if(response.code() == 200) {
                    callback.onResponse(call, response);
                }
                else {
                    if(response.code() == 401){
                        ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                            @Override
                            public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                                if(response.errorBody() == null) {
                                    getStakkars(context, stakkarId, callback);
                                }
                                else {
                                    callback.onFailure(call, null);
                                }
                            }

                            @Override
                            public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                                callback.onFailure(call, t);
                            }
                        });
                    }
                    else {
                        callback.onFailure(call, null);
                    }
                }

                OAuthUtil.sendErrorLog("getStakkars", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<StakkarModel> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("getStakkars", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Loads the ad rules. The request itself takes no arguments; context serves only the refresh
     * on 401.
     */
    public Call<AdRulesModel> getAdRules(final Context context, final Callback<AdRulesModel> callback) {

        Call<AdRulesModel> call = servicesInterface.getAdRules();

        addCallsToQueue(call);
        call.enqueue(new Callback<AdRulesModel>() {
            @Override
            public void onResponse(final Call<AdRulesModel> call, final retrofit2.Response<AdRulesModel> response) {

                if(response.code() == 200) {
                    callback.onResponse(call, response);
                }
                else {
                    if(response.code() == 401){
                        ServicesAPI.getInstance().getOAuthToken(context, PreferenceUtils.getGrantURL(context), "refresh_token", null, null, OAuthUtil.getRefreshToken(context), true, new Callback<AccessTokenModel>() {

                            @Override
                            public void onResponse(Call<AccessTokenModel> grantCall, retrofit2.Response<AccessTokenModel> response) {
                                if(response.errorBody() == null) {
                                    getAdRules(context, callback);
                                }
                                else {
                                    callback.onFailure(call, null);
                                }
                            }

                            @Override
                            public void onFailure(Call<AccessTokenModel> grantCall, Throwable t) {
                                callback.onFailure(call, t);
                            }
                        });
                    }
                    else {
                        callback.onFailure(call, null);
                    }
                }

                OAuthUtil.sendErrorLog("getAdRules", "onResponse", response.errorBody());
            }

            @Override
            public void onFailure(Call<AdRulesModel> call, Throwable t) {
                callback.onFailure(call, t);
                OAuthUtil.sendErrorLog("getAdRules", "onFailure", t);
            }
        });

        return call;
    }

    /**
     * Takes the same instance lock as runAllCallbacks, so on one instance an add never overlaps
     * the loop that answers and clears the list.
     */
    private synchronized void addCallbackToQueue(Callback<AccessTokenModel> callback) {
        callbackQueue.add(callback);
    }

    private synchronized void addCallsToQueue(Call call) {
    }

    /**
     * Answers every queued callback with one outcome. A non-null response goes to onResponse even
     * when it is an error response; otherwise onFailure receives t, which may itself be null. The
     * list is then cleared, so each queued callback is called once per drain, and an empty queue
     * does nothing.
     */
    private synchronized void runAllCallbacks(Call<AccessTokenModel> call, retrofit2.Response<AccessTokenModel> response, Throwable t) {

        if (callbackQueue.size() > 0) {
            if (response != null) {
                for (Callback<AccessTokenModel> callback : callbackQueue) {
                    callback.onResponse(call, response);
                }
            } else {
                for (Callback<AccessTokenModel> callback : callbackQueue) {
                    callback.onFailure(call, t);
                }
            }

            // Clearing after the loops, not inside them, keeps the list unchanged while it is
            // being iterated.
            clearCallbackQueue();
        }
    }

    /**
     * Drops the waiting callbacks without calling them. Unlike the queue methods above, it takes
     * no lock.
     */
    public void clearCallbackQueue() {
        callbackQueue.clear();
    }

    /**
     * Finishes a token request that getOAuthToken left open for a social account by logging in
     * again with the social token. Whatever the outcome, it clears isRefreshingToken and stores
     * the new token on success. It then tells the given callback, if there is one, and drains
     * callbackQueue with the same result.
     */
    public void socialLoginReAuth(final Context context, final String type, final String token, final String secret, final Callback<AccessTokenModel> callback) {
        // The device's unique id is supplied here, so callers pass only the social type, token and
        // secret.
        putSocialLogin(context, type, token, SystemInformation.getDeviceUniqueId(context), secret, new Callback<AccessTokenModel>() {
            @Override
            public void onResponse(final Call<AccessTokenModel> call, final retrofit2.Response<AccessTokenModel> response) {
                isRefreshingToken = false;
                if(response.errorBody() == null) {
                    final AccessTokenModel accessTokenModel = response.body();
                    OAuthUtil.setAccessTokenModel(accessTokenModel);
                }

                if (callback != null)
                    callback.onResponse(call, response);
                // The queue gets the response even when it carries an error body, so waiting
                // callers must check errorBody themselves.
                runAllCallbacks(call, response, null);
            }

            @Override
            public void onFailure(Call<AccessTokenModel> call, Throwable t) {
                isRefreshingToken = false;
                if(callback != null)
                    callback.onFailure(call, t);
                runAllCallbacks(call, null, t);
            }
        });
    }

    /**
     * Ends an open token request without a new token. The stored main callback and every queued
     * one get onFailure with a null call and a null Throwable, so their handlers must accept both
     * being null.
     */
    public void socialLoginReAuthFailed() {
        isRefreshingToken = false;
        if(callback != null)
            callback.onFailure(null, null);
        runAllCallbacks(null, null, null);
    }

    /**
     * Text values for votes and vote targets. toString returns the text; for example,
     * VOTE_LIKE.toString() gives Like, which is the value VoteModel receives.
     */
    public enum Constants {

        VOTE_LIKE("Like"),
        VOTE_LIKED("Liked"),
        VOTE_DELETE("Delete"),
        VOTE_DISLIKE("Dislike"),
        VOTE_DISLIKED("Disliked"),
        VOTE_ANY("Any"),
        VOTE_TRACK("Track"),
        VOTE_ARTIST("Artist");

        private final String text;

        Constants(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
