/*
 * Drives what the clock widget shows on the home screen and on the lock screen (keyguard) from the
 * audio player's state. Each state method looks up the widget ids of one host category and returns
 * early when WidgetUtils reports none. It then builds a fresh RemoteViews for that category, sets
 * visibilities, text and images, and hands the result to updateAppWidget. updateAppWidget pushes
 * the views through AppWidgetManager and then starts an UpdateHandlersTask on the shared thread
 * pool, so that task follows every push. Many entry points are static synchronized and so
 * serialize on the class lock, and their failures are printed and swallowed rather than thrown
 * back to the service.
 */
package com.galraro.android.nada.widgetprovider.clock;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.galraro.android.model.LanguageValueModel;
import com.galraro.android.nada.R;
import com.galraro.android.service.AudioPlayerService;
import com.galraro.android.util.NetworkConnectivity;
import com.galraro.android.util.PlayerCache;
import com.galraro.android.util.TunedUtils;

public class WidgetUI {
    private static final String TAG = "WidgetUI";

    /**
     * Append current track info in this widget
     */
    public static synchronized void updateWidget(AudioPlayerService s, Context context) {
        // With a valid track, both categories get the full track display; otherwise only
        // home-screen widgets are set idle. Any exception from the player or cache lookups is
        // printed and dropped, so the caller keeps running.
        try {
            Log.i(TAG, "Update widget");

            if (WidgetUtils.isValidTrack(s)) {
                setWidgetInit(s, context);
            } else {
                setWidgetIdle(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Update the widget UI in an AsyncTask
     */
    public static void updateWidgetUI(AudioPlayerService s) {
        // Uses the thread pool executor rather than the default serial one, so this task does not
        // queue behind other AsyncTasks; the method returns before the task runs.
        UpdateUITask uiTask = new UpdateUITask(s);
        uiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shares the class lock with the synchronized state setters, which call it while already
     * holding that lock; Java locks are reentrant, so this does not deadlock. The same views go to
     * every id in widgetIds, and the handler task is scheduled only after the push.
     */
    synchronized public static void updateAppWidget(Context context, int[] widgetIds, RemoteViews updateViews) {
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        gm.updateAppWidget(widgetIds, updateViews);

        /**
         * AsyncTask perform onclick actions
         */
        UpdateHandlersTask updateHandlersTask = new UpdateHandlersTask(context);
        updateHandlersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reset widget
     */
    public static void resetWidget(AudioPlayerService s, boolean isKeyguard) {
        // Home and keyguard ids are fetched separately; a null array means no widget of that
        // category exists, so there is nothing to reset.
        int[] widgetIds = WidgetUtils.getWidgetIds(s, isKeyguard);

        if (widgetIds == null) {
            return;
        }
        try {
            // With a valid track, the widget gets the same state flags that setWidgetInit uses,
            // but text and artwork are not refreshed. Otherwise the home-screen widget falls back
            // to idle.
            if (WidgetUtils.isValidTrack(s)) {
                RemoteViews updateViews = WidgetUtils.getRemoteViews(s, isKeyguard);
                WidgetState.setState(updateViews, true, false, false, false, isKeyguard);
                updateAppWidget(s, widgetIds, updateViews);
            } else {
                setWidgetIdle(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets keyguard widgets first, then home-screen ones; each call exits on its own when its
     * category has no widgets.
     */
    public static void resetWidget(AudioPlayerService s) {
        resetWidget(s, true);
        resetWidget(s, false);
    }

    /**
     * Reset widget UI
     */
    public static void resetWidgetUI(AudioPlayerService s) {
        int[] widgetIds = WidgetUtils.getWidgetIds(s, false);

        if (widgetIds == null) {
            return;
        }
        try {
            RemoteViews updateViews = WidgetUtils.getRemoteViews(s, false);

            // In a one-row widget, show the logo; otherwise show the welcome message
            int numRows = WidgetUtils.getCellsForSize(WidgetUtils.getWidgetSize(s) [1]);

            // The row count comes from the minimum height of the first home-screen widget. For
            // example, a height of 100 gives 1 row and shows the logo, while 180 gives 2 rows and
            // shows the app name and tagline.
            if (numRows == 1) {
                // Show Logo
                updateViews.setViewVisibility(R.id.logo, View.VISIBLE);

                // Hide other TrackInfo
                updateViews.setViewVisibility(R.id.trackInfo, View.GONE);
            } else {
                // Show Welcome Message
                showTrackInfo(updateViews, s.getString(R.string.app_name), s.getString(R.string.widget_tagline));
            }

            // Set as Uninitialized
            setInitialisedState(updateViews, false);
            // Show gradient
            updateViews.setViewVisibility(R.id.imgGradient, View.VISIBLE);

            updateAppWidget(s, widgetIds, updateViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the full now-playing display for one host category. The first line is the station
     * name, localized for the system language, and the second is "title - artist". The play/pause
     * icon, like state and background art are set before the single push.
     */
    private static void setWidgetInit(AudioPlayerService s, boolean isKeyguard, Context context) {
        int[] widgetIds = WidgetUtils.getWidgetIds(s, isKeyguard);

        if (widgetIds == null) {
            return;
        }
        try {
            String strTitle = s.getCurrentTitle();
            String strArtist = s.getCurrentArtist();
            String strStation = LanguageValueModel.getValueForSystemLanguage(PlayerCache.getCurrentStation(context).getName(), context);
            boolean isLiked = WidgetUtils.getCurrentLikeDislikeState(context);

            RemoteViews updateViews = WidgetUtils.getRemoteViews(s, isKeyguard);

            // Set Text
            showTrackInfo(updateViews, strStation, strTitle + " - " + strArtist);

            //Change play button and play status image on widget
            showPlayPauseState(updateViews, s.isPlaying(), isKeyguard);

            // Show like/dislike state
            showLikeDislikeState(updateViews, isLiked);

            // Try and Load image
            showPlayImage(s, updateViews, context);

            // Set as Initialised
            WidgetState.setState(updateViews, true, false, false, false, isKeyguard);

            updateAppWidget(s, widgetIds, updateViews);

            // The skip control is reset only for home-screen widgets and only after the main push;
            // showSkipping builds and pushes its own separate view set.
            if (!isKeyguard) {
                // Set Loading/Play State
                showSkipping(s, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keyguard widgets are filled before home-screen widgets.
     */
    private static void setWidgetInit(AudioPlayerService s, Context context) {
        setWidgetInit(s, true, context);
        setWidgetInit(s, false, context);
    }

    /**
     * Only home-screen widget ids are updated here, never keyguard ones.
     */
    synchronized public static void setWidgetIdle(AudioPlayerService s) {
        int[] widgetIds = WidgetUtils.getWidgetIds(s, false);

        if (widgetIds == null) {
            return;
        }
        try {
            RemoteViews updateViews = WidgetUtils.getRemoteViews(s, false);

            // Set as Idle
            WidgetState.setState(updateViews, true, false, false, false, false);

            updateAppWidget(s, widgetIds, updateViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same steps as setWidgetIdle, differing only in the third flag passed to
     * WidgetState.setState.
     */
    synchronized public static void setWidgetAd(AudioPlayerService s) {
        int[] widgetIds = WidgetUtils.getWidgetIds(s, false);

        if (widgetIds == null) {
            return;
        }
        try {
            RemoteViews updateViews = WidgetUtils.getRemoteViews(s, false);

            // Set as Ad
            WidgetState.setState(updateViews, true, false, true, false, false);

            updateAppWidget(s, widgetIds, updateViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as setWidgetAd, except the fourth flag is raised instead of the third.
     */
    synchronized public static void setWidgetDisabled(AudioPlayerService s) {
        int[] widgetIds = WidgetUtils.getWidgetIds(s, false);

        if (widgetIds == null) {
            return;
        }
        try {
            RemoteViews updateViews = WidgetUtils.getRemoteViews(s, false);

            // Set as Disabled
            WidgetState.setState(updateViews, true, false, false, true, false);

            updateAppWidget(s, widgetIds, updateViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show widget waiting layout
     */
    synchronized public static void setWidgetWait(Context context, boolean isKeyguard) {
        // Needs only a Context, not the player service; the second flag of WidgetState.setState is
        // the one raised here.
        int[] widgetIds = WidgetUtils.getWidgetIds(context, isKeyguard);
        if (widgetIds == null) return;

        try {
            RemoteViews updateViews = WidgetUtils.getRemoteViews(context, isKeyguard);

            // Set as Waiting
            WidgetState.setState(updateViews, true, true, false, false, isKeyguard);

            updateAppWidget(context, widgetIds, updateViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates home-screen widgets first, then keyguard, the reverse order of resetWidget(s).
     */
    synchronized public static void setWidgetWait(Context context) {
        setWidgetWait(context, false);
        setWidgetWait(context, true);
    }

    /**
     * On widget like, set like button into progressbar
     */
    public static void onLike(AudioPlayerService s) {
        // Swaps both like buttons for the progress bar on home-screen widgets only;
        // showLikeDislikeState hides the bar again the next time setWidgetInit runs.
        RemoteViews updateViews = WidgetUtils.getRemoteViews(s, false);
        updateViews.setViewVisibility(R.id.like_progress_bar, View.VISIBLE);
        updateViews.setViewVisibility(R.id.like_button, View.GONE);
        updateViews.setViewVisibility(R.id.like_button_selected, View.GONE);

        int[] widgetIds = WidgetUtils.getWidgetIds(s, false);
        updateAppWidget(s, widgetIds, updateViews);
    }

    /**
     * Shows exactly one of the two like buttons, hides the like progress bar shown by onLike, and
     * makes the skip button visible.
     */
    private static void showLikeDislikeState(RemoteViews updateViews, boolean isLiked) {
        // Hide the progress bar
        updateViews.setViewVisibility(R.id.like_progress_bar, View.GONE);
        if (isLiked) {
            updateViews.setViewVisibility(R.id.like_button_selected, View.VISIBLE);
            updateViews.setViewVisibility(R.id.like_button, View.GONE);
        } else {
            updateViews.setViewVisibility(R.id.like_button_selected, View.GONE);
            updateViews.setViewVisibility(R.id.like_button, View.VISIBLE);
        }
        updateViews.setViewVisibility(R.id.skip_button, View.VISIBLE);
    }

    /**
     * Toggle between skip button and skip progress bar
     */
    public static void showSkipping(AudioPlayerService s, boolean skipping) {
        // Only update when streaming is possible
        if (NetworkConnectivity.getInstance(s).canStream()) {
            // Builds a fresh home-screen view set that only changes skip-control visibility; when
            // canStream is false, nothing is pushed at all.
            RemoteViews updateViews = WidgetUtils.getRemoteViews(s, false);
            if (skipping) {
                // Hide the button during skipping
                updateViews.setViewVisibility(R.id.skip_button, View.GONE);
                updateViews.setViewVisibility(R.id.skip_progress_bar, View.VISIBLE);
            } else {
                updateViews.setViewVisibility(R.id.skip_progress_bar, View.GONE);
                updateViews.setViewVisibility(R.id.skip_button, View.VISIBLE);
            }

            int[] widgetIds = WidgetUtils.getWidgetIds(s, false);
            updateAppWidget(s, widgetIds, updateViews);
        }
    }

    /**
     * Show the two track info lines
     */
    private static void showTrackInfo(RemoteViews updateViews, String strTitle, String strArtist) {
        // Replaces the logo with the two text lines. Callers pass either station name and "title -
        // artist", or app name and tagline, whatever the parameter names say.
        updateViews.setViewVisibility(R.id.logo, View.GONE);
        updateViews.setViewVisibility(R.id.trackInfo, View.VISIBLE);

        updateViews.setTextViewText(R.id.title, strTitle);
        updateViews.setTextViewText(R.id.artist, strArtist);
    }


    /**
     * Show main PlayPause button and PlayStatus image
     */
    private static void showPlayPauseState(RemoteViews updateViews, boolean isPlaying, boolean isKeyguard) {
        // Sets the pause drawable while playing and the play drawable otherwise, via
        // setImageResource on the play button.
        try {
            // Change icon depending on state
            if (isPlaying) {
                updateViews.setInt(isKeyguard ? R.id.play_button : R.id.play_button,
                        "setImageResource", R.drawable.button_pause);
            } else {
                updateViews.setInt(isKeyguard ? R.id.play_button : R.id.play_button,
                        "setImageResource", R.drawable.button_play);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Show track image
     */
    private static boolean showPlayImage(AudioPlayerService s, RemoteViews updateViews, Context context) {
        // Returns true only when a cached bitmap was found, even though the first non-null URL
        // always ends the search.
        boolean imageLoaded = false;
        Bitmap playBitmap = null;
        try {
            boolean thumborSuccess = false;
            String[] strImages = s.getCurrentImages();

            if (strImages != null && strImages.length > 0) {
                //  Try to load image from Thumbor service
                for (String strImage : strImages) {
                    // Only the first non-null URL is used; the loop stops after it whether or not
                    // a bitmap came back.
                    if (strImage != null) {
                        int[] size = WidgetUtils.getWidgetSize(context);
                        // The resize part uses the home widget's minimum width and height. For
                        // example, 250 by 110 gives "/250x110" followed by the fixed filter chain.
                        String strFilter = "/" + String.valueOf(size[0]) + "x" + String.valueOf(size[1]) + "/filters:saturation(1.50):format(jpeg):quality(70):blur(100,5)";
                        strImage = TunedUtils.getThumborImageUrl(context, strImage, strFilter);
                        // On a cache miss getBitmap returns null and may start a background
                        // download; showImage then falls back to the gradient drawable.
                        playBitmap = WidgetUtils.getBitmap(s, strImage, R.id.imgBackground, context);

                        showImage(updateViews, playBitmap, R.id.imgBackground, R.drawable.widget_gradient);
                        updateViews.setViewVisibility(R.id.imgGradient, View.INVISIBLE);
                        thumborSuccess = true;
                        break;
                    }
                }
            }

            // When no non-null URL exists, the background is the gradient drawable and the
            // gradient overlay is visible.
            if (!thumborSuccess) {
                updateViews.setInt(R.id.imgBackground, "setImageResource", R.drawable.widget_gradient);
                updateViews.setViewVisibility(R.id.imgGradient, View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        imageLoaded = playBitmap != null;

        return imageLoaded;
    }

    /**
     * Falls back to defResId both when the bitmap is null and when setting the bitmap throws.
     */
    private static void showImage(RemoteViews views, Bitmap bitmap, int imageId, int defResId) {
        if (bitmap != null) {
            try {
                views.setImageViewBitmap(imageId, bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                views.setInt(imageId, "setImageResource", defResId);
            }
        } else {
            views.setInt(imageId, "setImageResource", defResId);
        }
    }


    /**
     * Display Initialised state
     */
    public static void setInitialisedState(RemoteViews updateViews, boolean initialised) {
        // Show button, hide disabled
        if (initialised) {
            // Exactly one of the active player layout and its grey copy is visible at a time.
            updateViews.setViewVisibility(R.id.widgetPlayer, View.VISIBLE);
            updateViews.setViewVisibility(R.id.widgetPlayerGrey, View.GONE);
        } else {
            updateViews.setViewVisibility(R.id.widgetPlayer, View.GONE);
            updateViews.setViewVisibility(R.id.widgetPlayerGrey, View.VISIBLE);
        }
    }

    public static void setWaitingState(RemoteViews updateViews, boolean waiting) {
    }

    /**
     * The disabled look is the ad look plus a visible gradient overlay.
     */
    public static void setDisabledState(RemoteViews updateViews) {
        setAdState(updateViews);
        updateViews.setViewVisibility(R.id.imgGradient, View.VISIBLE);
    }

    /**
     * Greys out the player controls and replaces the track text with the logo.
     */
    public static void setAdState(RemoteViews updateViews) {
        setInitialisedState(updateViews, false);
        // Set Tuned logo
        updateViews.setViewVisibility(R.id.logo, View.VISIBLE);
        updateViews.setViewVisibility(R.id.trackInfo, View.GONE);

    }


    public static Bitmap scaleDownBitmap(Bitmap photo, Context mContext) {
        return photo;
    }
}
