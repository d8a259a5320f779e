/*
 * Artist record that Gson fills from the ArtistId and Name JSON keys and that Sugar ORM stores as
 * a table row. It also carries an int type, for which the class defines the ARTISTS and
 * RELEASE_ARTISTS constants, and a TrackModel reference; neither carries Gson annotations.
 * getArtistNames turns a list of artists into one display string.
 */
package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.util.List;

public class ArtistModel extends SugarRecord {
    public static final int ARTISTS = 1;
    public static final int RELEASE_ARTISTS = 2;
    @SerializedName("ArtistId")
    @Expose
    private Integer artistId;

    @SerializedName("Name")
    @Expose
    private String name;
    private int type;

    private TrackModel trackModel;

    /**
     * No-argument constructor, which Sugar ORM and Gson need in order to create instances when
     * reading.
     */
    public ArtistModel() {
    }

    public ArtistModel(Integer artistId, String name){
        this.artistId = artistId;
        this.name = name;
    }

    public TrackModel getTrackModel() {
        return trackModel;
    }

    public void setTrackModel(TrackModel trackModel) {
        this.trackModel = trackModel;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     *
     * @return
     * The artistId
     */
    public Integer getArtistId() {
        return artistId;
    }

    /**
     *
     * @param artistId
     * The ArtistId
     */
    public void setArtistId(Integer artistId) {
        this.artistId = artistId;
    }

    /**
     *
     * @return
     * The name
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @param name
     * The Name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Joins names with commas and no spaces, e.g. artists A and B give "A,B"; an empty list gives
     * "Various Artists". A null list throws, and a null name is appended as the text "null".
     */
    public static String getArtistNames(List<ArtistModel> artistModels){
        String artists;
        if(artistModels.size()==0){
            artists = "Various Artists";
        } else {
            StringBuilder builder = new StringBuilder();
            for (ArtistModel artistModel : artistModels) {
                builder.append(artistModel.getName()).append(",");
            }
            // Removes the trailing comma the loop leaves; the empty-list branch above guarantees
            // at least one comma exists here.
            builder.deleteCharAt(builder.length() -1);
            artists = builder.toString();
        }

        return artists;
    }

}
