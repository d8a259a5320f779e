/*
 * Declares the metadata service endpoints as a Retrofit interface; MetadataAPI turns it into a
 * proxy whose relative paths resolve against the configured base URL. The annotations decide each
 * request: @Path values fill path segments, @Query values become query parameters, @Body is
 * serialised as JSON, and @Url replaces the whole URL. The two shortener endpoints use
 * protocol-relative paths, so they go to another host over the base URL's scheme while keeping the
 * fixed query parameters written in the path.
 */
package com.galraro.android.api;

import com.galraro.android.model.AdBannerSizesModel;
import com.galraro.android.model.ArtistModel;
import com.galraro.android.model.LanguageValueModel;
import com.galraro.android.model.PageItemModel;
import com.galraro.android.model.PagedStationModel;
import com.galraro.android.model.ReleaseModel;
import com.galraro.android.model.SearchModel;
import com.galraro.android.model.StationModel;
import com.galraro.android.model.URLExpandedModel;
import com.galraro.android.model.URLShortenedModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface MetadataInterface {
    // region Trending & History
    @GET("stations/trendingartists")
    Call<List<ArtistModel>> trendingArtists();

    /**
     * No parameters; the whole request is the fixed relative path.
     */
    @GET("stations/trending")
    Call<List<StationModel>> trendingPresets();
    //endregion

    //region Stations
    @GET("stations/stationtrendingartists")
    Call<List<ArtistModel>> stationTrendingArtists(@Query("id") int stationId);

    /**
     * stationId fills the {stationId} segment; Retrofit throws when building the request if it is
     * null, since path values can't be null.
     */
    @GET("stations/{stationId}")
    Call<StationModel> station(@Path("stationId") Integer stationId);

    /**
     * Same null rule as station; the list of similar stations is decoded from a JSON array.
     */
    @GET("stations/{stationId}/similar")
    Call<List<StationModel>> stationSimilar(@Path("stationId") Integer stationId);
    //endregion

    //region Search
    @GET("stations")
    Call<PagedStationModel> presets(@Query("offset") Integer offset,
                                    @Query("count") Integer count);

    /**
     * q, offset and count go in the query string; offset and count are boxed so a null leaves them
     * out.
     */
    @GET("search/radioartists")
    Call<SearchModel> searchArtist(@Query("q") String q,
                                   @Query("offset") Integer offset,
                                   @Query("count") Integer count);
    //endregion

    //region Releases
    @GET("groups/terms")
    Call<List<LanguageValueModel>> terms();



    /**
     * The id list is sent as the JSON body of a POST rather than as query parameters.
     */
    @POST("releases/get")
    Call<List<ReleaseModel>> releasesMultiple(@Body List<Integer> releaseIds);
    //endregion

    //region Other
    @GET("groups/adbannersizes")
    Call<List<AdBannerSizesModel>> adBannerSizes();
    //endregion

    //region Page Items
    @GET("pages/{name}/publicitems")
    Call<List<PageItemModel>> getPublicItems(@Path("name") String name,
                                             @Query("userId") int userId,
                                             @Query("deviceId") int deviceId,
                                             @Query("tzOffset") double tzOffset,
                                             @Query("gender") String gender,
                                             @Query("age") int age);
    //endregion

    //region URL Shortening Service
    @GET("//shortener.example/yourls-api.php?signature=YOUR_YOURLS_SIGNATURE&action=expand&format=json")
    Call<URLExpandedModel> getExpandedURL(@Query("shorturl") String shortURL);
    //endregion

    //region URL Shortening Service
    @GET("//shortener.example/yourls-api.php?signature=YOUR_YOURLS_SIGNATURE&action=shorturl&format=json&store=samplestore")
    Call<URLShortenedModel> getShortenedURL(@Query("url") String url);
    //endregion

    //region Pop up URL Impression
    @GET
    Call<Void> hitImpressionURL(@Url() String url);
    //endregion
}
