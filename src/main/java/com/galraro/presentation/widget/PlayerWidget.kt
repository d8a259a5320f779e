/*
 * Home screen player widget that mirrors a media controller's metadata, user rating and playback
 * state into RemoteViews; its like, skip and play buttons send media-action intents built by
 * DialogHelper. A refresh starts in onUpdate, which fetches the controller from the application
 * component and hands it to refreshWidgets, and requestUpdate starts that path by broadcasting an
 * update to this provider. refreshWidgets splits the host's widget IDs into two groups. IDs this
 * instance has not yet bound get every part set. For IDs it already bound, the cached metadata
 * key, rating and action mask decide which parts are set again.
 */
package com.galraro.presentation.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.RemoteViews
import com.galraro.android.nada.R
import com.galraro.application.TunedApplication
import com.galraro.common.extensions.displaySubtitle
import com.galraro.common.extensions.displayTitle
import com.galraro.presentation.common.util.DialogHelper

class PlayerWidget : AppWidgetProvider() {
    /**
     * IDs bound by this instance's previous refreshWidgets call. It starts empty, so the first
     * refresh treats every widget as new, and reassigning it at the end drops any ID the host no
     * longer reports.
     */
    private var widgetIds = emptyList<Int>()
    /**
     * Title, subtitle and the controller's queue title joined with "|"; a change rebinds the text and
     * resets the rating.
     */
    private var lastMetadataKey: String = ""
    /**
     * Compared with the controller's current user rating, and reset to null whenever the metadata
     * key changes.
     */
    private var lastRating: RatingCompat? = null
    /**
     * Compared with the playback state's action mask for existing widgets; the skip and play
     * buttons are rebound there only when the two differ.
     */
    private var lastActions: Long = -1
    /**
     * The passed IDs are not used, because refreshWidgets asks the manager for every instance of
     * this provider; when the component yields no controller, nothing is updated.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager,
                          appWidgetIds: IntArray) {

        (context.applicationContext as TunedApplication)
                .applicationComponent.mediaControllerProvider().mediaController()?.let {
                    refreshWidgets(context, it)
                }
    }

    private fun refreshWidgets(context: Context, controller: MediaControllerCompat) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // All instances of this provider known to the host, turned into a list so the set
        // operations below can compare it with widgetIds.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, PlayerWidget::class.java)).toList()

        //Initialize new widgets
        for (widgetId in appWidgetIds subtract widgetIds) {
            val remoteViews = RemoteViews(context.packageName, R.layout.widget_player)

            // A tap anywhere on the container fires DialogHelper.launchIntent.
            remoteViews.setOnClickPendingIntent(R.id.widgetPlayerContainer, DialogHelper.launchIntent(context))

            when {
                // No metadata, or a stopped or errored state, shows the app name, description and
                // a disabled like button. In the else branch metadata is non-null for both bind
                // calls.
                controller.metadata == null ||
                        (controller.playbackState != null &&
                                (controller.playbackState.state == PlaybackStateCompat.STATE_STOPPED
                                        || controller.playbackState.state == PlaybackStateCompat.STATE_ERROR)) -> {
                    remoteViews.setTextViewText(R.id.widgetTitle, context.getString(R.string.app_name))
                    remoteViews.setTextViewText(R.id.widgetSubtitle, context.getString(R.string.widget_description))
                    remoteViews.setImageViewResource(R.id.likeButton, R.drawable.ic_thumb_up_solid_disabled)
                    remoteViews.setOnClickPendingIntent(R.id.playButton, null)
                }
                else -> {
                    bindMetadata(remoteViews, controller)
                    bindRating(controller.metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING), remoteViews, context)
                }
            }

            // Without a playback state both buttons are shown disabled with no click intent, since
            // bindPlaybackButtons needs a non-null state.
            if (controller.playbackState == null) {
                remoteViews.setImageViewResource(R.id.skipButton, R.drawable.ic_skip_next_disabled)
                remoteViews.setOnClickPendingIntent(R.id.skipButton, null)
                remoteViews.setImageViewResource(R.id.playButton, R.drawable.ic_play_disabled)
                remoteViews.setOnClickPendingIntent(R.id.playButton, null)
            } else {
                bindPlaybackButtons(context, remoteViews, controller)
            }

            appWidgetManager.updateAppWidget(widgetId, remoteViews)
        }

        //Update existing widget
        for (widgetId in appWidgetIds intersect widgetIds) {
            // Existing widgets also start from a fresh layout, but only parts whose cached values
            // changed are set before updateAppWidget.
            val remoteViews = RemoteViews(context.packageName, R.layout.widget_player)

            remoteViews.setOnClickPendingIntent(R.id.widgetPlayerContainer, DialogHelper.launchIntent(context))

            when {
                controller.metadata == null -> {
                    remoteViews.setTextViewText(R.id.widgetTitle, context.getString(R.string.app_name))
                    remoteViews.setTextViewText(R.id.widgetSubtitle, context.getString(R.string.widget_description))
                }
                controller.playbackState != null &&
                        (controller.playbackState.state == PlaybackStateCompat.STATE_STOPPED
                                || controller.playbackState.state == PlaybackStateCompat.STATE_ERROR) -> {
                    remoteViews.setTextViewText(R.id.widgetTitle, context.getString(R.string.app_name))
                    remoteViews.setTextViewText(R.id.widgetSubtitle, context.getString(R.string.widget_description))
                }
                else -> {
                    // A null queue title enters the key as the text null: title Song, subtitle
                    // Artist and no queue title give Song|Artist|null.
                    val key =
                            "${controller.metadata.displayTitle()}|" +
                                    "${controller.metadata.displaySubtitle()}|" +
                                    "${controller.queueTitle}"

                    // On a new key the like button is first reset to unliked. The check below then
                    // rebinds it only when the current rating differs from the cleared lastRating,
                    // so a null rating keeps the reset.
                    if (lastMetadataKey != key) {
                        bindMetadata(remoteViews, controller)
                        lastMetadataKey = key
                        bindRating(null, remoteViews, context)
                        lastRating = null
                    }

                    val rating = controller.metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING)
                    if (lastRating != rating) {
                        bindRating(rating, remoteViews, context)
                    }
                }
            }

            if (controller.playbackState == null) {
                remoteViews.setImageViewResource(R.id.skipButton, R.drawable.ic_skip_next_disabled)
                remoteViews.setOnClickPendingIntent(R.id.skipButton, null)

                remoteViews.setImageViewResource(R.id.playButton, R.drawable.ic_play_disabled)
                remoteViews.setOnClickPendingIntent(R.id.playButton, null)
            } else {
                if (controller.playbackState.actions != lastActions) {
                    bindPlaybackButtons(context, remoteViews, controller)
                }
            }

            appWidgetManager.updateAppWidget(widgetId, remoteViews)
        }

        // Saved only after both loops, so the previous IDs decide which branch each widget takes
        // during this refresh.
        widgetIds = appWidgetIds
    }

    /**
     * Only a rated thumb-up gets the highlighted icon with the remove-rating action. A null
     * rating, an unrated one or any other value gets the plain icon with the like action.
     */
    private fun bindRating(rating: RatingCompat?, remoteViews: RemoteViews, context: Context) {
        // Update the visual we show for rating the media.
        val likedIcon: Int
        val pendingIntent: PendingIntent?
        if (rating != null && rating.isRated && rating.isThumbUp) {
            likedIcon = R.drawable.ic_thumb_up_solid_highlighted
            pendingIntent = DialogHelper.mediaActionIntent(context, "action_remove_rating")
        } else {
            likedIcon = R.drawable.ic_thumb_up_solid
            pendingIntent = DialogHelper.mediaActionIntent(context, "action_like")
        }

        remoteViews.setImageViewResource(R.id.likeButton, likedIcon)
        remoteViews.setOnClickPendingIntent(R.id.likeButton, pendingIntent)
    }

    /**
     * Expects a non-null playback state; both callers check for it first.
     */
    private fun bindPlaybackButtons(context: Context, remoteViews: RemoteViews, mediaController: MediaControllerCompat) {
        val playbackStateCompat = mediaController.playbackState

        // This is a bitmask test: with actions ACTION_PLAY or ACTION_SKIP_TO_NEXT, the masked
        // value equals ACTION_SKIP_TO_NEXT, so skip is enabled.
        if (playbackStateCompat.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT == PlaybackStateCompat.ACTION_SKIP_TO_NEXT) {
            remoteViews.setImageViewResource(R.id.skipButton, R.drawable.ic_skip_next)
            remoteViews.setOnClickPendingIntent(R.id.skipButton, DialogHelper.mediaActionIntent(context, "action_next"))
        } else {
            remoteViews.setImageViewResource(R.id.skipButton, R.drawable.ic_skip_next_disabled)
            remoteViews.setOnClickPendingIntent(R.id.skipButton, null)
        }

        // Stopped and error disable play, paused offers play, and playing or buffering offer
        // pause. Any other state leaves the play button as earlier code or the layout set it.
        when (mediaController.playbackState.state) {
            PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_ERROR -> {
                remoteViews.setImageViewResource(R.id.playButton, R.drawable.ic_play_disabled)
                remoteViews.setOnClickPendingIntent(R.id.playButton, null)
            }
            PlaybackStateCompat.STATE_PAUSED -> {
                remoteViews.setImageViewResource(R.id.playButton, R.drawable.ic_play)
                remoteViews.setOnClickPendingIntent(R.id.playButton, DialogHelper.mediaActionIntent(context, "action_play"))
            }
            PlaybackStateCompat.STATE_PLAYING,
            PlaybackStateCompat.STATE_BUFFERING -> {
                remoteViews.setImageViewResource(R.id.playButton, R.drawable.ic_pause)
                remoteViews.setOnClickPendingIntent(R.id.playButton, DialogHelper.mediaActionIntent(context, "action_pause"))
            }
            else -> {
            }
        }
    }

    /**
     * Expects non-null metadata, which callers ensure through their when checks.
     */
    private fun bindMetadata(remoteViews: RemoteViews, mediaController: MediaControllerCompat) {
        remoteViews.setTextViewText(R.id.widgetTitle, mediaController.metadata.displayTitle())
        remoteViews.setTextViewText(R.id.widgetSubtitle, (
                mediaController.metadata.displaySubtitle()
                        ?.let {
                            // The controller's queue title is added after the subtitle only when non-null;
                            // a null subtitle gives an empty string even when the queue title is present.
                            if (mediaController.queueTitle != null)
                                "${it} - ${mediaController.queueTitle}"
                            else "$it"
                        }
                        ?: ""))

    }

    companion object Refresher {

        /**
         * Broadcasts ACTION_APPWIDGET_UPDATE with every current widget ID to this provider, which
         * AppWidgetProvider routes to onUpdate.
         */
        fun requestUpdate(context: Context) {
            val intent = Intent(context, PlayerWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(context)
                            .getAppWidgetIds(ComponentName(context, PlayerWidget::class.java)))
            context.sendBroadcast(intent)
        }
    }
}
