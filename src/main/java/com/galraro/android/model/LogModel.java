package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Play log sent as the JSON body of a plays request: which track, what happened ("Start",
 * "Progress", "End"), at how many seconds, from which source, and where.
 */
public class LogModel {

    @SerializedName("TrackId")
    @Expose
    private Integer trackId;

    @SerializedName("Action")
    @Expose
    private String action;

    /**
     * A primitive, so it is always sent and defaults to 0, unlike the boxed ids.
     */
    @SerializedName("Seconds")
    @Expose
    private int seconds;

    @SerializedName("Source")
    @Expose
    private String source;

    @SerializedName("SourceId")
    @Expose
    private Integer sourceId;

    /**
     * 0,0 when no location fix is known.
     */
    @SerializedName("Latitude")
    @Expose
    private double latitude;

    @SerializedName("Longitude")
    @Expose
    private double longitude;

    /**
     * There are no getters. The object is only serialized, so every value is fixed here.
     */
    public LogModel(Integer trackId, String action, int seconds, String source, Integer sourceId, double latitude, double longitude) {
        this.trackId = trackId;
        this.action = action;
        this.seconds = seconds;
        this.source = source;
        this.sourceId = sourceId;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
