/*
 * Shows the player settings screen and connects an injected presenter to its switches, the
 * crossfade seek bar and the sleep-timer row. The presenter pushes values in through the set and
 * show methods, and user changes go back through the presenter's on-callbacks. Choosing a sleep
 * option reports the duration to the presenter and schedules an alarm that sends a pause action to
 * the music service. The on-screen countdown is a local CountDownTimer that only updates a label
 * and is cancelled in onPause.
 */
package com.galraro.presentation.player.view

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.application.config.AppConfig
import com.galraro.presentation.base.ActionItem
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.common.util.DialogHelper
import com.galraro.presentation.common.util.applyInsets
import com.galraro.presentation.player.presenter.PlayerSettingPresenter
import com.galraro.presentation.player.presenter.PlayerSettingPresenter.PlayerSettingListener
import com.galraro.presentation.player.presenter.PlayerSettingPresenter.PlayerSettingView
import com.galraro.service.music.MusicPlayerServiceImpl
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_player_settings.*

class PlayerSettingActivity: BaseActivity(), PlayerSettingView, PlayerSettingListener {

    // Filled by the injection in onCreate, so it must not be read before that call.
    @Inject lateinit var presenter: PlayerSettingPresenter
    @Inject lateinit var config: AppConfig

    // Holds at most one countdown, which only drives the status text; pausing playback comes from
    // the alarm, not from this timer.
    private var sleepTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player_settings)
        ((applicationContext) as TunedApplication).applicationComponent.inject(this)
        // Attach comes after injection because presenter is lateinit and would throw if read
        // earlier.
        presenter.attach(this, this)

        setSupportActionBar(toolbar)

        toolbar.applyInsets()

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        lifecycleHandlers += ActionItem(presenter)

        llRowSleepAfter.setOnClickListener { presenter.onSleepAfterClicked() }

        // When playback settings are disabled, the playback section, the sleep-timer section and
        // the high-quality row are hidden, but their listeners are still installed.
        if (!config.isPlaybackSettingsEnabled()) {
            llSectionPlayback.visibility = View.GONE
            llSectionSleepTimer.visibility = View.GONE
            llRowHighQualityAudio.visibility = View.GONE
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops label updates while the screen is paused; any alarm already scheduled stays set.
        sleepTimer?.cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.getItemId()) {
            android.R.id.home -> {
                android.support.v4.app.ActivityCompat.finishAfterTransition(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Removing the listener before setting isChecked stops the presenter being called back with
    // the value it just pushed. The listener is then attached again so that later user toggles are
    // reported.
    override fun setAllowMobileData(enabled: Boolean) {
        swAllowMobileData.setOnCheckedChangeListener(null)
        swAllowMobileData.isChecked = enabled
        swAllowMobileData.setOnCheckedChangeListener { _, isChecked ->
            presenter.onAllowMobileDataChanged(isChecked)
        }
    }

    // Same detach, set, reattach order as setAllowMobileData.
    override fun setAutoplaySimilar(enabled: Boolean) {
        swAutoplaySimilar.setOnCheckedChangeListener(null)
        swAutoplaySimilar.isChecked = enabled
        swAutoplaySimilar.setOnCheckedChangeListener { _, isChecked ->
            presenter.onAutoplaySimilarChanged(isChecked)
        }
    }

    // Same detach, set, reattach order as setAllowMobileData.
    override fun setHighQualityAudio(enabled: Boolean) {
        swHighQualityAudio.setOnCheckedChangeListener(null)
        swHighQualityAudio.isChecked = enabled
        swHighQualityAudio.setOnCheckedChangeListener { _, isChecked ->
            presenter.onHighQualityAudioChanged(isChecked)
        }
    }

    override fun setCrossfade(crossfade: Int) {
        // The range is fixed at 0..12, so a larger crossfade value is shown at the end of the bar.
        seekBarCrossfade.max = 12
        seekBarCrossfade.progress = crossfade
        seekBarCrossfade.setOnSeekBarChangeListener(object :SeekBar.OnSeekBarChangeListener{
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The progress set programmatically above arrives with fromUser false and is not
                // sent back to the presenter.
                if (!fromUser) return
                presenter.onCrossfadeChanged(progress)
            }

        })
    }

    override fun showSleepTimer(duration: Long) {
        // OFF uses -1, so any non-positive duration shows the off text and stops the countdown.
        if (duration <= 0) {
            sleepTimer?.cancel()
            textViewSleepStatus.setText(R.string.sleep_timer_options_off)
            return
        }

        // Draws the full time at once, for example 900000 shows "15:00", so the label is not stale
        // before the first tick.
        showRemainingTime(duration)
        // Cancels the previous countdown first so two timers never write to the same label.
        sleepTimer?.cancel()
        sleepTimer = object:CountDownTimer(duration, 1000) {
            override fun onFinish() {
                textViewSleepStatus.setText(R.string.sleep_timer_options_off)
            }

            override fun onTick(millisUntilFinished: Long) {
                showRemainingTime(millisUntilFinished)
            }
        }.start()
    }

    override fun showSleepTimerOptions() {
        // Resets to 0 (OFF) every time the dialog opens. It is updated by the choice listener and
        // read when OK is pressed.
        var selectedDurationIndex = 0
        DialogHelper.showDialog(this) {
            setTitle(R.string.sleep_after)

            val durationArray = listOf(
                    context.getString(SleepTimerOption.OFF.stringResId),
                    context.getString(SleepTimerOption.MIN15.stringResId),
                    context.getString(SleepTimerOption.MIN30.stringResId),
                    context.getString(SleepTimerOption.MIN45.stringResId),
                    context.getString(SleepTimerOption.MIN60.stringResId)
            ).toTypedArray()

            setSingleChoiceItems(
                    durationArray,
                    selectedDurationIndex
            ) { _, which ->
                selectedDurationIndex = which
            }

            setNegativeButton(R.string.dialog_cancel, null)

            setPositiveButton(R.string.dialog_ok) { _, _ ->
                val selectedDuration = SleepTimerOption.values()[selectedDurationIndex]
                presenter.onSleepTimerSelected(selectedDuration.durationMillis)

                // OFF is only reported to the presenter and schedules no alarm.
                if (selectedDuration == SleepTimerOption.OFF) return@setPositiveButton

                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val pendingOperationIntent = Intent(context, MusicPlayerServiceImpl::class.java).apply {
                    action = "action_pause"
                }.let {
                    // Targets the music service with the "action_pause" action so that playback
                    // pauses when the alarm fires.
                    PendingIntent.getService(context, 0, it, 0)
                }

                // Elapsed-realtime time counts from boot and wakes the device. For example, MIN30
                // fires 1800000 ms after now.
                alarmManager.set(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + selectedDuration.durationMillis,
                        pendingOperationIntent
                )
            }
        }
    }

    private fun showRemainingTime(remainingTime: Long) {
        // For example, 125000 ms gives 2 minutes and 5 seconds, shown as "2:05". Minutes are not
        // padded or capped, so 3600000 shows "60:00".
        val minutes = remainingTime / 1000 / 60
        val seconds = remainingTime / 1000 % 60

        val remainingTimeText = "$minutes:${seconds.toString().padStart(2, '0')}"
        textViewSleepStatus.setText(remainingTimeText)
    }

    companion object {
        /**
         * Durations are in milliseconds. OFF's -1 is caught by the non-positive check in
         * showSleepTimer.
         */
        enum class SleepTimerOption(
                val stringResId: Int,
                val durationMillis: Long
        ) {
            OFF(R.string.sleep_timer_options_off, -1L),
            MIN15(R.string.sleep_timer_options_15, 900000L),
            MIN30(R.string.sleep_timer_options_30, 1800000L),
            MIN45(R.string.sleep_timer_options_45, 2700000L),
            MIN60(R.string.sleep_timer_options_60, 3600000L)
        }
    }
}
