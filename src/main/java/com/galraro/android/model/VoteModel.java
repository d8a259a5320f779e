package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One vote sent in the station vote body: the id of what is voted on, the vote ("Like",
 * "Dislike", "Delete") and the target type ("Track", "Artist").
 */
public class VoteModel {

    @SerializedName("Id")
    @Expose
    private Integer id;

    @SerializedName("Vote")
    @Expose
    private String vote;

    @SerializedName("Type")
    @Expose
    private String type;

    /**
     * The int id is boxed into the field, so getId never returns null for a vote built here.
     */
    public VoteModel(int id, String vote, String type) {
        this.id = id;
        this.vote = vote;
        this.type = type;
    }

    public Integer getId() {
        return id;
    }

    public String getVote() {
        return vote;
    }
}
