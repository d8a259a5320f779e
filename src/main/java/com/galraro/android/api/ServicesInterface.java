/*
 * Declares the services endpoints: OAuth token retrieval, version and terms checks, device and
 * user registration, social login, play logging, station lookups and votes, track and stream
 * retrieval, and page items. Requests are sent by a Retrofit proxy built from it, with relative
 * paths resolved against its base URL, except getOAuthToken, whose full URL is passed at call time
 * through @Url. getOAuthToken is form-encoded, so each @Field becomes a form pair and null fields
 * are left out, letting callers send only the fields their grant type needs; the two @Header
 * values go out as UniqueId and ApplicationId.
 */
package com.galraro.android.api;

import com.galraro.android.model.AccessTokenModel;
import com.galraro.android.model.AdRulesModel;
import com.galraro.android.model.AuthDeviceRequestModel;
import com.galraro.android.model.GrantUrlModel;
import com.galraro.android.model.LanguageValueModel;
import com.galraro.android.model.LikeModel;
import com.galraro.android.model.LogModel;
import com.galraro.android.model.LoginModel;
import com.galraro.android.model.PageItemModel;
import com.galraro.android.model.PlayTokenModel;
import com.galraro.android.model.ReferralCodeModel;
import com.galraro.android.model.RegisterDeviceRequestModel;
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

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit interface for the services API
 */
public interface ServicesInterface {

    //region Authentication

        //region OAuth
        @FormUrlEncoded
        @POST
        Call<AccessTokenModel> getOAuthToken(@Url String url,
                                            @Field("grant_type") String grantType,
                                            @Field ("username") String username,
                                            @Field ("password") String password,
                                            @Field ("refresh_token") String refreshToken,
                                            @Header("UniqueId") String uniqueId,
                                            @Header("ApplicationId") int applicationId);
        //endregion

        //region Authentication
        @GET("application/checkversion")
        Call<VersionModel> checkVersion(@Query("ApplicationID") String applicationId);

        /**
         * A POST with no body; the referral code travels only as a query parameter.
         */
        @POST("users/addreferralcode")
        Call<ReferralCodeModel> addReferralCode(@Query("code") String code);

        /**
         * userId fills the {id} segment; acceptTerms on the next line also uses GET and reads a
         * bare Boolean.
         */
        @GET("users/{id}/terms")
        Call<TermsModel> checkTerms(@Path("id") int userId);

        @GET("users/{id}/acceptterms")
        Call<Boolean> acceptTerms(@Path("id") int userId);

        /**
         * A PUT with both values in the query string and no body.
         */
        @PUT("users/setdevicemessagetoken")
        Call<Boolean> deviceMessageToken(@Query("deviceId") int deviceId,
                                         @Query("token") String token);

        /**
         * AuthDeviceRequestModel is serialised as the JSON body.
         */
        @POST("users/me/device")
        Call<ValueBooleanModel> authDevice(@Body AuthDeviceRequestModel model);

        /**
         * The username is placed in the path, URL-encoded by Retrofit.
         */
        @GET("users/usernames/{username}")
        Call<ValueBooleanModel> checkUsername(@Path("username") String userName);

        /**
         * A PUT whose JSON body is the registration model; the response is decoded as a user
         * profile.
         */
        @PUT("users/registerbydevice")
        Call<UserProfileModel> registerByDevice(@Body RegisterDeviceRequestModel model);

        /**
         * All five values, secret included, go in the query string of a PUT, and the response is
         * an access token, the same type getOAuthToken returns.
         */
        @PUT("users/sociallogin")
        Call<AccessTokenModel> socialLogin(@Query("type") String socialType,
                                            @Query("token") String token,
                                            @Query("uniqueId") String uniqueId,
                                            @Query("applicationId") String applicationId,
                                            @Query("secret") String secret);
        /**
         * Same query-string form as socialLogin minus the device and application ids, returning
         * the updated profile.
         */
        @PUT("users/socialconnect")
        Call<UserProfileModel> socialConnect(@Query("type") String socialType,
                                             @Query("token") String token,
                                             @Query("secret") String secret);

        /**
         * Void response, so only the HTTP status tells whether the request succeeded.
         */
        @GET("users/forgotpassword")
        Call<Void> forgotPassword(@Query("username") String userName);

        /**
         * deviceId is a boxed Integer, yet a null makes Retrofit throw when building the request,
         * since path values can't be null.
         */
        @POST("plays/{deviceId}")
        Call<ValueBooleanModel> logPlay(@Path("deviceId") Integer deviceId,
                                         @Body LogModel logModel);

        /**
         * Returns a bare JSON boolean rather than a wrapper model.
         */
        @POST("users/login")
        Call<Boolean> loginUser(@Body LoginModel loginModel);

        /**
         * No parameters; the rules come back as one AdRulesModel.
         */
        @GET("users/getadrules")
        Call<AdRulesModel> getAdRules();
        //endregion

    //endregion

    //region Application
    @GET("application/grantURL")
    Call<GrantUrlModel> grantUrl();

    //endregion

    //region Radio Station Services

    @POST("stations/addbyseed")
    Call<StationModel> addBySeed(@Query("id") int id,
                                 @Query("type") String type);

    /**
     * The path names no user, so the server must identify the caller by other means than the URL.
     */
    @GET("stations/getmylastplayed")
    Call<List<StationModel>> lastPlayed();

    /**
     * Two path segments, station id then device id, in that order.
     */
    @GET("stations/{id}/{deviceId}/skipsremaining")
    Call<ValueIntModel> skipsRemaining(@Path("id") int id,
                                       @Path("deviceId") int deviceId);

    // Get stakkars
    @GET("stakkars/{id}")
    Call<StakkarModel> getStakkars(@Path("id") int id);

    // Get stakkar streamLocation
    @GET("stakkars/{id}/streamlocation")
    Call<String> stakkarStreamLocation(@Path("id") int id);


    // User Services
    @GET("users/{id}/profile")
    Call<UserProfileModel> userProfile(@Path("id") int id);

    // Updating user profile
    @PATCH("users/me/details")
    Call<ValueBooleanModel> updateMyUserDetails(@Body UserDetailsRequestModel model);

    /**
     * POST here, while updateMyUserDetails above uses PATCH on users/me/details.
     */
    @POST("users/me/password")
    Call<ValueBooleanModel> updatePassword(@Body UpdatePasswordRequestModel model);

    // Get user cover
    @GET("stations/{id}/getusercover")
    Call<LanguageValueModel> getUserCover(@Path("id") int stationId);

    /**
     * A POST without a body; count and trackHash are query parameters, and a null trackHash is
     * omitted.
     */
    @POST("stations/{id}/gettracks")
    Call<List<StationTracksModel>> stationTracks(@Path("id") int stationId,
                                                 @Query("count") int count,
                                                 @Query("trackHash") String trackHash);

    //Get user unlocked stations
    @GET("stations/unlockedstations")
    Call<List<StationModel>> unlockedStations(@Query("deviceId") int deviceId);

    /**
     * prevTrackId and nextTrackId are boxed so either can be null and left out of the query, while
     * deviceId is always sent.
     */
    @GET("stations/{id}/trackextras")
    Call<TrackExtrasModel> stationTrackExtras(@Path("id") int stationId,
                                              @Query("deviceId") int deviceId,
                                              @Query("prevTrackId") Integer prevTrackId,
                                              @Query("nextTrackId") Integer nextTrackId);

    //Get user's upvotes/downvotes
    @GET("stations/{id}/tracks")
    Call<List<LikeModel>> stationUserVotes(@Path("id") int stationId,
                                           @Query("type") String voteType,
                                           @Query("userId") int userId,
                                           @Query("voteType") String voteKind);

    /**
     * A PUT with the VoteModel list as the JSON body, returning a list of StationVoteModel.
     */
    @PUT("stations/{id}/vote")
    Call<List<StationVoteModel>> stationVote(@Path("id") int stationId,
                                             @Body List<VoteModel> voteDetail);

    //endregion

    //region Play
    @POST("plays/{deviceId}/{trackId}/stream")
      Call<String> streamLocation(@Path("deviceId") int deviceId,
                              @Path("trackId") int trackId, @Body String users);

    /**
     * A POST with no body; both ids are path segments, device first.
     */
    @POST("plays/{deviceId}/{trackId}/token")
      Call<PlayTokenModel> playToken(@Path("deviceId") int deviceId,
                                   @Path("trackId") int trackId);
    //endregion

    //region General

    //region Pages
    @GET("pages/{name}/publicitems")
    Call<List<PageItemModel>> pagePublicItems(@Path("name") String pageName,
                                              @Query("deviceId") int deviceId,
                                              @Query("tzOffset") double tzOffset,
                                              @Query("gender") String gender,
                                              @Query("age") int age);
    //endregion
    //endregion
}
