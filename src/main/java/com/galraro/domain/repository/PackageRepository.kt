/*
 * Contract for package costs by key and application, for buying one cost for a device, and for
 * asking to cancel the subscription.
 */
package com.galraro.domain.repository

import com.galraro.data.packages.model.response.PackageCost
import io.reactivex.Single

interface PackageRepository {
    fun getCosts(key: String, applicationId: Int): Single<List<PackageCost>>
    fun purchaseCost(key: String, costId: Int, deviceId: Int): Single<Any>
    fun requestCancelSubscription(): Single<Any>
}
