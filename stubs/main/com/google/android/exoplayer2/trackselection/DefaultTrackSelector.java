/*
 * Stand-in for ExoPlayer r2.0's DefaultTrackSelector (the library is not served by any registry).
 */
package com.google.android.exoplayer2.trackselection;

import android.os.Handler;
import android.util.SparseBooleanArray;

/**
 * The track selector of the app's players; it keeps which renderers the app has turned off.
 */
public class DefaultTrackSelector extends MappingTrackSelector {

    private final SparseBooleanArray disabledRenderers = new SparseBooleanArray();

    /**
     * Arguments ignored; ExoPlayer's selector uses both.
     */
    public DefaultTrackSelector(Handler eventHandler, TrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
    }

    /** Turns the renderer with this index off (it plays nothing) or on again. */
    public final void setRendererDisabled(int rendererIndex, boolean disabled) {
        disabledRenderers.put(rendererIndex, disabled);
    }
}
