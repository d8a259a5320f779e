package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One vote recorded on a station, as returned by the station vote request.
 */
public class StationVoteModel {

    @SerializedName("Id")
    @Expose
    private Integer id;

    @SerializedName("Type")
    @Expose
    private String type;

    /**
     * Type and Vote are kept as the strings the server sends; no value is checked here.
     */
    @SerializedName("Vote")
    @Expose
    private String vote;

    public Integer getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getVote() {
        return vote;
    }
}
