/*
 * Create-or-edit screen for a single alarm. It takes the alarm from the launching intent when the
 * "existing_alarm_key" flag is set, or builds a new one from the time picker's starting value. It
 * passes track taps, ringtone taps and time changes to the injected presenter, and shows the
 * presenter's track list, empty, error and loading states. The presenter ends the screen through
 * saveAlarm or cancelAlarm, which hand the outcome back to the caller as the activity result.
 */
package com.galraro.presentation.alarm.view

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import com.galraro.application.TunedApplication
import com.galraro.android.nada.R
import com.galraro.data.alarm.model.Alarm
import com.galraro.data.track.model.Track
import com.galraro.presentation.alarm.presenter.EditAlarmPresenter
import com.galraro.presentation.base.ActionItem
import com.galraro.presentation.base.ActivityAwareHandler
import com.galraro.presentation.base.BaseActivity
import com.galraro.presentation.common.extensions.applyFont
import com.galraro.presentation.common.extensions.getNavigationBarHeight
import com.galraro.presentation.common.extensions.getStatusBarHeight
import com.galraro.presentation.common.extensions.hideLoadingIndicator
import com.galraro.presentation.common.extensions.putExtraPairs
import kotlinx.android.synthetic.main.activity_edit_alarm.*
import java.sql.Time
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class EditAlarmActivity : BaseActivity(),
                          EditAlarmPresenter.EditAlarmNavigator,
                          EditAlarmPresenter.EditAlarmView {

    /**
     * Assigned exactly once in onCreate, in either branch; the adapter and time-picker lambdas
     * capture it, and saveAlarm returns this same object.
     */
    private lateinit var alarm: Alarm

    @Inject
    lateinit var presenter: EditAlarmPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_alarm)
        (applicationContext as TunedApplication)
                .applicationComponent
                .inject(this)

        // number of track rows that fit between the status bar and the navigation bar
        val displayMetrics = Resources.getSystem().displayMetrics
        // The presenter is attached before any listener is registered. maxTracks is the usable
        // screen height divided by the minimum row height, rounded up: with 1920 px height, 96 px
        // navigation bar, 72 px status bar and 150 px rows, 1752 / 150 = 11.68, which gives 12.
        presenter.attach(view = this, navigator = this,
                maxTracks = Math.ceil(
                        ((displayMetrics.heightPixels -
                                getNavigationBarHeight() - getStatusBarHeight()) /
                                resources.getDimension(R.dimen.alarm_tracks_item_min_height)).toDouble())
                        .toInt())

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.applyFont()
        buttonSave.setOnClickListener { presenter.onSaveClicked() }
        lifecycleHandlers.add(ActionItem(presenter))
        lifecycleHandlers.add(ActivityAwareHandler(this))

        if (intent.getBooleanExtra("existing_alarm_key", false)) {
            // The flag promises the parcelable is present; if it is missing, the non-null
            // assertion throws.
            alarm = intent.getParcelableExtra<Alarm>("alarm_key")!!
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // ringTime is read as milliseconds from midnight: 27,000,000 ms gives 7 hours and
                // 450 % 60 = 30 minutes, so 7:30. The hour is not reduced modulo 24, so values of
                // a day or more would set an hour above 23.
                alarmTimePicker.hour =
                        TimeUnit.MILLISECONDS.toHours(alarm.ringTime.time).toInt()
                alarmTimePicker.minute =
                        (TimeUnit.MILLISECONDS.toMinutes(alarm.ringTime.time) % 60).toInt()
            }
            else {
                // Before API 23 only the deprecated currentHour and currentMinute properties
                // exist; the conversion is the same as above.
                @Suppress("DEPRECATION")
                alarmTimePicker.currentHour =
                        TimeUnit.MILLISECONDS.toHours(alarm.ringTime.time).toInt()
                @Suppress("DEPRECATION")
                alarmTimePicker.currentMinute =
                        (TimeUnit.MILLISECONDS.toMinutes(alarm.ringTime.time) % 60).toInt()
            }
        }
        else {
            // A new alarm starts at the picker's initial time, converted back to milliseconds:
            // 8:15 gives 28,800,000 + 900,000 = 29,700,000.
            val time = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                TimeUnit.HOURS.toMillis(alarmTimePicker.hour.toLong()) +
                        TimeUnit.MINUTES.toMillis(alarmTimePicker.minute.toLong())
            }
            else {
                @Suppress("DEPRECATION")
                TimeUnit.HOURS.toMillis(alarmTimePicker.currentHour.toLong()) +
                        @Suppress("DEPRECATION")
                        TimeUnit.MINUTES.toMillis(alarmTimePicker.currentMinute.toLong())
            }
            // The id is the hash code of a random UUID string. The ringtone name starts empty, and
            // the name and key come from the presenter's defaults.
            alarm = Alarm(UUID.randomUUID().toString().hashCode(), Time(time), EditAlarmPresenter.DEFAULT_NAME, "", EditAlarmPresenter.DEFAULT_KEY, true)
        }

        val linearLayoutManager = LinearLayoutManager(this@EditAlarmActivity, RecyclerView.VERTICAL, false)
        val dividerItemDecoration = DividerItemDecoration(this@EditAlarmActivity, RecyclerView.VERTICAL)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this@EditAlarmActivity, R.drawable.separator)!!)
        recyclerViewNewAlarm.layoutManager = linearLayoutManager
        // Each callback passes the activity's alarm, so the presenter always gets the same
        // instance that saveAlarm later returns.
        recyclerViewNewAlarm.adapter =
                EditAlarmAdapter(
                        onTrackTappedListener = { track, position -> presenter.onTrackClicked(track, alarm, position) },
                        onToneTappedListener = { presenter.onRingtoneClicked(alarm) },
                        selectedRingtoneName = alarm.ringToneName
                )
        recyclerViewNewAlarm.addItemDecoration(dividerItemDecoration)
        recyclerViewNewAlarm.isNestedScrollingEnabled = false

        // Registered after the existing alarm's time has been set in the picker, so those
        // programmatic changes do not reach the presenter as user edits.
        alarmTimePicker.setOnTimeChangedListener { _, hourOfDay, minute -> presenter.onTimeChanged(alarm, hourOfDay, minute) }
    }

    /**
     * The toolbar up button goes to the presenter like the back key, but super still runs
     * afterwards.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item != null) {
            if(item.itemId == android.R.id.home) {
                presenter.onBackClicked()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * super is not called, so the screen closes only when the presenter calls saveAlarm or
     * cancelAlarm.
     */
    override fun onBackPressed() {
        presenter.onBackClicked()
    }

    /**
     * The empty and error states share one container and differ only in which message is visible.
     */
    override fun showEmptyTracks() {
        recyclerViewNewAlarm.visibility = View.VISIBLE
        layoutNewAlarmTrackError.visibility = View.VISIBLE
        textViewNewAlarmTrackEmpty.visibility = View.VISIBLE
        textViewNewAlarmTrackError.visibility = View.GONE
        progressBarAlarmTracks.hideLoadingIndicator()
    }

    /**
     * The selection flag is set before the data, so the adapter has it when the new rows are
     * bound.
     */
    override fun showTracks(tracks: List<Track>, selected: Boolean) {
        recyclerViewNewAlarm.visibility = View.VISIBLE
        layoutNewAlarmTrackError.visibility = View.GONE
        progressBarAlarmTracks.hideLoadingIndicator()
        (recyclerViewNewAlarm.adapter as EditAlarmAdapter).apply {
            setIsTrackSelected(selected)
            setData(tracks)
        }
    }

    override fun showTrackError() {
        recyclerViewNewAlarm.visibility = View.VISIBLE
        layoutNewAlarmTrackError.visibility = View.VISIBLE
        textViewNewAlarmTrackEmpty.visibility = View.GONE
        textViewNewAlarmTrackError.visibility = View.VISIBLE
        progressBarAlarmTracks.hideLoadingIndicator()
    }

    override fun showLoading() {
        progressBarAlarmTracks.visibility = View.VISIBLE
        layoutNewAlarmTrackError.visibility = View.GONE
        recyclerViewNewAlarm.visibility = View.GONE
    }

    /**
     * The presenter supplies the position to highlight, typically after onTrackClicked.
     */
    override fun updateSelectedTrack(selectedPosition: Int) {
        (recyclerViewNewAlarm.adapter as EditAlarmAdapter).apply {
            setSelection(selectedPosition)
        }
    }

    override fun saveAlarm() {
        // The flag is read from the launching intent before the local result intent of the same
        // name shadows it.
        val isExisting = intent.getBooleanExtra("existing_alarm_key", false)
        val intent = Intent().apply {
            // The caller gets back the alarm and the same existing flag it sent, so it can tell an
            // update from a new alarm.
            putExtraPairs("alarm_key" to alarm)
            putExtra("existing_alarm_key", isExisting)
        }
        setResult(Activity.RESULT_OK, intent)
        android.support.v4.app.ActivityCompat.finishAfterTransition(this)
    }

    override fun cancelAlarm() {
        // A cancelled result carries an empty intent with no alarm.
        setResult(Activity.RESULT_CANCELED, Intent())
        android.support.v4.app.ActivityCompat.finishAfterTransition(this)
    }
}
