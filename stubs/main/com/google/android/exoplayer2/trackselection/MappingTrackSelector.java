/*
 * Stand-in for ExoPlayer r2.0's MappingTrackSelector (the library is not served by any registry).
 */
package com.google.android.exoplayer2.trackselection;

/**
 * A track selector that maps the tracks to the player's renderers.
 */
public abstract class MappingTrackSelector extends TrackSelector<MappingTrackSelector.MappedTrackInfo> {

    /**
     * The tracks as mapped to the renderers.
     */
    public static final class MappedTrackInfo {

        private MappedTrackInfo() {
        }
    }
}
