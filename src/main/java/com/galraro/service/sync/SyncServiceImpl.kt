/*
 * Runs sync work as an Android service that hands product sync requests to an injected
 * SyncController and relays the controller's progress events to registered listeners. onCreate
 * injects the controller, registers this service as its callback and then binds it, so controller
 * events arrive at the callback overrides below. Each override logs the event and calls the
 * matching method on every listener in the order they were added. Clients reach the service
 * through the binder returned from onBind, and the controller is destroyed when the service is.
 */
package com.galraro.service.sync

import android.content.Intent
import android.os.IBinder
import com.galraro.application.TunedApplication
import com.galraro.common.AppLogger
import com.galraro.service.sync.controller.SyncController
import com.galraro.service.sync.model.ErrorStrategy
import com.galraro.service.sync.model.SyncStatus
import javax.inject.Inject

class SyncServiceImpl : BaseSyncService(), SyncController.SyncControllerCallback {

    private var monitor: SyncMonitor? = null

    private val binder = BaseSyncService.SyncBinder()

    /**
     * Created on first access. Adding the same listener twice makes it receive every event twice,
     * and removeListener drops only one of those entries.
     */
    private val syncStatusListeners by lazy { ArrayList<SyncStatusListener>() }

    override fun onCreate() {
        super.onCreate()
        (applicationContext as TunedApplication).applicationComponent.inject(this)
        // Registering before bind means this service is already the controller's callback when
        // binding starts.
        controller.register(this)
        controller.bind()
        monitor = SyncMonitor(this)
    }

    /**
     * Assigned only by the inject call in onCreate.
     */
    @Inject lateinit var controller: SyncController

    override fun startProductSync(productId: Int, forceRefresh: Boolean, errorStrategy: ErrorStrategy) {
        AppLogger.log("><><><> startProductSync $productId")
        // Passes the request through unchanged; progress and results come back through the
        // callback overrides below.
        controller.startProductSync(productId, forceRefresh, errorStrategy)
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Stopping here when the app's task is removed lets onDestroy release the controller.
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Tears down the controller before the base class finishes its own destruction.
        controller.destroy()
        super.onDestroy()
    }

    override fun addListener(listener: SyncStatusListener) {
        syncStatusListeners.add(listener)
        AppLogger.log("><><><> total listeners are ${syncStatusListeners.size}")
    }

    override fun removeListener(listener: SyncStatusListener) {
        syncStatusListeners.remove(listener)
        AppLogger.log("><><><> total listeners are ${syncStatusListeners.size}")
    }

    override fun onSyncStart(syncStatus: SyncStatus) {
        AppLogger.log("><><><> onSyncStart $syncStatus")
        // Each callback override uses this same loop, in listener insertion order.
        for (listener in syncStatusListeners) listener.onSyncStart(syncStatus)
    }

    override fun onSyncResume(syncStatus: SyncStatus) {
        AppLogger.log("><><><> onSyncResume $syncStatus")
        for (listener in syncStatusListeners) listener.onSyncResume(syncStatus)
    }

    override fun onSyncStopped(syncStatus: SyncStatus) {
        AppLogger.log("><><><> onSyncStopped $syncStatus")
        for (listener in syncStatusListeners) listener.onSyncStopped(syncStatus)
    }

    override fun onSyncListChanged(syncStatus: SyncStatus) {
        AppLogger.log("><><><> onSyncListChanged $syncStatus")
        for (listener in syncStatusListeners) listener.onSyncListChanged(syncStatus)
    }

    override fun onSyncCompleted() {
        AppLogger.log("><><><> onSyncCompleted")
        for (listener in syncStatusListeners) listener.onSyncCompleted()
    }

    override fun onSyncProductStart(syncStatus: SyncStatus) {
        AppLogger.log("><><><> onSyncProductStart $syncStatus")
        for (listener in syncStatusListeners) listener.onSyncProductStart(syncStatus)
    }

    override fun onSyncProductCancelled(syncStatus: SyncStatus) {
        AppLogger.log("><><><> onSyncProductCancelled $syncStatus")
        for (listener in syncStatusListeners) listener.onSyncProductCancelled(syncStatus)
    }

    override fun onSyncProductError(syncStatus: SyncStatus) {
        AppLogger.log("><><><> onSyncProductError $syncStatus")
        for (listener in syncStatusListeners) listener.onSyncProductError(syncStatus)
    }

    override fun onSyncProductComplete(syncStatus: SyncStatus) {
        AppLogger.log("><><><> onSyncProductComplete $syncStatus")
        for (listener in syncStatusListeners) listener.onSyncProductComplete(syncStatus)
    }

    override fun onSyncProgressUpdate(current: Long, total: Long, syncStatus: SyncStatus) {
        AppLogger.log("><><> onSyncProgressUpdate $current/$total")
        // The counts are forwarded as received, so a listener given 3 and 10 can show 3 of 10.
        for (listener in syncStatusListeners) listener.onSyncProgressUpdate(current, total, syncStatus)
    }

}
