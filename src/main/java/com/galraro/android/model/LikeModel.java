package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A track the user voted on in a station, as listed by the station's user votes request.
 */
public class LikeModel {

    /**
     * Boxed, so null when TrackId is absent. It can still be set while Track is left out.
     */
    @SerializedName("TrackId")
    @Expose
    private Integer trackId;

    /**
     * The voted track itself, for showing the row; null when the server leaves it out.
     */
    @SerializedName("Track")
    @Expose
    private TrackModel track;

    public Integer getTrackId() {
        return trackId;
    }

    public TrackModel getTrack() {
        return track;
    }
}
