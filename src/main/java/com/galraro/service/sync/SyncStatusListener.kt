/*
 * Receives the sync's events: for the whole queue (start, stop, resume, list change, completion)
 * and for each product (start, cancel, error, completion, progress).
 */
package com.galraro.service.sync

import com.galraro.service.sync.model.SyncStatus

/** Told of the sync service's work, on the main thread. */
interface SyncStatusListener {
    fun onSyncStart(syncStatus: SyncStatus)
    fun onSyncResume(syncStatus: SyncStatus)
    fun onSyncStopped(syncStatus: SyncStatus)
    fun onSyncListChanged(syncStatus: SyncStatus)
    fun onSyncCompleted()
    fun onSyncProductStart(syncStatus: SyncStatus)
    fun onSyncProductCancelled(syncStatus: SyncStatus)
    fun onSyncProductError(syncStatus: SyncStatus)
    fun onSyncProductComplete(syncStatus: SyncStatus)
    /**
     * current and total are track counts for one product, e.g. 3 and 10 after its third track.
     */
    fun onSyncProgressUpdate(current: Long, total: Long, syncStatus: SyncStatus)
}
