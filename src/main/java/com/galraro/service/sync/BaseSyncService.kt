package com.galraro.service.sync

import android.app.Service
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.os.Binder
import com.galraro.service.sync.model.ErrorStrategy

/** The service that keeps products offline; a bound client reaches it through its SyncBinder. */
abstract class BaseSyncService : Service() {

    /** Hands a bound client the running sync service. */
    class SyncBinder : Binder() {
        /**
         * Null when no sync service is alive; running is set in onCreate.
         */
        val service: BaseSyncService? get() = running
    }

    abstract fun startProductSync(productId: Int, forceRefresh: Boolean, errorStrategy: ErrorStrategy)
    abstract fun addListener(listener: SyncStatusListener)
    abstract fun removeListener(listener: SyncStatusListener)

    private val receivers = mutableListOf<BroadcastReceiver>()

    /** Registers a receiver for as long as the service lives. */
    fun watch(receiver: BroadcastReceiver, filter: IntentFilter) {
        registerReceiver(receiver, filter)
        receivers += receiver
    }

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onDestroy() {
        // Every receiver from watch is unregistered here, so none may be unregistered elsewhere; a
        // second unregister throws.
        receivers.forEach { unregisterReceiver(it) }
        // A newer instance created before this one is destroyed stays registered.
        if (running === this) running = null
        super.onDestroy()
    }

    private companion object {
        var running: BaseSyncService? = null
    }
}
