/*
 * Holds one stakkar record as Gson decodes it from JSON. Each @SerializedName gives the exact key,
 * so a capitalized key such as "StakkarId" maps onto the lower-camel field. Nested JSON objects
 * decode into the inner classes Publisher, ApprovedBy and UserProfile, and arrays decode into
 * lists of Link and LanguageValueModel. The class only stores values: every method is a plain
 * getter or setter, so no call order is needed and nothing is checked or converted on the way in
 * or out.
 */
package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class StakkarModel {

    @SerializedName("StakkarId")
    @Expose
    private Integer stakkarId;
    @SerializedName("PublisherId")
    @Expose
    private Integer publisherId;
    @SerializedName("Type")
    @Expose
    private String type;
    @SerializedName("IsIntro")
    @Expose
    private Boolean isIntro;
    @SerializedName("IsApproved")
    @Expose
    private Boolean isApproved;
    @SerializedName("IsTranscoded")
    @Expose
    private Boolean isTranscoded;
    @SerializedName("IsEnabled")
    @Expose
    private Boolean isEnabled;
    /**
     * The live, dead and created dates stay as the raw JSON strings, and no date format is parsed
     * here. Any conversion to a Date or any date comparison falls to the caller.
     */
    @SerializedName("DateLive")
    @Expose
    private String dateLive;
    @SerializedName("DateDead")
    @Expose
    private String dateDead;
    @SerializedName("DateCreated")
    @Expose
    private String dateCreated;
    @SerializedName("IsActive")
    @Expose
    private Boolean isActive;
    @SerializedName("Language")
    @Expose
    private String language;
    @SerializedName("HasAsset")
    @Expose
    private Boolean hasAsset;
    /**
     * Filled from a nested JSON object through the inner ApprovedBy class, and null when that key
     * is absent.
     */
    @SerializedName("ApprovedBy")
    @Expose
    private ApprovedBy approvedBy;
    @SerializedName("IsAllStations")
    @Expose
    private Boolean isAllStations;
    @SerializedName("IsStationIdentity")
    @Expose
    private Boolean isStationIdentity;
    @SerializedName("Publisher")
    @Expose
    private Publisher publisher;
    /**
     * Starts as an empty list, so when the "Links" key is absent the field keeps this list and
     * getLinks returns an empty list rather than null. A JSON null or setLinks(null) can still
     * leave it null.
     */
    @SerializedName("Links")
    @Expose
    private List<Link> links = new ArrayList<Link>();


    /**
     * Description is one plain String here, unlike BannerImage below, which is a list of
     * per-language entries.
     */
    @SerializedName("Description")
    @Expose
    private String description;
    @SerializedName("BannerURL")
    @Expose
    private String bannerURL;
    /**
     * Like links, this defaults to an empty list when the key is missing from the JSON.
     */
    @SerializedName("BannerImage")
    @Expose
    private List<LanguageValueModel> bannerImage = new ArrayList<LanguageValueModel>();

    public Integer getStakkarId() {
        return stakkarId;
    }

    public void setStakkarId(Integer stakkarId) {
        this.stakkarId = stakkarId;
    }

    public Publisher getPublisher() {
        return publisher;
    }

    public void setPublisher(Publisher publisher) {
        this.publisher = publisher;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(Integer publisherId) {
        this.publisherId = publisherId;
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

    public Boolean getIsApproved() {
        return isApproved;
    }

    public void setIsApproved(Boolean isApproved) {
        this.isApproved = isApproved;
    }

    public Boolean getIsTranscoded() {
        return isTranscoded;
    }

    public void setIsTranscoded(Boolean isTranscoded) {
        this.isTranscoded = isTranscoded;
    }

    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public String getDateLive() {
        return dateLive;
    }

    public void setDateLive(String dateLive) {
        this.dateLive = dateLive;
    }

    public String getDateDead() {
        return dateDead;
    }

    public void setDateDead(String dateDead) {
        this.dateDead = dateDead;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Boolean getHasAsset() {
        return hasAsset;
    }

    public void setHasAsset(Boolean hasAsset) {
        this.hasAsset = hasAsset;
    }

    public ApprovedBy getApprovedBy() {
        return approvedBy;
    }

    public void setApprovedBy(ApprovedBy approvedBy) {
        this.approvedBy = approvedBy;
    }

    public Boolean getIsAllStations() {
        return isAllStations;
    }

    public void setIsAllStations(Boolean isAllStations) {
        this.isAllStations = isAllStations;
    }

    public Boolean getIsStationIdentity() {
        return isStationIdentity;
    }

    public void setIsStationIdentity(Boolean isStationIdentity) {
        this.isStationIdentity = isStationIdentity;
    }

    /**
     * Returns the stored list itself, not a copy, so anything the caller adds or removes changes
     * this model.
     */
    public List<Link> getLinks() {
        return links;
    }

    /**
     * Keeps the caller's reference as it is. Later edits to that list show up here, and passing
     * null replaces the empty default.
     */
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
     * Hands out the same list instance each time; callers that must not affect this model should
     * copy it first.
     */
    public List<LanguageValueModel> getBannerImage() {
        return bannerImage;
    }

    public void setBannerImage(List<LanguageValueModel> bannerImage) {
        this.bannerImage = bannerImage;
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing StakkarModel. Code
     * outside the class creates one with outerInstance.new Publisher().
     */
    public class Publisher {

        @SerializedName("UserId")
        @Expose
        private Integer userId;
        @SerializedName("IsAutoApproved")
        @Expose
        private Boolean isAutoApproved;
        @SerializedName("IsEnabled")
        @Expose
        private Boolean isEnabled;
        /**
         * The publisher's profile sits one level deeper, in the inner UserProfile class.
         */
        @SerializedName("UserProfile")
        @Expose
        private UserProfile userProfile;
        @SerializedName("IsAllStations")
        @Expose
        private Boolean isAllStations;
        /**
         * ArtistId is typed String, unlike the Integer ids, so its value is kept as text and never
         * parsed as a number.
         */
        @SerializedName("ArtistId")
        @Expose
        private String artistId;

        public Integer getUserId() {
            return userId;
        }

        public void setUserId(Integer userId) {
            this.userId = userId;
        }

        public Boolean getIsAutoApproved() {
            return isAutoApproved;
        }

        public void setIsAutoApproved(Boolean isAutoApproved) {
            this.isAutoApproved = isAutoApproved;
        }

        public Boolean getIsEnabled() {
            return isEnabled;
        }

        public void setIsEnabled(Boolean isEnabled) {
            this.isEnabled = isEnabled;
        }

        public UserProfile getUserProfile() {
            return userProfile;
        }

        public void setUserProfile(UserProfile userProfile) {
            this.userProfile = userProfile;
        }

        public Boolean getIsAllStations() {
            return isAllStations;
        }

        public void setIsAllStations(Boolean isAllStations) {
            this.isAllStations = isAllStations;
        }

        public String getArtistId() {
            return artistId;
        }

        public void setArtistId(String artistId) {
            this.artistId = artistId;
        }

    }

    /**
     * Also a non-static inner class. It holds the UserId, Name and DateApproved keys of the nested
     * object, with the date kept as a raw string.
     */
    public class ApprovedBy {

        @SerializedName("UserId")
        @Expose
        private Integer userId;
        @SerializedName("Name")
        @Expose
        private String name;
        @SerializedName("DateApproved")
        @Expose
        private String dateApproved;

        public Integer getUserId() {
            return userId;
        }

        public void setUserId(Integer userId) {
            this.userId = userId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDateApproved() {
            return dateApproved;
        }

        public void setDateApproved(String dateApproved) {
            this.dateApproved = dateApproved;
        }

    }

    /**
     * Non-static inner class; in this file it is reached only through Publisher.getUserProfile.
     * The image fields hold whatever strings arrive, with no URL checking.
     */
    public class UserProfile {

        @SerializedName("UserName")
        @Expose
        private String userName;
        @SerializedName("DisplayName")
        @Expose
        private String displayName;
        @SerializedName("Image")
        @Expose
        private String image;
        @SerializedName("BackgroundImage")
        @Expose
        private String backgroundImage;
        /**
         * Independent of the stakkar's own Language field; nothing here keeps the two in step.
         */
        @SerializedName("Language")
        @Expose
        private String language;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public String getBackgroundImage() {
            return backgroundImage;
        }

        public void setBackgroundImage(String backgroundImage) {
            this.backgroundImage = backgroundImage;
        }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

    }
    
}
