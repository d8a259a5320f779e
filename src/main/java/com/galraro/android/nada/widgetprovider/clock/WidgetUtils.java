/*
 * Supplies the clock widget code with widget ids, sizes and layouts, checks on the player's
 * current track, and cached cover images. Widget ids are split by host category, which is read
 * from each widget's options. The home-screen widget's minimum height picks between a multi-row
 * and a one-row layout. Images live in the app cache directory under the last path segment of
 * their URL. getBitmap reads that file and, on a miss on the main thread, starts
 * DownloadPlayImageTask, while downloadImage fetches a URL into that same file name.
 */
package com.galraro.android.nada.widgetprovider.clock;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import com.galraro.android.api.ServicesAPI;
import com.galraro.android.constants.HttpConstants;
import com.galraro.android.model.StationTracksModel;
import com.galraro.android.nada.R;
import com.galraro.android.service.AudioPlayerService;
import com.galraro.android.util.CacheUtils;
import com.galraro.android.util.FileUtils;
import com.galraro.android.util.PlayerCache;
import com.galraro.android.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Widget Utils class to prepare info for widget UI
 */
public class WidgetUtils {
    private static final String TAG = "WidgetUtils";

    /**
     * Returns the text after the last '/': "a/b/c.jpg" gives "c.jpg", and a string without '/'
     * comes back whole. Returns null when Utils.isNull rejects the path.
     */
    public static String getFilename(Context context, String strImgPath) {
        String filename;
        try {
            if (!Utils.isNull(strImgPath)) {
                filename = strImgPath.substring(strImgPath.lastIndexOf('/') + 1);
                return filename;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Never blocks on the network: a cache miss returns null. The download starts only when called
     * on the main thread with an AudioPlayerService, so calls from other threads just get null.
     */
    public static Bitmap getBitmap(Service service, String path, int id, Context context) {
        Bitmap bitmapImage = getCachedBitmap(service, path);
        if (bitmapImage == null
                && Looper.getMainLooper().equals(Looper.myLooper())
                && service instanceof AudioPlayerService) {
            DownloadPlayImageTask task = new DownloadPlayImageTask(((AudioPlayerService) service), context);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        }
        return bitmapImage;
    }

    /**
     * The cache key is getFilename(url), so two URLs with the same last segment share one file. A
     * null filename makes the File constructor throw, which is caught and yields null.
     */
    public static Bitmap getCachedBitmap(Context context, String url) {
        Bitmap bitmapImage = null;
        try {
            String filename = getFilename(context, url);

            String path = CacheUtils.getCacheLocation(context);
            File fImage = new File(path, filename);
            if (fImage != null && fImage.exists()) {
                Uri fUri = Uri.fromFile(fImage);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;

                bitmapImage = BitmapFactory.decodeFile(fUri.getPath(), options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmapImage;
    }

    /**
     * Keeps everything up to and including the last '/': "a/b/c.jpg" gives "a/b/", and a path with
     * no '/' gives an empty string.
     */
    public static String getFileDir(Context context, String strImgPath) {
        String dir = null;

        if (!Utils.isNull(strImgPath)) {
            dir = strImgPath.substring(0, strImgPath.lastIndexOf('/') + 1);
        }

        return dir;
    }

    /**
     * Treats any string whose first four characters equal "http", ignoring case, as remote, which
     * also covers "https". The string needs at least four characters, because substring throws
     * otherwise.
     */
    public static boolean isLocal(String strImgPath) {
        boolean isUrl = "http".equalsIgnoreCase(strImgPath.substring(0, 4));
        return !isUrl;
    }

    /**
     * If current view player track is valid
     */
    public static boolean isValidTrack(AudioPlayerService s) {
        // Valid means the cached track list exists and the cached index lies in [0, size); for
        // example, with 3 tracks only indexes 0 to 2 pass.
        boolean validPlayerTrack = false;
        if (PlayerCache.getCurrentTracks(s.getBaseContext()) == null) {
            Log.i(TAG, "null tracks");
        } else {
            int nSize = PlayerCache.getCurrentTracks(s.getBaseContext()).size();
            // Get the last known playing track position
            int currentPosition = PlayerCache.getCurrentIndex(s);

            if (currentPosition >= 0 && currentPosition < nSize) {
                validPlayerTrack = true;
            } else {
                Log.i(TAG, "invalid track or position");
            }
        }
        return validPlayerTrack;
    }

    /**
     * Reads the position from the service's getCurrentTrack, not from PlayerCache, but only after
     * the cache-based validity check passes.
     */
    public static boolean isFirstTrack(AudioPlayerService s) {
        boolean firstTrack = false;

        if (isValidTrack(s)) {
            int currentPosition = s.getCurrentTrack();
            if (currentPosition == 0) {
                firstTrack = true;
            }
        }
        return firstTrack;
    }

    /**
     * True when the cached index is the last one, for example index 2 of 3 tracks.
     */
    public static boolean isLastTrack(AudioPlayerService s) {
        boolean lastTrack = false;

        if (isValidTrack(s)) {
            // Get the last known playing track position
            int currentPosition = PlayerCache.getCurrentIndex(s);
            // Get list size;
            int nSize = PlayerCache.getCurrentTracks(s.getBaseContext()).size();

            if (currentPosition == (nSize - 1)) {
                lastTrack = true;
            }
        }
        return lastTrack;
    }

    /**
     * Get Current Like Dislike state of a Widget
     */

    public static boolean getCurrentLikeDislikeState(Context context) {
        // Compared ignoring case; a vote that is null or matches neither liked constant counts as
        // not liked.
        StationTracksModel stationTracksModel = PlayerCache.getCurrentTrack(context);

        return stationTracksModel.getVote() != null && (stationTracksModel.getVote().equalsIgnoreCase(ServicesAPI.Constants.VOTE_LIKED.toString())
                || stationTracksModel.getVote().equalsIgnoreCase(ServicesAPI.Constants.VOTE_LIKE.toString()));
    }

    /**
     * Perform like API call for current track
     */
    public static boolean likedTrack(AudioPlayerService s) {
        return s.likeTrack();
    }

    /**
     * Perform dislike API call for current track
     */
    public static boolean dislikedTrack(AudioPlayerService s) {
        return s.dislikeTrack();
    }

    /**
     * Download an image from a URL into the cache and return whether it can be decoded
     */
    public static boolean downloadImage(Context context, String url) {
        // Only remote URLs are handled; null or local paths return false without any I/O. The
        // result comes from decoding the cached file rather than from the download call, so an
        // earlier copy under the same name also counts as success.
        boolean success = false;

        if (url != null && !WidgetUtils.isLocal(url)) {
            try {
                // Cache directory
                File sdCardRoot = new File(CacheUtils.getCacheLocation(context));
                // Last part of the URL
                String filename = WidgetUtils.getFilename(context, url);
                // File to save the download to
                File cache = new File(sdCardRoot, filename);

                // One retry on failure
                try {
                    getImage(url, cache);
                } catch (Exception e) {
                    try {
                        Log.e(TAG, "Error in download image is: " + e.getMessage());
                        getImage(url, cache);
                    } catch (Exception e2) {
                        Log.e(TAG, "Error in download image is: " + e2.getMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Bitmap bitmapImage = WidgetUtils.getCachedBitmap(context, url);

            if (bitmapImage != null) {
                success = true;
            }
        }
        return success;
    }

    /**
     * Overwrites the cache file with the whole response body, using the connect and read timeouts
     * from HttpConstants. An error during the copy is printed, and both streams are still closed.
     */
    private static void getImage(String url, File cache) throws IOException {
        URL myFileUrl = new URL(url);
        URLConnection conn = myFileUrl.openConnection();
        conn.setConnectTimeout(HttpConstants.CONNECTION_TIMEOUT);
        conn.setReadTimeout(HttpConstants.READ_TIMEOUT);

        // Write the download to the cache file
        InputStream is = new BufferedInputStream(conn.getInputStream());
        OutputStream os = new FileOutputStream(cache);

        try {
            FileUtils.copyStream(is, os);
        } catch (Exception e) {
            e.printStackTrace();
        }

        os.close();
        is.close();
    }


    /**
     * Only the height decides the layout: more than one cell uses widget_layout_v3, otherwise
     * widget_layout_2_v3. The width is not read.
     */
    public static RemoteViews getRemoteViews(Context context, int width, int height) {
        RemoteViews views = null;

        int cellsForSize = getCellsForSize(height);
        if (cellsForSize > 1) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_v3);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_2_v3);
        }

        return views;
    }

    /**
     * Keyguard widgets always get the keyguard layout; home-screen widgets get the layout that
     * matches their measured size.
     */
    public static RemoteViews getRemoteViews(Context context, boolean keyguard) {
        RemoteViews views = null;
        if (keyguard) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_keyguard_layout);
        } else {
            int[] size = WidgetUtils.getWidgetSize(context);
            views = WidgetUtils.getRemoteViews(context, size[0], size[1]);
        }
        return views;
    }

    /**
     * Measures the first widget that is not on the keyguard, reading its minimum width and height
     * from the options bundle. If none qualifies, id 0 is queried instead.
     */
    public static int[] getWidgetSize(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, NadaWidgetProviderClock.class);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        int appWidgetId = 0;
        for (int widgetId : appWidgetIds) {
            if (!isKeyguard(context, widgetId)) {
                appWidgetId = widgetId;
                break;
            }
        }

        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        return new int[]{minWidth, minHeight};
    }

    /**
     * Returns the largest n with 70n - 30 below size, but at least 1. For example, 110 gives 1,
     * 111 gives 2, 200 gives 3, and zero or negative sizes give 1.
     */
    public static int getCellsForSize(int size) {
        int cells;

        for (cells = 2; 70 *cells - 30 < size; ++cells);
        return cells - 1;
    }

    /**
     * Returns all ids bound to NadaWidgetProviderClock, of either category.
     */
    public static int[] getWidgetIds(Context context) {
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, NadaWidgetProviderClock.class);
        return gm.getAppWidgetIds(thisWidget);
    }

    public static int[] getWidgetIds(Context context, boolean keyguard) {
        int[] allWidgetIds = getWidgetIds(context);
        return getWidgetIds(context, allWidgetIds, keyguard);
    }

    /**
     * Keeps the ids of the requested category in their original order. Returns null, never an
     * empty array, when that category has none, which is why callers test for null.
     */
    public static int[] getWidgetIds(Context context, int[] allWidgetIds, boolean keyguard) {
        List<Integer> keyguardWidgetIds = new ArrayList<Integer>();
        List<Integer> homeWidgetIds = new ArrayList<Integer>();

        // Split all widgets into keyguard and homescreen
        for (int widgetId : allWidgetIds) {
            if (isKeyguard(context, widgetId)) {
                keyguardWidgetIds.add(widgetId);
            } else {
                homeWidgetIds.add(widgetId);
            }
        }

        int[] widgetIds = null;

        if (keyguard) {
            if (keyguardWidgetIds.size() > 0) {
                widgetIds = new int[keyguardWidgetIds.size()];
                for (int i = 0; i < keyguardWidgetIds.size(); i++) {
                    widgetIds[i] = keyguardWidgetIds.get(i);
                }
            }
        } else {
            if (homeWidgetIds.size() > 0) {
                widgetIds = new int[homeWidgetIds.size()];
                for (int i = 0; i < homeWidgetIds.size(); i++) {
                    widgetIds[i] = homeWidgetIds.get(i);
                }
            }
        }
        return widgetIds;
    }

    /**
     * Below API 17, or for INVALID_APPWIDGET_ID, the widget counts as home screen. Otherwise its
     * host category option, -1 when absent, must equal the keyguard category.
     */
    public static boolean isKeyguard(Context context, int widgetId) {
        boolean keyguard = false;
        if (Build.VERSION.SDK_INT >= 17 && widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

            int category = widgetManager.getAppWidgetOptions(widgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
            if (category == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) {
                keyguard = true;
            }
        }

        return keyguard;
    }


}
