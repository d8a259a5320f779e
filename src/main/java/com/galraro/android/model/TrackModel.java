/*
 * Holds one track's metadata as read from JSON with Gson and stored as a Sugar ORM row. Its two
 * artist lists are not columns. The setters that take a TrackModel save each ArtistModel as its
 * own row, tagged with that track and a type, and the getters that take a TrackModel query those
 * rows back by track id and type. Because the query matches on the track's id, the track should be
 * saved before artists are linked to it. stationTracksModel points back to the owning record,
 * whose getTrack finds this row through it.
 */
package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.ArrayList;
import java.util.List;

public class TrackModel extends SugarRecord {


    /**
     * Package-private and outside the JSON. StationTracksModel.setTrack sets it before saving, and
     * the station_Tracks_Model column it fills is what StationTracksModel.getTrack queries.
     */
    StationTracksModel stationTracksModel;

    @SerializedName("TrackId")
    @Expose
    private Integer trackId;

    @SerializedName("SongId")
    @Expose
    private Integer songId;

    @SerializedName("ReleaseId")
    @Expose
    private Integer releaseId;

    /**
     * Sugar skips this list; it is kept instead in ArtistModel rows of type ARTISTS, which
     * setArtists(list, track) writes and getArtists(track) reads.
     */
    @SerializedName("Artists")
    @Expose
    @Ignore
    private List<ArtistModel> artists = new ArrayList<ArtistModel>();

    @SerializedName("Name")
    @Expose
    private String name;

    @SerializedName("OriginalCredit")
    @Expose
    private String originalCredit;

    @SerializedName("Duration")
    @Expose
    private Integer duration;

    /**
     * The Boolean fields stay null until set, so callers must check them before unboxing.
     */
    @SerializedName("IsExplicit")
    @Expose
    private Boolean isExplicit;

    @SerializedName("TrackNumber")
    @Expose
    private Integer trackNumber;

    @SerializedName("TrackNumberInVolume")
    @Expose
    private Integer trackNumberInVolume;

    @SerializedName("VolumeNumber")
    @Expose
    private Integer volumeNumber;

    /**
     * Also skipped by Sugar and kept in the same ArtistModel table, told apart from artists only
     * by the RELEASE_ARTISTS type.
     */
    @SerializedName("ReleaseArtists")
    @Expose
    @Ignore
    private List<ArtistModel> releaseArtists = new ArrayList<ArtistModel>();

    @SerializedName("Sample")
    @Expose
    private String sample;

    @SerializedName("IsOnCompilation")
    @Expose
    private Boolean isOnCompilation;

    @SerializedName("ReleaseName")
    @Expose
    private String releaseName;

    @SerializedName("AllowDownload")
    @Expose
    private Boolean allowDownload;

    @SerializedName("AllowStream")
    @Expose
    private Boolean allowStream;

    /**
     * Has no Gson annotations and is filled through the constructor or setImage.
     */
    private String image;

    /**
     * Sugar and Gson create instances through this no-arg constructor.
     */
    public TrackModel() {
    }

    /**
     * Leaves stationTracksModel unset and keeps both artist lists by reference, so later changes
     * to the caller's lists show through the getters.
     */
    public TrackModel(Integer trackId, Integer songId, Integer releaseId, List<ArtistModel> artists, String name, String originalCredit, Integer duration, Boolean isExplicit, Integer trackNumber, Integer trackNumberInVolume, Integer volumeNumber, List<ArtistModel> releaseArtists, String sample, Boolean isOnCompilation, String releaseName, Boolean allowDownload, Boolean allowStream, String image) {
        this.trackId = trackId;
        this.songId = songId;
        this.releaseId = releaseId;
        this.artists = artists;
        this.name = name;
        this.originalCredit = originalCredit;
        this.duration = duration;
        this.isExplicit = isExplicit;
        this.trackNumber = trackNumber;
        this.trackNumberInVolume = trackNumberInVolume;
        this.volumeNumber = volumeNumber;
        this.releaseArtists = releaseArtists;
        this.sample = sample;
        this.isOnCompilation = isOnCompilation;
        this.releaseName = releaseName;
        this.allowDownload = allowDownload;
        this.allowStream = allowStream;
        this.image = image;
    }


    public StationTracksModel getStationTracksModel() {
        return stationTracksModel;
    }

    public void setStationTracksModel(StationTracksModel stationTracksModel) {
        this.stationTracksModel = stationTracksModel;
    }

    public Integer getTrackId() {
        return trackId;
    }

    public void setTrackId(Integer trackId) {
        this.trackId = trackId;
    }

    public Integer getSongId() {
        return songId;
    }

    public void setSongId(Integer songId) {
        this.songId = songId;
    }

    public Integer getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(Integer releaseId) {
        this.releaseId = releaseId;
    }

    public List<ArtistModel> getArtists() {
        return artists;
    }

    // Stored artist rows use type 1 for track artists and type 2 for release artists
    public List<ArtistModel> getArtists(TrackModel trackModel) {
        // Queries by the argument's id rather than this object's and always replaces the cached
        // list with the result. The result is empty when no rows match, so any unsaved artists
        // held before are dropped.
        this.artists = ArtistModel.find(ArtistModel.class, "track_Model = ? and type = ?", String.valueOf(trackModel.getId()), String.valueOf(ArtistModel.ARTISTS));
        return artists;
    }

    public void setArtists(List<ArtistModel> artists) {
        this.artists = artists;
    }

    /**
     * Each artist is linked, tagged and saved one at a time; an empty list saves nothing, and a
     * null list throws. Earlier rows are not deleted: after saving three distinct new artists as
     * [A, B] and then [C] for one track, getArtists(track) returns all three.
     */
    public void setArtists(List<ArtistModel> artists, TrackModel trackModel) {
        for (ArtistModel artistModel : artists) {
            artistModel.setTrackModel(trackModel);
            artistModel.setType(ArtistModel.ARTISTS);
            ArtistModel.save(artistModel);
        }
        this.artists = artists;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalCredit() {
        return originalCredit;
    }

    public void setOriginalCredit(String originalCredit) {
        this.originalCredit = originalCredit;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Boolean getIsExplicit() {
        return isExplicit;
    }

    public void setIsExplicit(Boolean isExplicit) {
        this.isExplicit = isExplicit;
    }

    public Integer getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(Integer trackNumber) {
        this.trackNumber = trackNumber;
    }

    public Integer getTrackNumberInVolume() {
        return trackNumberInVolume;
    }

    public void setTrackNumberInVolume(Integer trackNumberInVolume) {
        this.trackNumberInVolume = trackNumberInVolume;
    }

    public Integer getVolumeNumber() {
        return volumeNumber;
    }

    public void setVolumeNumber(Integer volumeNumber) {
        this.volumeNumber = volumeNumber;
    }

    public List<ArtistModel> getReleaseArtists() {
        return releaseArtists;
    }

    /**
     * Runs the same query as getArtists(track) but with the RELEASE_ARTISTS type, so it never
     * returns rows that setArtists(list, track) saved unless they were later saved again with this
     * type.
     */
    public List<ArtistModel> getReleaseArtists(TrackModel trackModel) {
        this.releaseArtists = ArtistModel.find(ArtistModel.class, "track_Model = ? and type = ?", String.valueOf(trackModel.getId()), String.valueOf(ArtistModel.RELEASE_ARTISTS));
        return releaseArtists;
    }

    public void setReleaseArtists(List<ArtistModel> releaseArtists) {
        this.releaseArtists = releaseArtists;
    }

    /**
     * Mirrors setArtists(list, track) with the RELEASE_ARTISTS type. If the same ArtistModel
     * instance is passed to both setters, one row is saved twice. That row keeps the type from the
     * later call and shows up in only one of the two lists.
     */
    public void setReleaseArtists(List<ArtistModel> releaseArtists, TrackModel trackModel) {
        for (ArtistModel artistModel : releaseArtists) {
            artistModel.setTrackModel(trackModel);
            artistModel.setType(ArtistModel.RELEASE_ARTISTS);
            ArtistModel.save(artistModel);
        }
        this.releaseArtists = releaseArtists;
    }

    public String getSample() {
        return sample;
    }

    public void setSample(String sample) {
        this.sample = sample;
    }

    public Boolean getIsOnCompilation() {
        return isOnCompilation;
    }

    public void setIsOnCompilation(Boolean isOnCompilation) {
        this.isOnCompilation = isOnCompilation;
    }

    public String getReleaseName() {
        return releaseName;
    }

    public void setReleaseName(String releaseName) {
        this.releaseName = releaseName;
    }

    public Boolean getAllowDownload() {
        return allowDownload;
    }

    public void setAllowDownload(Boolean allowDownload) {
        this.allowDownload = allowDownload;
    }

    public Boolean getAllowStream() {
        return allowStream;
    }

    public void setAllowStream(Boolean allowStream) {
        this.allowStream = allowStream;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

}
