/*
 * A flat Gson model for per-track stakkar data. It carries the ids, the publisher's image and
 * display name, and ArtistId as top-level keys, instead of the nested Publisher object that
 * StakkarModel uses, so one decode yields everything without walking inner objects. Like that
 * class, it only stores values and returns them through getters and setters.
 */
package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class StakkarTrackExtras {

    @SerializedName("StakkarId")
    @Expose
    private Integer stakkarId;
    @SerializedName("UserId")
    @Expose
    private Integer userId;
    @SerializedName("PublisherId")
    @Expose
    private Integer publisherId;
    /**
     * Publisher details are plain strings at this level, so no UserProfile object is needed to
     * show them.
     */
    @SerializedName("PublisherImage")
    @Expose
    private String publisherImage;
    @SerializedName("PublisherDisplayName")
    @Expose
    private String publisherDisplayName;
    @SerializedName("Type")
    @Expose
    private String type;
    @SerializedName("IsIntro")
    @Expose
    private Boolean isIntro;
    @SerializedName("IsStationIdentity")
    @Expose
    private Boolean isStationIdentity;
    /**
     * Both lists start empty, so a missing key yields an empty list rather than null; the setters
     * can still store null.
     */
    @SerializedName("Links")
    @Expose
    private List<Link> links = new ArrayList<Link>();
    @SerializedName("BannerURL")
    @Expose
    private String bannerURL;
    @SerializedName("BannerImage")
    @Expose
    private List<LanguageValueModel> bannerImage = new ArrayList<LanguageValueModel>();
    /**
     * Typed String, the same as ArtistId in StakkarModel.Publisher, so values from the two models
     * can be compared with equals.
     */
    @SerializedName("ArtistId")
    @Expose
    private String artistId;

    public Integer getStakkarId() {
        return stakkarId;
    }

    public void setStakkarId(Integer stakkarId) {
        this.stakkarId = stakkarId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(Integer publisherId) {
        this.publisherId = publisherId;
    }

    public String getPublisherImage() {
        return publisherImage;
    }

    public void setPublisherImage(String publisherImage) {
        this.publisherImage = publisherImage;
    }

    public String getPublisherDisplayName() {
        return publisherDisplayName;
    }

    public void setPublisherDisplayName(String publisherDisplayName) {
        this.publisherDisplayName = publisherDisplayName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getIsIntro() {
        return isIntro;
    }

    public void setIsIntro(Boolean isIntro) {
        this.isIntro = isIntro;
    }

    public Boolean getIsStationIdentity() {
        return isStationIdentity;
    }

    public void setIsStationIdentity(Boolean isStationIdentity) {
        this.isStationIdentity = isStationIdentity;
    }

    /**
     * Returns the stored list itself, so the caller's edits change this object's contents.
     */
    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    public String getBannerURL() {
        return bannerURL;
    }

    public void setBannerURL(String bannerURL) {
        this.bannerURL = bannerURL;
    }

    /**
     * Returns the stored reference without copying, just like getLinks.
     */
    public List<LanguageValueModel> getBannerImage() {
        return bannerImage;
    }

    public void setBannerImage(List<LanguageValueModel> bannerImage) {
        this.bannerImage = bannerImage;
    }

    public String getArtistId() {
        return artistId;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

}
