package com.galraro.presentation.contents.view

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.galraro.android.nada.R
import com.galraro.data.page.model.Content
import com.galraro.data.playlist.model.Playlist
import com.galraro.presentation.common.extensions.addExtra
import org.a.a.u

/**
 * Hosts the content screen and routes its user actions to the presenter, which must be assigned
 * before any action runs.
 */
class ContentView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    lateinit var presenter: ContentPresenter

    /**
     * Each action class below is a named function object handed to the UI as a click or menu
     * callback. The ui and content fields are stored but never read; only the view and, where
     * present, the route reach the presenter.
     */
    private class ShuffleAction(
            private val ui: u,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onShuffleClicked()
        }
    }

    private class PlayAction(
            private val ui: u,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onPlayClicked()
        }
    }

    private class MoreAction(
            private val ui: u,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onMoreClicked()
        }
    }

    /**
     * Actions that take a route pass it unchanged to the matching presenter handler, so one class
     * serves every item of that kind.
     */
    private class AlbumAction(
            private val route: String,
            private val ui: u,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onAlbumClicked(route)
        }
    }

    private class StationAction(
            private val route: String,
            private val ui: u,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onStationClicked(route)
        }
    }

    /**
     * Hides the ad view when an ad fails to load, so no empty ad slot stays on screen whatever the
     * error code.
     */
    class HideAdOnFailureListener(private val adView: com.google.android.gms.ads.e_2) : AdListener() {
        override fun onAdFailedToLoad(errorCode: Int) {
            adView.visibility = View.GONE
        }
    }

    /**
     * Configures the error dialog with the loading-error message and an OK button that has no
     * listener, so tapping it only dismisses the dialog.
     */
    private class ErrorDialogSetup : (android.support.v7.app.c_2.a_2) -> Unit {
        override fun invoke(p1: android.support.v7.app.c_2.a_2) = configure(p1)

        fun configure(builder: android.support.v7.app.c_2.a_2) {
            builder.b(R.string.loading_content_error)
            builder.a(R.string.dialog_ok, null)
        }
    }

    private class TrackAction(
            private val route: String,
            private val ui: u,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onTrackClicked(route)
        }
    }

    private class ProfileAction(
            private val route: String,
            private val ui: u,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onProfileClicked(route)
        }
    }

    private class DownloadAction(
            private val ui: u,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onDownloadClicked()
        }
    }

    /**
     * Unlike the presenter actions, this click goes straight to the view's
     * openContentOrMixedPlayer with the route and ignores the clicked View.
     */
    private class RouteClickAction(
            private val route: String,
            private val ui: u,
            private val view: ContentView,
            private val content: Content) : (View) -> Unit {
        override fun invoke(v: View) = onClick(v)
        fun onClick(it: View) {
            view.openContentOrMixedPlayer(route)
        }
    }

    private class ArtistAction(
            private val route: String,
            private val ui: u,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onArtistClicked(route)
        }
    }

    private class LinkAction(
            private val route: String,
            private val ui: u,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onLinkClicked(route)
        }
    }

    /**
     * Puts the whole content object into the intent under the key "content"; the screen that reads
     * it must use the same key.
     */
    private class PutContentExtra(private val content: Content) : (Intent) -> Unit {
        override fun invoke(p1: Intent) = putContent(p1)
        fun putContent(it: Intent) {
            it.addExtra("content" to content)
        }
    }

    /**
     * Passes only the playlist id, under "playlist_id_key", not the playlist itself; the receiving
     * screen must read this key.
     */
    private class PutPlaylistIdExtra(private val playlist: Playlist) : (Intent) -> Unit {
        override fun invoke(p1: Intent) = putPlaylistId(p1)
        fun putPlaylistId(it: Intent) {
            it.addExtra("playlist_id_key" to playlist.id)
        }
    }

    /**
     * Same as RouteClickAction; the item it holds is never used, and only the route decides what
     * opens.
     */
    private class ItemRouteClickAction(private val route: String,
                                       private val item: Content.Item,
                                       private val ui: u,
                                       private val contentView: ContentView,
                                       private val content: Content) : (View) -> Unit {
        override fun invoke(p1: View) = onClick(p1)
        fun onClick(it: View) {
            contentView.openContentOrMixedPlayer(route)
        }
    }

    private class ShareAction(
            private val ui: u,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onShareClicked()
        }
    }

    private class PlaylistAction(
            private val route: String,
            private val ui: u,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onPlaylistClicked(route)
        }
    }

    private class VideoAction(
            private val route: String,
            private val ui: u,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onVideoClicked(route)
        }
    }

    /**
     * Follow and unfollow are separate actions, so the caller decides which one to attach based on
     * the current follow state.
     */
    private class FollowAction(
            private val ui: u,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onFollowClicked()
        }
    }

    private class UnfollowAction(
            private val ui: u,
            private val view: ContentView,
            private val content: Content) : () -> Unit {
        override fun invoke() = runPresenterCall()
        fun runPresenterCall() {
            view.presenter.onUnfollowClicked()
        }
    }
}
