/*
 * Shows an activity feed with a row of suggested users to follow, and swaps between loading,
 * empty, error and list states as its injected FeedPresenter calls back into it. The init block
 * inflates the layout, injects dependencies, attaches the presenter and wires both RecyclerViews,
 * so the presenter can drive the view as soon as construction ends. Each show or hide method only
 * toggles child visibility or hands data to an adapter. The open methods start a detail screen
 * with its payload in intent extras, and playStakkar hands a Stakkar to the music service through
 * a one-shot binding.
 */
package com.galraro.presentation.feed.view

import android.content.ComponentName
import android.content.Context
import android.os.IBinder
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.galraro.android.nada.R.id as ViewIds
import com.galraro.application.TunedApplication
import com.galraro.data.album.model.Album
import com.galraro.data.artist.model.Artist
import com.galraro.data.download.ImageManager
import com.galraro.data.feed.model.FeedItem
import com.galraro.data.playlist.model.Playlist
import com.galraro.data.profile.model.Profile
import com.galraro.data.station.model.Stakkar
import com.galraro.data.station.model.Station
import com.galraro.presentation.album.view.AlbumActivity
import com.galraro.presentation.artist.view.ArtistActivity
import com.galraro.presentation.base.ActionItem
import com.galraro.presentation.base.BaseView
import com.galraro.presentation.ui.dialog.AnalyticsTracker
import com.galraro.presentation.common.SpacingItemDecoration
import com.galraro.presentation.common.MusicServiceConnection
import com.galraro.presentation.common.extensions.addExtras
import com.galraro.presentation.common.extensions.bindService
import com.galraro.presentation.common.extensions.inflate
import com.galraro.presentation.common.extensions.show
import com.galraro.presentation.common.extensions.startActivity
import com.galraro.presentation.feed.presenter.FeedPresenter
import com.galraro.presentation.main.view.LandingActivity
import com.galraro.presentation.playlist.view.PlaylistActivity
import com.galraro.presentation.profile.view.ProfileActivity
import com.galraro.presentation.profile.view.SuggestedUsersAdapter
import com.galraro.presentation.station.view.StationActivity
import com.galraro.presentation.view.HorizontalSeparator
import com.galraro.service.music.MusicPlayerService
import com.galraro.service.music.MusicPlayerServiceImpl
import com.galraro.android.nada.R
import com.wang.avi.AVLoadingIndicatorView
import javax.inject.Inject

class ActivityFeedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null) : BaseView(context, attrs), FeedPresenter.FeedView, FeedPresenter.FeedPresenterView {

    /**
     * Filled by applicationComponent.inject in init, so it must not be read before that line runs.
     */
    @Inject
    lateinit var presenter: FeedPresenter
    /**
     * Passed to both adapters, which is why injection has to happen before they are built.
     */
    @Inject
    lateinit var imageManager: ImageManager

    init {
        // Inflation comes first: every findViewById call below returns the inflated children, and
        // the !! would throw if the layout were missing.
        inflate(R.layout.view_activity_feed)
        (context.applicationContext as TunedApplication).applicationComponent.inject(this)
        // The view is passed twice because it implements both FeedView and FeedPresenterView.
        presenter.attach(this, this)
        findViewById<Button>(ViewIds.feedErrorRetryButton)!!.setOnClickListener { presenter.retry() }
        findViewById<RecyclerView>(ViewIds.feedList)!!.layoutManager = LinearLayoutManager(context)
        // Tapping a feed item does not navigate here; the item goes to presenter.onTargetClicked,
        // which decides what happens next.
        findViewById<RecyclerView>(ViewIds.feedList)!!.adapter =
            FeedAdapter(context, imageManager, onFeedItemClickListener = { presenter.onTargetClicked(it) })
        findViewById<TextView>(ViewIds.textViewFollowMainProfile)!!.setOnClickListener { presenter.followMainProfile() }
        findViewById<RecyclerView>(ViewIds.recyclerViewSuggestedUsers)!!.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Tapping a user opens the profile by id right away, without the presenter. The follow
        // button's boolean picks follow or unfollow, and both get the profile id.
        findViewById<RecyclerView>(ViewIds.recyclerViewSuggestedUsers)!!.adapter = SuggestedUsersAdapter(
            context = context,
            imageManager = imageManager,
            onUserClickListener = { openProfileById(it.id) },
            onFollowButtonClickListener = { profile, follow ->
                if (follow) {
                    presenter.follow(profile.id)
                } else {
                    presenter.unfollow(profile.id)
                }
            })
        findViewById<RecyclerView>(ViewIds.recyclerViewSuggestedUsers)!!.addItemDecoration(SpacingItemDecoration())
        // Registers the presenter with the view's lifecycle components, so it follows this view's
        // start and stop.
        lifecycleComponents += ActionItem(presenter)
    }

    override fun onStart() {
        super.onStart()
        // Fires on every start of the view, not only the first.
        AnalyticsTracker.track()
    }


    /**
     * Hides the progress bar, error and empty panels before showing the list, so only the list
     * remains. The adapter's item set is replaced with feedItems.
     */
    override fun showFeedItems(feedItems: List<FeedItem>) {
        findViewById<AVLoadingIndicatorView>(ViewIds.feedProgressBar)!!.visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.feedError)!!.visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.noFeedItemsContainer)!!.visibility = View.GONE
        findViewById<RecyclerView>(ViewIds.feedList)!!.visibility = View.VISIBLE
        (findViewById<RecyclerView>(ViewIds.feedList)!!.adapter as FeedAdapter).setItems(feedItems)
    }

    /**
     * Shows only the empty container. The two flags separately decide whether the description text
     * and the follow-main-profile button inside it are shown.
     */
    override fun showEmptyState(showDescription: Boolean, showFollow: Boolean) {
        findViewById<AVLoadingIndicatorView>(ViewIds.feedProgressBar)!!.visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.feedError)!!.visibility = View.GONE
        findViewById<RecyclerView>(ViewIds.feedList)!!.visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.noFeedItemsContainer)!!.visibility = View.VISIBLE
        if (showDescription) {
            findViewById<TextView>(ViewIds.textViewNoFeedItemsDescription)!!.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(ViewIds.textViewNoFeedItemsDescription)!!.visibility = View.GONE
        }
        if (showFollow) {
            findViewById<TextView>(ViewIds.textViewFollowMainProfile)!!.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(ViewIds.textViewFollowMainProfile)!!.visibility = View.GONE
        }
    }

    /**
     * Shows the progress bar and hides the empty container, but leaves the list and error panel as
     * they were. A list already on screen stays visible under the spinner.
     */
    override fun showLoading() {
        findViewById<AVLoadingIndicatorView>(ViewIds.feedProgressBar)!!.visibility = View.VISIBLE
        findViewById<LinearLayout>(ViewIds.noFeedItemsContainer)!!.visibility = View.GONE
    }

    /**
     * Shows only the error panel with its retry button. That button calls presenter.retry().
     */
    override fun showFeedError() {
        findViewById<AVLoadingIndicatorView>(ViewIds.feedProgressBar)!!.visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.noFeedItemsContainer)!!.visibility = View.GONE
        findViewById<RecyclerView>(ViewIds.feedList)!!.visibility = View.GONE
        findViewById<LinearLayout>(ViewIds.feedError)!!.visibility = View.VISIBLE
    }

    /**
     * The target type is ignored; the same progress dialog appears for every type.
     */
    override fun showTargetLoadingDialog(target: FeedItem.Target.TargetType) = AnalyticsTracker.showProgress(context)

    /**
     * Tracks the failure first, then shows a message that depends on the target type.
     */
    override fun showTargetError(target: FeedItem.Target.TargetType) {
        AnalyticsTracker.track()
        val message = when (target) {
            FeedItem.Target.TargetType.PROFILE -> context.getString(R.string.loading_profile_error)
            FeedItem.Target.TargetType.STATION -> context.getString(R.string.loading_station_error)
            FeedItem.Target.TargetType.ARTIST -> context.getString(R.string.loading_artist_error)
            FeedItem.Target.TargetType.ALBUM -> context.getString(R.string.loading_album_error)
            FeedItem.Target.TargetType.PLAYLIST -> context.getString(R.string.loading_playlist_error)
            FeedItem.Target.TargetType.STAKKAR -> context.getString(R.string.loading_stakkar_error)

            else -> ""
        }
        context.show(message)
    }

    /**
     * Turns off the adapter's loading state and redraws every row, since notifyDataSetChanged does
     * not say which row changed.
     */
    override fun resetFeedLoading() {
        with(findViewById<RecyclerView>(ViewIds.feedList)!!) {
            with(adapter as FeedAdapter) {
                setLoading(false)
                notifyDataSetChanged()
            }
        }
    }

    override fun showHeader() {
        findViewById<FrameLayout>(ViewIds.layoutHeader)!!.visibility = View.VISIBLE
    }

    override fun hideEmptyIcon() {
        findViewById<ImageView>(ViewIds.imageViewEmptyIcon)!!.visibility = View.GONE
    }

    /**
     * The users are set before the list is made visible, so it never shows stale rows. The header
     * and separator are shown along with it.
     */
    override fun showSuggestedUsers(suggestedUsers: List<Profile>) {
        (findViewById<RecyclerView>(ViewIds.recyclerViewSuggestedUsers)!!.adapter as SuggestedUsersAdapter).setUsers(
            suggestedUsers)
        findViewById<RecyclerView>(ViewIds.recyclerViewSuggestedUsers)!!.visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.textViewSuggestedUsersHeader)!!.visibility = View.VISIBLE
        findViewById<HorizontalSeparator>(ViewIds.separatorSuggested)!!.visibility = View.VISIBLE
    }

    /**
     * Hides the same three views that showSuggestedUsers shows, keeping them in step.
     */
    override fun hideSuggestedUsers() {
        findViewById<RecyclerView>(ViewIds.recyclerViewSuggestedUsers)!!.visibility = View.GONE
        findViewById<TextView>(ViewIds.textViewSuggestedUsersHeader)!!.visibility = View.GONE
        findViewById<HorizontalSeparator>(ViewIds.separatorSuggested)!!.visibility = View.GONE
    }

    /**
     * position is an index into the suggested-users adapter's current list.
     */
    override fun removeSuggestedUser(position: Int) {
        (findViewById<RecyclerView>(ViewIds.recyclerViewSuggestedUsers)!!.adapter as SuggestedUsersAdapter).removeUser(
            position)
    }

    /**
     * Only the adapter is told to refresh the row at position; any change to the Profile itself is
     * not made here.
     */
    override fun updateSuggestedUser(position: Int) {
        (findViewById<RecyclerView>(ViewIds.recyclerViewSuggestedUsers)!!.adapter as SuggestedUsersAdapter).updateUser(
            position)
    }

    override fun hideDisclosure() {
        findViewById<ImageView>(ViewIds.imageViewDisclosure)!!.visibility = View.GONE
    }

    /**
     * The connection serves a single play request: once connected it plays the stakkar, tracks the
     * event and unbinds itself. A new binding is made on each call.
     */
    override fun playStakkar(stakkar: Stakkar) {
        val connection = object : MusicServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                (binder as MusicPlayerService.MusicPlayerBinder).player.play(stakkar)
                AnalyticsTracker.track()
                context.unbindService(this)
            }
        }
        // BIND_AUTO_CREATE creates the service if it is not running, and BIND_IMPORTANT asks the
        // system to treat the service as important to this client while it is bound.
        context.bindService(MusicPlayerServiceImpl::class, connection,
            Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT)
    }

    /**
     * The main profile is looked up by the username in a string resource, and the follow flag is
     * set to true.
     */
    override fun openMainProfile() {
        context.startActivity(ProfileActivity::class) {
            addExtras(Pair<String, String>("profile_username_key", resources.getString(R.string.main_profile)),
                Pair<String, Boolean>("profile_follow_key", true))
            // When hosted outside LandingActivity, the new screen is marked as nested. The other
            // open methods follow the same rule, except openPlaylist and openProfileById.
            if (context !is LandingActivity) {
                addExtras(Pair<String, Boolean>("is_nested_key", true))
            }
        }
    }

    /**
     * Passes the whole Profile object, unlike openProfileById, which passes only an id.
     */
    override fun openProfile(profile: Profile) {
        context.startActivity(ProfileActivity::class) {
            addExtras(Pair<String, Profile>("profile_key", profile))
            if (context !is LandingActivity) {
                addExtras(Pair<String, Boolean>("is_nested_key", true))
            }
        }
    }

    /**
     * Passes the whole Artist object under artist_key.
     */
    override fun openArtist(artist: Artist) {
        context.startActivity(ArtistActivity::class) {
            addExtras(Pair<String, Artist>("artist_key", artist))
            if (context !is LandingActivity) {
                addExtras(Pair<String, Boolean>("is_nested_key", true))
            }
        }
    }

    /**
     * Passes the whole Station object under station_key.
     */
    override fun openStation(station: Station) {
        context.startActivity(StationActivity::class) {
            addExtras(Pair<String, Station>("station_key", station))
            if (context !is LandingActivity) {
                addExtras(Pair<String, Boolean>("is_nested_key", true))
            }
        }
    }

    /**
     * Only the playlist id is passed, and no nested flag is added, whatever the host.
     */
    override fun openPlaylist(playlist: Playlist) {
        context.startActivity(PlaylistActivity::class) {
            addExtras(Pair<String, Int>("playlist_id_key", playlist.id))
        }
    }

    /**
     * Only the album id is passed, so the album screen gets the rest of the album from elsewhere.
     */
    override fun openAlbum(album: Album) {
        context.startActivity(AlbumActivity::class) {
            addExtras(Pair<String, Int>("album_id_key", album.id))
            if (context !is LandingActivity) {
                addExtras(Pair<String, Boolean>("is_nested_key", true))
            }
        }
    }


    /**
     * Used by the suggested-users click listener. It sends only the id and never adds
     * is_nested_key.
     */
    fun openProfileById(id: Int) {
        context.startActivity(ProfileActivity::class) {
            addExtras(Pair<String, Int>("profile_id_key", id))
        }
    }
}
