/*
 * Holds the alarm being edited and sets its ring time and what it rings with. attach must run
 * first: it stores the view and navigator and loads up to maxTracks favourite songs off the main
 * thread. A song tap finds this device's id, fetches the song's media asset, downloads its sample
 * into files/alarms, and only then, on the main thread, writes name, URL and file key into the
 * alarm. A counter shared by both tap handlers makes a later tap win over a slower earlier
 * download. Save and back are passed to the navigator.
 */
package com.galraro.presentation.alarm.presenter

import android.content.Context
import com.galraro.data.alarm.model.Alarm
import com.galraro.data.device.DeviceProvider
import com.galraro.data.track.model.Track
import com.galraro.domain.repository.StreamRepository
import com.galraro.domain.repository.TrackRepository
import com.galraro.domain.repository.UserRepository
import com.galraro.presentation.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.sql.Time
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * The alarm being edited: its time, and what it rings with, the default ringtone or one of the
 * user's songs (the song's audio is kept in files/alarms, where the alarm's receiver reads it).
 */
class EditAlarmPresenter @Inject constructor(
        private val context: Context,
        private val tracks: TrackRepository,
        private val streams: StreamRepository,
        private val users: UserRepository,
        private val deviceProvider: DeviceProvider
) : BasePresenter() {

    interface EditAlarmView {
        fun showEmptyTracks()
        fun showTracks(tracks: List<Track>, selected: Boolean)
        fun showTrackError()
        fun showLoading()
        fun updateSelectedTrack(selectedPosition: Int)
    }

    interface EditAlarmNavigator {
        fun saveAlarm()
        fun cancelAlarm()
    }

    private lateinit var view: EditAlarmView
    private lateinit var navigator: EditAlarmNavigator
    private var alarm: Alarm? = null
    /**
     * Counts ring-source taps; a download's result is applied only if no tap came after it.
     * Example: tap song A (1), then song B (2); if A's download finishes last, 1 != 2 and the
     * alarm keeps B.
     */
    private var selection = 0

    fun attach(view: EditAlarmView, navigator: EditAlarmNavigator, maxTracks: Int) {
        this.view = view
        this.navigator = navigator
        view.showLoading()
        // Asks for the first page of favourites, from offset 0, holding at most maxTracks songs.
        tracks.getFavourites(0, maxTracks)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ if (it.isEmpty()) view.showEmptyTracks() else view.showTracks(it, false) }, { view.showTrackError() })
                .keep()
    }

    /** The song's audio is fetched for the alarm; until it is kept, the alarm keeps what it had. */
    fun onTrackClicked(track: Track, alarm: Alarm, position: Int) {
        this.alarm = alarm
        // This tap's number, which the subscriber compares with the counter once the download is
        // done.
        val current = ++selection
        view.updateSelectedTrack(position)
        val key = "track_${track.id}.mp3"
        // Picks the user's device whose uniqueId matches this device; if devices is null or
        // nothing matches, id 0 is sent to the asset lookup.
        users.get().map { user -> user.devices?.firstOrNull { it.uniqueId == deviceProvider.device().id }?.id ?: 0 }
                .flatMap { streams.mediaAsset(it, track.id) }
                .flatMap { asset -> streams.downloadSample(asset.location!!).map { asset.location!! to it.body()!!.bytes() } }
                .map { (url, audio) -> File(context.filesDir, "alarms").apply { mkdirs() }.resolve(key).writeBytes(audio); url }
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ url ->
                    if (current != selection) return@subscribe
                    // A song with no name is stored with an empty ring tone name.
                    alarm.ringToneName = track.name ?: ""
                    alarm.ringToneUrl = url
                    alarm.sampleFile = key
                }, { view.showTrackError() })
                .keep()
    }

    fun onRingtoneClicked(alarm: Alarm) {
        this.alarm = alarm
        // Bumping the counter drops any song download still in flight, so it cannot overwrite the
        // ringtone chosen here.
        selection++
        alarm.apply {
            ringToneName = DEFAULT_NAME
            ringToneUrl = ""
            sampleFile = DEFAULT_KEY
        }
        view.updateSelectedTrack(-1)
    }

    fun onTimeChanged(alarm: Alarm, hourOfDay: Int, minute: Int) {
        this.alarm = alarm
        // Stores milliseconds from midnight as the Time's value; for 7:30 that is 7 × 3,600,000 +
        // 30 × 60,000 = 27,000,000 ms.
        alarm.ringTime = Time(TimeUnit.HOURS.toMillis(hourOfDay.toLong()) + TimeUnit.MINUTES.toMillis(minute.toLong()))
    }

    fun onSaveClicked() = navigator.saveAlarm()

    fun onBackClicked() = navigator.cancelAlarm()

    companion object {
        const val DEFAULT_NAME = "Ring Ring - Default Ringtone"
        const val DEFAULT_KEY = "Default_Ringtone"
    }
}
