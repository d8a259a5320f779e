/*
 * Runs a feed screen through two views that attach must set before onStart. FeedView shows the
 * items, the empty state and the suggested users, and FeedPresenterView opens whatever an item
 * targets. load reads its flags and the feed id from the view's arguments. It then fetches the
 * feed and, when asked, the suggested users, each on the io scheduler with results delivered on
 * the main thread. The suggestions are kept so follow and unfollow can find a user's row position.
 */
package com.galraro.presentation.feed.presenter

import android.content.Context
import android.os.Bundle
import com.galraro.android.nada.R
import com.galraro.data.album.model.Album
import com.galraro.data.artist.model.Artist
import com.galraro.data.feed.model.FeedItem
import com.galraro.data.playlist.model.Playlist
import com.galraro.data.profile.model.Profile
import com.galraro.data.station.model.Stakkar
import com.galraro.data.station.model.Station
import com.galraro.domain.repository.ArtistRepository
import com.galraro.domain.repository.FeedRepository
import com.galraro.domain.repository.PlaybackEvents
import com.galraro.domain.repository.ProfileRepository
import com.galraro.domain.repository.UserRepository
import com.galraro.presentation.BasePresenter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * An activity feed (page arguments: feed_id, show_follow_nada_kita, show_suggested_users,
 * show_header): its items, the users suggested to follow, and opening what an item names.
 */
class FeedPresenter @Inject constructor(
        private val context: Context,
        private val feeds: FeedRepository,
        private val profiles: ProfileRepository,
        private val stations: PlaybackEvents,
        private val artists: ArtistRepository,
        private val users: UserRepository) : BasePresenter() {

    /**
     * The screen itself; arguments may be null, and load then treats every flag as false and loads
     * the feed of "me".
     */
    interface FeedView {
        val arguments: Bundle?
        fun showFeedItems(feedItems: List<FeedItem>)
        fun showEmptyState(showDescription: Boolean, showFollow: Boolean)
        fun showLoading()
        fun showFeedError()
        fun showHeader()
        fun hideEmptyIcon()
        fun showSuggestedUsers(suggestedUsers: List<Profile>)
        fun hideSuggestedUsers()
        fun removeSuggestedUser(position: Int)
        fun updateSuggestedUser(position: Int)
        fun hideDisclosure()
    }

    /**
     * The host, which ends the feed's loading state and opens the screen for a tapped item.
     */
    interface FeedPresenterView {
        fun showTargetLoadingDialog(target: FeedItem.Target.TargetType)
        fun showTargetError(target: FeedItem.Target.TargetType)
        fun resetFeedLoading()
        fun playStakkar(stakkar: Stakkar)
        fun openMainProfile()
        fun openProfile(profile: Profile)
        fun openArtist(artist: Artist)
        fun openStation(station: Station)
        fun openPlaylist(playlist: Playlist)
        fun openAlbum(album: Album)
    }

    /**
     * Both are lateinit, so calling onStart, retry or a follow method before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var feedView: FeedView
    private lateinit var presenterView: FeedPresenterView
    /**
     * The suggestions last shown; positions given to the view index into this list, so it must
     * stay in step with the view's list.
     */
    private var suggested: List<Profile> = emptyList()
    /**
     * Keeps onStart from loading again when the screen restarts; retry loads regardless.
     */
    private var loaded = false

    fun attach(feedView: FeedView, presenterView: FeedPresenterView) {
        this.feedView = feedView
        this.presenterView = presenterView
    }

    /** The feed loads when its view is first shown. */
    override fun onStart() {
        if (!loaded) {
            loaded = true
            load()
        }
    }

    fun retry() = load()

    /**
     * A missing key or a missing Bundle both read as false.
     */
    private fun argument(name: String) = feedView.arguments?.getBoolean(name) ?: false

    private fun load() {
        // Header and disclosure are exclusive: with show_header off, the disclosure is hidden
        // instead.
        if (argument("show_header")) feedView.showHeader() else feedView.hideDisclosure()
        feedView.showLoading()
        feeds.loadFeed(feedView.arguments?.getString("feed_id") ?: "me").onMain({ items ->
            if (items.isEmpty()) feedView.showEmptyState(true, argument("show_follow_nada_kita"))
            else feedView.showFeedItems(items)
        }, { feedView.showFeedError() })
        if (argument("show_suggested_users")) {
            users.getSuggestedUsers().onMain({ profiles ->
                suggested = profiles
                // An empty list hides the section instead of showing it empty, and a failure hides
                // it too.
                if (profiles.isEmpty()) feedView.hideSuggestedUsers() else feedView.showSuggestedUsers(profiles)
            }, { feedView.hideSuggestedUsers() })
        } else {
            feedView.hideSuggestedUsers()
        }
    }

    /** Loads what the item names, then opens it (a stakkar is played). */
    fun onTargetClicked(item: FeedItem) {
        val type = item.target.type
        // One failure path for every target type: it ends the feed's loading state and shows that
        // type's error.
        val failed: (Throwable) -> Unit = { presenterView.resetFeedLoading(); presenterView.showTargetError(type) }
        // A non-numeric id fails before the loading dialog opens, e.g. "abc" gives null from
        // toIntOrNull and returns through failed.
        val id = item.target.id.toIntOrNull() ?: return failed(NumberFormatException())
        presenterView.showTargetLoadingDialog(type)
        when (type) {
            // Profile, artist, station and stakkar targets are fetched before opening; a null
            // stakkar counts as a failure.
            FeedItem.Target.TargetType.PROFILE -> profiles.getProfileById(id).onMain({ opened { openProfile(it) } }, failed)
            FeedItem.Target.TargetType.ARTIST -> artists.getArtist(id, false).onMain({ opened { openArtist(it) } }, failed)
            FeedItem.Target.TargetType.STATION -> stations.getStation(id, false).onMain({ opened { openStation(it) } }, failed)
            FeedItem.Target.TargetType.STAKKAR -> stations.getStakkar(id).onMain({ stakkar ->
                if (stakkar == null) failed(NoSuchElementException()) else opened { playStakkar(stakkar) }
            }, failed)
            // Album and playlist need no request: they are built from the target's own id, name
            // and image.
            FeedItem.Target.TargetType.ALBUM -> opened { openAlbum(Album(id, item.target.displayName, item.target.image, null)) }
            FeedItem.Target.TargetType.PLAYLIST -> opened { openPlaylist(Playlist(id, item.target.displayName, item.target.image)) }
        }
    }

    /**
     * Loading is reset before the open block runs on presenterView.
     */
    private fun opened(open: FeedPresenterView.() -> Unit) {
        presenterView.resetFeedLoading()
        presenterView.open()
    }

    /** Follows the app's own profile, then shows the feed again. */
    fun followMainProfile() {
        // The username comes from a string resource; on success the whole feed reloads, header and
        // suggestions included.
        profiles.getProfileByUsername(context.getString(R.string.main_profile))
                .flatMap { profiles.followProfile(it.id) }
                .onMain({ load() }, { feedView.showFeedError() })
    }

    fun follow(id: Int) = changeFollow(id, true)

    fun unfollow(id: Int) = changeFollow(id, false)

    /** The suggested user's row shows the outcome: followed ones leave the suggestions. */
    private fun changeFollow(id: Int, follow: Boolean) {
        // The position is taken before the request, from the list as it stood then; -1 when the id
        // is not among the suggestions, and the view is then not told.
        val position = suggested.indexOfFirst { it.id == id }
        (if (follow) profiles.followProfile(id) else profiles.unfollowProfile(id)).onMain({
            // Only a successful follow removes the row; an unfollow, or any failure, just redraws
            // it.
            if (follow && position >= 0) {
                // Kept in step with removeSuggestedUser, e.g. removing index 1 from [a, b, c]
                // leaves [a, c], and c's position becomes 1 in both.
                suggested = suggested.filterIndexed { index, _ -> index != position }
                feedView.removeSuggestedUser(position)
            } else if (position >= 0) feedView.updateSuggestedUser(position)
        }, { if (position >= 0) feedView.updateSuggestedUser(position) })
    }

    /**
     * Work runs on the io scheduler, and both callbacks run on the main thread, where the views
     * are touched.
     */
    private fun <T> Single<T>.onMain(success: (T) -> Unit, failure: (Throwable) -> Unit) {
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(success, failure).keep()
    }
}
