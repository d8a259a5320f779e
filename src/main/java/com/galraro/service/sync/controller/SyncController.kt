/*
 * Downloads products for offline play one at a time on a single worker thread: for each product it
 * reads the station, its sync tracks and this device's id, saves each track's stream to a file,
 * and records the finished product in a preference store. startProductSync needs bind() first;
 * stop() and resume() hold and release the worker between tracks, and every event reaches the
 * registered callback through a main-thread post.
 */
package com.galraro.service.sync.controller

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.galraro.common.AppLogger
import com.galraro.data.PreferenceStore
import com.galraro.data.device.DeviceProvider
import com.galraro.data.realm.model.ProductType
import com.galraro.data.station.model.Station
import com.galraro.domain.repository.PlaybackEvents
import com.galraro.domain.repository.StreamRepository
import com.galraro.domain.repository.UserRepository
import com.galraro.service.sync.SyncStatusListener
import com.galraro.service.sync.model.ErrorStrategy
import com.galraro.service.sync.model.SyncStatus
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Syncs products one after another: a product's sync tracks are downloaded, each into the app's
 * files (a track held already is kept unless a refresh is forced), and the products held offline
 * are kept with their tracks. The callback hears of it on the main thread.
 */
@Singleton
class SyncController @Inject constructor(
        private val context: Context,
        private val stations: PlaybackEvents,
        private val streams: StreamRepository,
        private val users: UserRepository,
        private val deviceProvider: DeviceProvider) {

    interface SyncControllerCallback : SyncStatusListener

    /**
     * Per-app preference file holding the list of products kept offline under KEY_PRODUCTS.
     */
    private val store = PreferenceStore(context, "${context.packageName}_downloads")
    private val main = Handler(Looper.getMainLooper())
    private val client = OkHttpClient()
    /**
     * Products queued or under way, in the order asked; steps that must change it together lock on
     * this set.
     */
    private val pending: MutableSet<Int> = Collections.synchronizedSet(LinkedHashSet())
    private val cancelled: MutableSet<Int> = Collections.synchronizedSet(HashSet())
    private val lock = Object()
    private var callback: SyncControllerCallback? = null
    private var worker: ExecutorService? = null
    @Volatile private var stopped = false

    fun register(callback: SyncControllerCallback) {
        this.callback = callback
    }

    /** Starts the worker that syncs the products asked for. */
    fun bind() {
        // One thread, so products sync strictly in the order they were queued.
        if (worker == null) worker = Executors.newSingleThreadExecutor()
    }

    /** Ends the worker; a product under way stops where it is. */
    fun destroy() {
        synchronized(pending) {
            cancelled.addAll(pending)
            pending.clear()
        }
        // Interrupts the running sync; checkCancelled sees the interrupt before the next track.
        worker?.shutdownNow()
        worker = null
        callback = null
        // Wakes a worker held by stop(), so it can reach a cancellation check and end.
        resume()
    }

    fun startProductSync(productId: Int, forceRefresh: Boolean, errorStrategy: ErrorStrategy) {
        val executor = worker ?: return
        val queue = synchronized(pending) {
            // Checked before adding: only the first product into an empty queue brings
            // onSyncStart. E.g. with pending {7}, starting 9 sends no start event and the list [7,
            // 9]; asking for 7 again returns here.
            val idle = pending.isEmpty()
            if (!pending.add(productId)) return
            cancelled.remove(productId)
            SyncStatus(productId, queue = pending.toList()) to idle
        }
        notify {
            if (queue.second) it.onSyncStart(queue.first)
            it.onSyncListChanged(queue.first)
        }
        executor.execute { sync(productId, forceRefresh, errorStrategy) }
    }

    /** A waiting product leaves the queue; the one under way stops after its current track. */
    fun cancelProductSync(productId: Int) {
        // Only pending products can be cancelled; the flag is cleared when the sync ends.
        if (pending.contains(productId)) cancelled.add(productId)
    }

    /** Holds the sync before its next track (no network). */
    fun stop() {
        if (stopped) return
        stopped = true
        val queue = SyncStatus(0, queue = pending.toList())
        notify { it.onSyncStopped(queue) }
    }

    fun resume() {
        synchronized(lock) {
            if (!stopped) return
            val queue = SyncStatus(0, queue = pending.toList())
            notify { it.onSyncResume(queue) }
            // Cleared under the lock the worker waits on, then all waiters are woken.
            stopped = false
            lock.notifyAll()
        }
    }

    /** The products held offline. */
    fun syncedProducts(): List<SyncStatus> = store.get<List<SyncStatus>>(KEY_PRODUCTS) ?: emptyList()

    /** Where a track is held offline. */
    fun trackFile(trackId: Int) = File(File(context.filesDir, "sync"), "$trackId.mp3")

    private fun sync(productId: Int, forceRefresh: Boolean, errorStrategy: ErrorStrategy) {
        var status = SyncStatus(productId)
        try {
            checkCancelled(productId)
            // Runs on the worker thread, so the repository calls block until they answer.
            val station = stations.getStation(productId, forceRefresh).blockingGet()
            status = status.copy(name = station.name,
                    productType = if (station.type == Station.StationType.ALBUM) ProductType.ALBUM else ProductType.STATION)
            val started = status
            notify { it.onSyncProductStart(started) }
            val tracks = stations.getSyncTracks(productId).blockingGet()
            val uniqueId = deviceProvider.device().id
            // Device id as the server lists it for this device, or 0 when none matches.
            val deviceId = users.get().blockingGet().devices?.firstOrNull { it.uniqueId == uniqueId }?.id ?: 0
            tracks.forEachIndexed { index, track ->
                synchronized(lock) { while (stopped) lock.wait() }
                checkCancelled(productId)
                // Each track's result is folded into a new status; with SKIP_TRACK a failed
                // download counts in failedTracks and the loop goes on.
                status = try {
                    download(deviceId, track.id, forceRefresh)
                    status.copy(trackIds = status.trackIds + track.id, totalTracks = tracks.size)
                } catch (e: Exception) {
                    // With ABORT_PRODUCT the first failure ends the product as an error and it is
                    // not stored.
                    if (errorStrategy == ErrorStrategy.ABORT_PRODUCT) throw e
                    AppLogger.error(e)
                    status.copy(failedTracks = status.failedTracks + 1, totalTracks = tracks.size)
                }
                val progress = status
                notify { it.onSyncProgressUpdate(index + 1L, tracks.size.toLong(), progress) }
            }
            checkCancelled(productId)
            // Replaces any earlier entry for this product, which moves it to the end of the stored
            // list.
            store.put(KEY_PRODUCTS, syncedProducts().filter { it.productId != productId } + status)
            val complete = status
            notify { it.onSyncProductComplete(complete) }
        } catch (e: CancellationException) {
            val stopped = status
            notify { it.onSyncProductCancelled(stopped) }
        } catch (e: Exception) {
            AppLogger.error(e)
            val failed = status
            notify { it.onSyncProductError(failed) }
        } finally {
            // Always runs, so the product leaves the queue whatever happened; when it was the
            // last, the callback hears onSyncCompleted.
            val done = synchronized(pending) {
                pending.remove(productId)
                cancelled.remove(productId)
                pending.isEmpty()
            }
            if (done) notify { it.onSyncCompleted() }
        }
    }

    private fun checkCancelled(productId: Int) {
        // An interrupt from destroy() counts as cancelling.
        if (cancelled.contains(productId) || Thread.currentThread().isInterrupted) throw CancellationException()
    }

    private fun download(deviceId: Int, trackId: Int, forceRefresh: Boolean) {
        val file = trackFile(trackId)
        if (file.exists() && !forceRefresh) return
        val location = streams.mediaAsset(deviceId, trackId).blockingGet().location
                ?: throw IOException("no stream location for track $trackId")
        client.newCall(Request.Builder().url(location).build()).execute().use { response ->
            val body = response.body()
            if (!response.isSuccessful || body == null) throw IOException("track $trackId: HTTP ${response.code()}")
            file.parentFile.mkdirs()
            // Written to a .part file and renamed only when complete, so a broken download never
            // leaves a file that the existence check above would keep.
            val partial = File(file.path + ".part")
            partial.outputStream().use { body.byteStream().copyTo(it) }
            if (!partial.renameTo(file)) throw IOException("track $trackId could not be kept")
        }
    }

    private fun notify(event: (SyncControllerCallback) -> Unit) {
        // The callback is read when the post runs, so events posted after destroy() cleared it are
        // dropped.
        main.post { callback?.let(event) }
    }

    private companion object {
        const val KEY_PRODUCTS = "products"
    }
}
