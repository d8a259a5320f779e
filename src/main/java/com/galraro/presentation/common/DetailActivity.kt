package com.galraro.presentation.common

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.data.download.ImageManager
import com.galraro.domain.repository.ArtistRepository
import com.galraro.domain.repository.PlaybackEvents
import com.galraro.domain.repository.ProfileRepository
import com.galraro.domain.repository.TrackRepository
import com.galraro.presentation.base.ActivityAwareHandler
import com.galraro.presentation.base.BaseActivity
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_detail.*
import javax.inject.Inject

/**
 * The plain form of the screens a tap opens (station, artist, album, playlist, profile): the
 * item's name, image and subtitle, one list of related items, and follow where the item has it.
 */
abstract class DetailActivity : BaseActivity() {

    /**
     * Injected in onCreate before load(), so a subclass can use them from load() on.
     */
    @Inject lateinit var imageManager: ImageManager
    @Inject lateinit var stations: PlaybackEvents
    @Inject lateinit var artists: ArtistRepository
    @Inject lateinit var tracks: TrackRepository
    @Inject lateinit var profiles: ProfileRepository

    /**
     * Every request made through onMain; cleared on destroy so no result reaches a finished
     * screen.
     */
    private val work = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        (applicationContext as TunedApplication).applicationComponent.inject(this)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Related items scroll sideways.
        detailList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        lifecycleHandlers.add(ActivityAwareHandler(this))
        // Last, so the views, toolbar and repositories are all ready.
        load()
    }

    override fun onDestroy() {
        work.clear()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /** Reads the extras the callers put and loads the item. */
    protected abstract fun load()

    protected fun show(title: String?, subtitle: String?, image: String?) {
        detailTitle.text = title
        // The item's name is also the toolbar title.
        this.title = title
        detailSubtitle.text = subtitle
        imageManager.with(detailImage).load(image).into(detailImage)
    }

    /** Shows the follow button with the state given; a tap asks for the other state. */
    protected fun showFollow(following: Boolean, change: (follow: Boolean) -> Single<*>) =
            showFollow(following, R.string.unfollow_title to R.string.follow_title, change)

    /** The same button for another on/off state, with its titles when on and off. */
    protected fun showFollow(following: Boolean, titles: Pair<Int, Int>, change: (follow: Boolean) -> Single<*>) {
        detailFollow.visibility = View.VISIBLE
        detailFollow.setText(if (following) titles.first else titles.second)
        detailFollow.setOnClickListener {
            // Disabled until the change answers, so a second tap cannot send a second request; on
            // failure the state stays as it was.
            detailFollow.isEnabled = false
            // On success the button is rebuilt for the new state, with a fresh listener.
            change(!following).onMain({ showFollow(!following, titles, change); detailFollow.isEnabled = true },
                    { detailFollow.isEnabled = true; showError(R.string.generic_error_message) })
        }
    }

    protected fun showList(adapter: ItemAdapter<*>) {
        detailList.adapter = adapter
    }

    protected fun showError(message: Int) {
        detailError.visibility = View.VISIBLE
        detailError.setText(message)
    }

    protected fun <T> Single<T>.onMain(success: (T) -> Unit, failure: (Throwable) -> Unit) {
        // Work runs on io threads and answers on the main thread.
        work.add(subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(success, failure))
    }
}
