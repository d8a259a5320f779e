/*
 * Loads the premium costs as soon as attach is called; retry repeats that request. subscribe
 * fetches the user, finds this device's id among the user's devices and buys the chosen cost for
 * it. unsubscribe asks the server to cancel. Both write actions share the busy flag. It is set
 * before the request starts and cleared in both the success and the error callback, so handleBack
 * reports true only while one is pending. The acknowledge methods then move on to onboarding or
 * close every activity.
 */
package com.galraro.presentation.otp.presenter

import com.galraro.application.config.AppConfig
import com.galraro.common.AppLogger
import com.galraro.data.device.DeviceProvider
import com.galraro.data.packages.model.response.PackageCost
import com.galraro.domain.repository.PackageRepository
import com.galraro.domain.repository.UserRepository
import com.galraro.presentation.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * The subscription: the costs of the premium package are listed; a chosen cost is bought at the
 * server for this device, and only the server's yes makes it the current subscription (then
 * onboarding follows); the current one can be cancelled, after which the app closes. Back does
 * nothing while a purchase or a cancellation is under way.
 */
class SubscribePresenter @Inject constructor(
        private val packageRepository: PackageRepository,
        private val userRepository: UserRepository,
        private val deviceProvider: DeviceProvider,
        private val config: AppConfig
) : BasePresenter() {

    /**
     * The screen-level view shows the current subscription and the cancellation states, and also
     * performs the final navigation.
     */
    interface SubscribeView {
        fun showCurrentSubscription(title: String?, currentSubscription: String?)
        fun showUnsubscribing()
        fun showUnsubscribeFailure()
        fun showUnsubscribeSuccess()
        fun navigateToOnboarding()
        fun finishAllActivities()
    }

    /**
     * The list-level view shows package loading, the costs and the purchase outcome.
     */
    interface PackageSelectionView {
        fun showPackagesLoading()
        fun showPackagesError()
        fun showPackages(packages: List<PackageCost>)
        fun showSubscribeFailure()
        fun showSubscriptionSuccess()
    }

    private lateinit var view: SubscribeView
    private lateinit var packages: PackageSelectionView
    /**
     * Only the main thread reads or writes this flag: it is set by a caller's tap, and it is
     * cleared in callbacks that observe on the main thread.
     */
    private var busy = false

    fun attach(view: SubscribeView, packages: PackageSelectionView) {
        this.view = view
        this.packages = packages
        loadPackages()
    }

    fun retry() = loadPackages()

    fun subscribe(level: String, cost: PackageCost) {
        // A second subscribe or unsubscribe while one is pending is dropped, not queued.
        if (busy) return
        busy = true
        userRepository.get()
                .flatMap { user ->
                    val uniqueId = deviceProvider.device().id
                    // Matches the device provider's unique id against the user's registered
                    // devices. For example, devices [{id 7, uniqueId "a"}] with this device "a"
                    // give 7. If no device matches, or the list is null, 0 is sent.
                    val deviceId = user.devices?.firstOrNull { it.uniqueId == uniqueId }?.id ?: 0
                    packageRepository.purchaseCost(level, cost.costId, deviceId)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    busy = false
                    packages.showSubscriptionSuccess()
                    // The title is passed as null. The subscription text is the first localized
                    // name of the cost, or null if the name list is empty.
                    view.showCurrentSubscription(null, cost.name.firstOrNull()?.value)
                }, {
                    busy = false
                    AppLogger.error(it)
                    packages.showSubscribeFailure()
                })
                .keep()
    }

    fun unsubscribe() {
        if (busy) return
        busy = true
        view.showUnsubscribing()
        packageRepository.requestCancelSubscription()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    busy = false
                    view.showUnsubscribeSuccess()
                }, {
                    busy = false
                    AppLogger.error(it)
                    view.showUnsubscribeFailure()
                })
                .keep()
    }

    /**
     * This is the busy flag itself, so the caller gets true only while a purchase or cancellation
     * is pending.
     */
    fun handleBack(): Boolean = busy

    fun acknowledgeSubscription() = view.navigateToOnboarding()

    fun acknowledgeUnsubscription() = view.finishAllActivities()

    /**
     * loadPackages is not guarded by busy, so calling retry while a load is running starts a
     * second request.
     */
    private fun loadPackages() {
        packages.showPackagesLoading()
        // Costs are requested for the "premium" level and this app's configured application id.
        packageRepository.getCosts(PREMIUM, config.applicationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ packages.showPackages(it) }, {
                    AppLogger.error(it)
                    packages.showPackagesError()
                })
                .keep()
    }

    companion object {
        private const val PREMIUM = "premium"
    }
}
