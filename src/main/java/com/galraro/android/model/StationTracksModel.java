/*
 * Holds one station track as read from JSON with Gson and stored as a Sugar ORM row. The nested
 * TrackModel is not a column here. setTrack(track, owner) writes the owner onto the TrackModel and
 * saves it, and getTrack(owner) finds it again by querying on that link. Both calls therefore need
 * an owner that has a database id, which a SugarRecord gets when it is saved.
 */
package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.List;

public class StationTracksModel extends SugarRecord {
    @SerializedName("StationTrackId")
    @Expose
    private Integer stationTrackId;

    @SerializedName("ArtistId")
    @Expose
    private Integer artistId;

    @SerializedName("TrackId")
    @Expose
    private Integer trackId;

    /**
     * Sugar skips this field, so it lives only in memory; the link is persisted on the TrackModel
     * row through setTrack(track, owner).
     */
    @SerializedName("Track")
    @Expose
    @Ignore
    private TrackModel track;

    @SerializedName("HasPlayed")
    @Expose
    private Boolean hasPlayed;

    @SerializedName("Duration")
    @Expose
    private Integer duration;

    @SerializedName("Score")
    @Expose
    private Double score;

    @SerializedName("Vote")
    @Expose
    private String vote;

    /**
     * Has no Gson annotations, unlike the fields above; it is set through the constructor or
     * setCachedUrl.
     */
    private String cachedUrl;

    public StationTracksModel() {
    }

    public StationTracksModel(Integer stationTrackId, Integer artistId, Integer trackId, TrackModel track, Boolean hasPlayed, Integer duration, Double score, String vote, String cachedUrl) {
        this.stationTrackId = stationTrackId;
        this.artistId = artistId;
        this.trackId = trackId;
        this.track = track;
        this.hasPlayed = hasPlayed;
        this.duration = duration;
        this.score = score;
        this.vote = vote;
        this.cachedUrl = cachedUrl;
    }

    public String getCachedUrl() {
        return cachedUrl;
    }

    public void setCachedUrl(String cachedUrl) {
        this.cachedUrl = cachedUrl;
    }


    public Integer getStationTrackId() {
        return stationTrackId;
    }

    public void setStationTrackId(Integer stationTrackId) {
        this.stationTrackId = stationTrackId;
    }

    public Integer getArtistId() {
        return artistId;
    }

    public void setArtistId(Integer artistId) {
        this.artistId = artistId;
    }

    public Integer getTrackId() {
        return trackId;
    }

    public void setTrackId(Integer trackId) {
        this.trackId = trackId;
    }

    public TrackModel getTrack() {
        return track;
    }

    /**
     * Matches the station_Tracks_Model column against the argument's id, not this object's, and
     * caches the first row in track. With no match the field is left as it was, so the result may
     * be an older value or null.
     */
    public TrackModel getTrack(StationTracksModel stationTracksModel) {
        List<TrackModel> trackModels = TrackModel.find(TrackModel.class, "station_Tracks_Model = ?", String.valueOf(stationTracksModel.getId()));
        if (trackModels != null && trackModels.size() > 0) {
            this.track = trackModels.get(0);
        }
        return track;
    }

    public void setTrack(TrackModel track) {
        this.track = track;
    }

    /**
     * A non-null track gets the owner set when one is given and is saved before being cached; a
     * null track only clears the field and writes nothing.
     */
    public void setTrack(TrackModel track, StationTracksModel stationTracksModel) {
        if (track != null) {
            if (stationTracksModel != null) {
                track.setStationTracksModel(stationTracksModel);
            }
            TrackModel.save(track);
        }
        this.track = track;
    }

    public Boolean getHasPlayed() {
        return hasPlayed;
    }

    public void setHasPlayed(Boolean hasPlayed) {
        this.hasPlayed = hasPlayed;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Double getScore() {
        return score;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    public String getVote() {
        return vote;
    }

    public void setVote(String vote) {
        this.vote = vote;
    }


    /**
     * This is an overload, not Object.equals. Both trackId and cachedUrl must be set and the text
     * must parse as an int, or it throws. With trackId 42 and cachedUrl "a.mp3", both ("42",
     * "a.mp3") and ("042", "a.mp3") match, because the text is compared as a number.
     */
    public synchronized boolean equals(String trackId, String mp3Url) {
        return getTrackId().intValue() == Integer.parseInt(trackId) && getCachedUrl().equals(mp3Url);
    }
}
