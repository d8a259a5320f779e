package com.galraro.service.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

/** Stops the service's sync while the device has no network and resumes it when the network is back. */
class SyncMonitor(private val service: SyncServiceImpl) : BroadcastReceiver() {

    init {
        // Tied to the service's life: unregistered in its onDestroy.
        service.watch(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onReceive(context: Context, intent: Intent) {
        val network = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        // The broadcast is sticky, so this also runs right after registration with the current
        // state.
        if (network?.isConnected == true) service.controller.resume() else service.controller.stop()
    }
}
