/*
 * Lazily built singleton that wraps a Retrofit client for the metadata service and turns each
 * public method into an asynchronous request. The private constructor builds a Gson with a fixed
 * date format, an OkHttp client with 30-second timeouts and an interceptor that stamps a StoreId
 * header on each request, then creates the MetadataInterface proxy kept in a static field. Each
 * request method creates the call, records it in the shared static callsQueue, enqueues it with
 * the caller's callback and returns it. cancelCallsInQueue cancels what was recorded and empties
 * the list, so callers can drop all pending work at once.
 */
package com.galraro.android.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galraro.android.model.AdBannerSizesModel;
import com.galraro.android.model.ArtistModel;
import com.galraro.android.model.DataModel;
import com.galraro.android.model.LanguageValueModel;
import com.galraro.android.model.PageItemModel;
import com.galraro.android.model.PagedStationModel;
import com.galraro.android.model.ReleaseModel;
import com.galraro.android.model.SearchModel;
import com.galraro.android.model.StationModel;
import com.galraro.android.model.URLExpandedModel;
import com.galraro.android.model.URLShortenedModel;
import com.galraro.android.util.GlobalCache;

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

public class MetadataAPI {
    /**
     * Replaced whenever a new instance is built; it is only used in the constructor to create
     * metadataInterface.
     */
    private static Retrofit retrofit;

    //region Declarations
    private static MetadataAPI ourInstance;
    /**
     * Static, so building a new instance through initialiseAPI also swaps the proxy used by any
     * older instance still held by a caller.
     */
    private static MetadataInterface metadataInterface;

    /**
     * Keeps every call issued through this class, finished or not, until cancelCallsInQueue clears
     * it, so the list grows by one with each request.
     */
    private static ArrayList<Call> callsQueue = new ArrayList<>();
    //endregion

    //region Instancing Methods
    public static MetadataAPI getInstance() {
        // The instance is built on first use; later calls return the same object until
        // initialiseAPI is called again.
        if (ourInstance == null) {
            initialiseAPI();
        }
        return ourInstance;
    }

    /**
     * Unconditionally replaces the singleton, and through the constructor the shared retrofit and
     * metadataInterface fields, so the base URL from DataModel.buildEnvironment is read again.
     */
    public static void initialiseAPI() {
        ourInstance = new MetadataAPI();
    }

    /**
     * Each construction creates a new OkHttpClient with its own connection pool and a new Retrofit
     * proxy.
     */
    private MetadataAPI() {

        //region Gson Adapter
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss'z'").create();

        //endregion

        // region Interceptor adding the StoreId header
        Interceptor interceptor = new Interceptor() {
            // Runs for each request, so the store id is read from GlobalCache at send time and a
            // change there applies to later requests without rebuilding the client.
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {

                // Build a new request from the original one
                Request original = chain.request();
                Request request;
                // header() replaces any StoreId already on the request rather than adding a second
                // value.
                Request.Builder requestBuilder = original.newBuilder()
                        .header("StoreId", GlobalCache.getStoreId());
                request = requestBuilder.build();
                return chain.proceed(request);
            }
        };

        // The interceptor is added as an application interceptor, so it runs once per call rather
        // than once per redirect or retry.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build();
        //endregion

        retrofit = new Retrofit.Builder()
                .baseUrl(DataModel.buildEnvironment.getMetadataApiURL())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        // Relative endpoint paths in MetadataInterface resolve against the base URL, which
        // Retrofit requires to end with a slash or the builder throws.
        metadataInterface = retrofit.create(MetadataInterface.class);
    }
    //endregion

    //region API Calls

    public Call<List<StationModel>> getTrendingPresets(Callback<List<StationModel>> cb){
        // Same steps as each method below: build the call, record it so cancelCallsInQueue can
        // reach it, then enqueue it so the callback gets the response or failure; the returned
        // call lets the caller cancel this request alone.
        Call<List<StationModel>> call = metadataInterface.trendingPresets();

        addCallsToQueue(call);

        call.enqueue(cb);

        return call;
    }

    public Call<List<ArtistModel>> getTrendingArtists(Callback<List<ArtistModel>> cb){
        Call<List<ArtistModel>> call = metadataInterface.trendingArtists();

        addCallsToQueue(call);

        call.enqueue(cb);

        return call;
    }

    public Call<StationModel> getStation(Integer id, Callback<StationModel> cb){
        Call<StationModel> call = metadataInterface.station(id);

        addCallsToQueue(call);

        call.enqueue(cb);

        return call;
    }

    public Call<List<StationModel>> getSimilarStations(Integer id, Callback<List<StationModel>> cb){
        Call<List<StationModel>> call = metadataInterface.stationSimilar(id);

        addCallsToQueue(call);

        call.enqueue(cb);

        return call;
    }

    /**
     * offSet and count become query parameters; a null Integer is left out of the URL instead of
     * being sent.
     */
    public Call<PagedStationModel> getPresets(Integer offSet, Integer count, Callback<PagedStationModel> cb){
        Call<PagedStationModel> call = metadataInterface.presets(offSet, count);

        addCallsToQueue(call);

        call.enqueue(cb);

        return call;
    }

    /**
     * The search text is URL-encoded by Retrofit and sent as the q parameter.
     */
    public Call<SearchModel> searchArtists(String query, Integer offset, Integer count, final Callback<SearchModel> cb) {
        Call<SearchModel> call = metadataInterface.searchArtist(query, offset, count);

        addCallsToQueue(call);

        call.enqueue(cb);

        return call;
    }

    public Call<List<LanguageValueModel>> getTerms(Callback<List<LanguageValueModel>> cb){
        Call<List<LanguageValueModel>> call = metadataInterface.terms();

        addCallsToQueue(call);

        call.enqueue(cb);

        return call;
    }

    /**
     * The id list is serialised by the Gson converter as the JSON body of a POST.
     */
    public Call<List<ReleaseModel>> getReleasesMultiple(List<Integer> ids, Callback<List<ReleaseModel>> cb){
        Call<List<ReleaseModel>> call = metadataInterface.releasesMultiple(ids);

        addCallsToQueue(call);

        call.enqueue(cb);

        return call;
    }

    public Call<List<ArtistModel>> getStationTrendingArtists(int station, Callback<List<ArtistModel>> cb){
        Call<List<ArtistModel>> call = metadataInterface.stationTrendingArtists(station);

        addCallsToQueue(call);

        call.enqueue(cb);

        return call;
    }

    public Call<List<AdBannerSizesModel>> getAdBannerSizes(Callback<List<AdBannerSizesModel>>cb){
        Call<List<AdBannerSizesModel>> call = metadataInterface.adBannerSizes();

        addCallsToQueue(call);

        call.enqueue(cb);

        return call;
    }

    /**
     * name fills the path segment and the rest go in the query string; a null userGender is left
     * out, while the int and double values are always sent.
     */
    public Call<List<PageItemModel>> getPageItems(String name, int userId, int deviceId, double tzOffset, String userGender, int userAge, final Callback<List<PageItemModel>> cb) {
        Call<List<PageItemModel>> call = metadataInterface.getPublicItems(name, userId, deviceId, tzOffset, userGender, userAge);

        addCallsToQueue(call);

        call.enqueue(cb);

        return call;
    }

    /**
     * This goes to the shortener host named in MetadataInterface, but through the same client, so
     * it also carries the StoreId header.
     */
    public Call<URLExpandedModel> getExpandedURL(String shortURL, final Callback<URLExpandedModel> cb) {

        Call<URLExpandedModel> call = metadataInterface.getExpandedURL(shortURL);
        addCallsToQueue(call);
        call.enqueue(cb);
        return call;
    }

    public Call<URLShortenedModel> getShortenedURL(String url, final Callback<URLShortenedModel> cb) {

        Call<URLShortenedModel> call = metadataInterface.getShortenedURL(url);
        addCallsToQueue(call);
        call.enqueue(cb);
        return call;
    }

    /**
     * url becomes the whole request URL; with a Void body type only success or failure reaches the
     * callback.
     */
    public Call<Void> hitImpressionURL(String url, final Callback<Void> cb) {

        Call<Void> call = metadataInterface.hitImpressionURL(url);
        addCallsToQueue(call);
        call.enqueue(cb);
        return call;
    }

    //endregion

    //region CallsQueue

    private synchronized void addCallsToQueue(Call call) {
        // Appends without checking for duplicates or finished calls; entries leave only through
        // clearCallsFromQueue.
        callsQueue.add(call);
    }

    /**
     * Cancels every call not already cancelled, then drops every call, finished or not,
     * from the list.
     */
    public static synchronized void cancelCallsInQueue() {
        // Null entries are skipped, and an exception from one call is printed without stopping the
        // loop; a pending call that is cancelled reports a failure to its callback.
        for (Call call : callsQueue) {
            if (call != null) {
                try {
                    if (!call.isCanceled()) {
                        call.cancel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Clearing runs after the loop so the list is not changed while it is iterated, which
        // would throw ConcurrentModificationException.
        clearCallsFromQueue();
    }

    private static synchronized void clearCallsFromQueue() {
        callsQueue.clear();
    }

    //endregion
}
