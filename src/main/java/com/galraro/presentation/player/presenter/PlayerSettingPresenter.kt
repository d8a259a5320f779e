package com.galraro.presentation.player.presenter

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.galraro.presentation.BasePresenter
import com.galraro.service.music.MusicPlayerServiceImpl
import javax.inject.Inject

/**
 * The player's settings, kept on this device for the music service: streaming over mobile data,
 * similar music after the queue ends, high-quality audio, the crossfade in seconds and the end of
 * the sleep timer (on the clock since boot, the one the timer's alarm uses).
 */
class PlayerSettingPresenter @Inject constructor(private val context: Context) : BasePresenter() {

    /**
     * The music service reads these settings by this file name and the keys below; renaming either
     * loses them.
     */
    private val settings = context.getSharedPreferences(context.packageName + "_player_settings", Context.MODE_PRIVATE)
    private lateinit var view: PlayerSettingView
    private lateinit var listener: PlayerSettingListener

    fun attach(view: PlayerSettingView, listener: PlayerSettingListener) {
        this.view = view
        this.listener = listener
        // Defaults when nothing is stored: mobile data on, similar music on, high quality off,
        // crossfade 0.
        view.setAllowMobileData(settings.getBoolean(KEY_MOBILE_DATA, true))
        view.setAutoplaySimilar(settings.getBoolean(KEY_AUTOPLAY_SIMILAR, true))
        view.setHighQualityAudio(settings.getBoolean(KEY_HIGH_QUALITY, false))
        view.setCrossfade(settings.getInt(KEY_CROSSFADE, 0))
        // E.g. a stored end of 5,000,000 with elapsedRealtime at 4,400,000 leaves 600,000 ms (10
        // minutes). No timer (0) or an end already passed shows -1.
        val remaining = settings.getLong(KEY_SLEEP_AT, 0) - SystemClock.elapsedRealtime()
        view.showSleepTimer(if (remaining > 0) remaining else -1)
    }

    fun onSleepAfterClicked() = listener.showSleepTimerOptions()

    fun onAllowMobileDataChanged(allowed: Boolean) = settings.edit().putBoolean(KEY_MOBILE_DATA, allowed).apply()

    fun onAutoplaySimilarChanged(enabled: Boolean) = settings.edit().putBoolean(KEY_AUTOPLAY_SIMILAR, enabled).apply()

    fun onHighQualityAudioChanged(enabled: Boolean) = settings.edit().putBoolean(KEY_HIGH_QUALITY, enabled).apply()

    fun onCrossfadeChanged(seconds: Int) = settings.edit().putInt(KEY_CROSSFADE, seconds).apply()

    /** A duration of zero or less (the OFF choice) turns the timer off and cancels its pending pause. */
    fun onSleepTimerSelected(durationMillis: Long) {
        // The end is kept on the since-boot clock, which wall-clock changes don't shift; 0 means
        // off.
        val sleepAt = if (durationMillis > 0) SystemClock.elapsedRealtime() + durationMillis else 0
        settings.edit().putLong(KEY_SLEEP_AT, sleepAt).apply()
        // AlarmManager cancels by an equal PendingIntent, so the service, action and request code
        // 0 must match those the alarm was set with.
        if (durationMillis <= 0) (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(PendingIntent.getService(
                context, 0, Intent(context, MusicPlayerServiceImpl::class.java).setAction("action_pause"), 0))
        // The view gets the chosen duration, not the time left; zero or less means off.
        view.showSleepTimer(durationMillis)
    }

    interface PlayerSettingView {
        fun setAllowMobileData(enabled: Boolean)
        fun setAutoplaySimilar(enabled: Boolean)
        fun setHighQualityAudio(enabled: Boolean)
        fun setCrossfade(crossfade: Int)
        fun showSleepTimer(duration: Long)
    }

    interface PlayerSettingListener {
        fun showSleepTimerOptions()
    }

    companion object {
        const val KEY_MOBILE_DATA = "allow_mobile_data"
        const val KEY_AUTOPLAY_SIMILAR = "autoplay_similar"
        const val KEY_HIGH_QUALITY = "high_quality_audio"
        const val KEY_CROSSFADE = "crossfade"
        const val KEY_SLEEP_AT = "sleep_at"
    }
}
