/*
 * Implements the package repository by forwarding each call unchanged to a private Retrofit
 * interface built from the given Retrofit instance. No mapping or error handling is added, so
 * callers get the HTTP Single as it is.
 */
package com.galraro.data.packages

import android.content.Context

import com.galraro.domain.repository.PackageRepository
import com.galraro.data.packages.model.response.PackageCost

import io.reactivex.Single

import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

internal class PackageManager(private val context: Context, authenticatedRetrofit: Retrofit) : PackageRepository {

    /**
     * Built once per manager; the relative paths below resolve against that Retrofit instance's
     * base URL.
     */
    private val packageApi = authenticatedRetrofit.create(PackageServiceApi::class.java)

    override fun getCosts(key: String, applicationId: Int) =
            packageApi.getAllCosts(key, applicationId)

    override fun purchaseCost(key: String, costId: Int, deviceId: Int) =
            packageApi.purchaseCost(key, costId, deviceId)

    override fun requestCancelSubscription() =
        packageApi.requestCancelSubscription()

    //region Package Service Api
    private interface PackageServiceApi {
        @GET("packages/{key}/costs")
        fun getAllCosts(@Path("key") key: String, @Query("applicationId") applicationId: Int): Single<List<PackageCost>>

        // key and costId fill path segments and deviceId goes into the query string, e.g. key
        // "gold", costId 7, deviceId 3 gives packages/gold/purchasecost/7?deviceId=3; the result
        // is typed Any, so no response shape is checked.
        @POST("packages/{key}/purchasecost/{costId}")
        fun purchaseCost(@Path("key") key: String, @Path("costId") costId: Int, @Query("deviceId") deviceId: Int): Single<Any>

        // Sends no parameters of its own; only the fixed path is part of the request.
        @GET("users/requestcancelsubscription")
        fun requestCancelSubscription(): Single<Any>
    }
    //endregion
}
