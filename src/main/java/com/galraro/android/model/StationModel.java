/*
 * Represents a station that Gson decodes from JSON, that Sugar ORM stores as a row, and that can
 * pass between Android components as a Parcelable. Scalar fields go into the station table. The
 * five per-language lists are excluded with @Ignore and kept instead as LanguageValueModel rows
 * that point back to a station and carry a type tag. The two-argument setters save those rows, and
 * the one-argument getters taking a station reload them by the station's id and tag, so the
 * station must be saved before either is used. Parcel writing and reading follow one fixed field
 * order.
 */
package com.galraro.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SugarRecord supplies the id, save and find machinery, including the getId() used by the lookups
 * below.
 */
public class StationModel extends SugarRecord implements Parcelable {

    @SerializedName("StationId")
    @Expose
    private Integer stationId;
    @SerializedName("Type")
    @Expose
    private String type;
    @SerializedName("Name")
    @Expose
    @Ignore
    private List<LanguageValueModel> name = new ArrayList<LanguageValueModel>();
    @SerializedName("Description")
    @Expose
    @Ignore
    private List<LanguageValueModel> description = new ArrayList<LanguageValueModel>();
    @SerializedName("CoverImage")
    @Expose
    @Ignore
    private List<LanguageValueModel> coverImage = new ArrayList<LanguageValueModel>();
    @SerializedName("BannerImage")
    @Expose
    @Ignore
    private List<LanguageValueModel> bannerImage = new ArrayList<LanguageValueModel>();
    /**
     * BannerURL is a plain column, unlike the ignored BannerImage list above it.
     */
    @SerializedName("BannerURL")
    @Expose
    private String bannerURL;
    @SerializedName("Theme")
    @Expose
    @Ignore
    private List<LanguageValueModel> theme = new ArrayList<LanguageValueModel>();
    @SerializedName("IsEnabled")
    @Expose
    private Boolean isEnabled;
    @SerializedName("IsActive")
    @Expose
    private Boolean isActive;
    /**
     * Stored as a Date rather than a string, so Gson has to parse the JSON text with whatever date
     * format it is configured with.
     */
    @SerializedName("DateLive")
    @Expose
    private Date dateLive;
    @SerializedName("DateDead")
    @Expose
    private Date dateDead;
    @SerializedName("DateRefreshed")
    @Expose
    private Date dateRefreshed;
    /**
     * Decoded into the static LastUpdated class and parcelled through that class's own CREATOR.
     */
    @SerializedName("LastUpdated")
    @Expose
    private LastUpdated lastUpdated;


    /**
     * Assigns every field directly, lists included, without saving any LanguageValueModel rows. To
     * persist the lists, save the station and then call the two-argument setters.
     */
    public StationModel(Integer stationId, String type,
                        List<LanguageValueModel> name, List<LanguageValueModel> description,
                        List<LanguageValueModel> coverImage, List<LanguageValueModel> bannerImage,
                        String bannerURL,
                        List<LanguageValueModel> theme, Boolean isEnabled,
                        Boolean isActive, Date dateLive, Date dateDead, Date dateRefreshed,
                        LastUpdated lastUpdated) {
        super();
        this.stationId = stationId;
        this.type = type;
        this.name = name;
        this.description = description;
        this.coverImage = coverImage;
        this.bannerImage = bannerImage;
        this.bannerURL = bannerURL;
        this.theme = theme;
        this.isEnabled = isEnabled;
        this.isActive = isActive;
        this.dateLive = dateLive;
        this.dateDead = dateDead;
        this.dateRefreshed = dateRefreshed;
        this.lastUpdated = lastUpdated;
    }

    /**
     * Sugar ORM builds records read from the database with a no-argument constructor. The field
     * initializers still give each list an empty value here.
     */
    public StationModel() {


    }

    public Integer getStationId() {
        return stationId;
    }

    public void setStationId(Integer stationId) {
        this.stationId = stationId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    public List<LanguageValueModel> getName() {
        return name;
    }

    /**
     * Ignores this object's own id and queries by the passed station's SugarRecord id plus the
     * STATION_NAME tag, then overwrites the cached field with the result. For example, a station
     * saved with id 7 produces the arguments "7" and the tag's string value. The station must
     * already be saved so that getId() is set.
     */
    public List<LanguageValueModel> getName(StationModel stationModel) {
        this.name = LanguageValueModel.find(LanguageValueModel.class, "station_Model = ? and type = ?", String.valueOf(stationModel.getId()), String.valueOf(LanguageValueModel.STATION_NAME));
        return name;
    }

    /**
     * Links each entry to the given station, tags it STATION_NAME and saves it, one at a time,
     * before caching the list. The entries are modified in place, so the caller's objects change
     * too. A null list throws NullPointerException in the loop, and an empty list saves nothing.
     */
    public void setName(List<LanguageValueModel> name, StationModel stationModel) {
        for (LanguageValueModel languageValueModel : name) {
            languageValueModel.setStationModel(stationModel);
            languageValueModel.setType(LanguageValueModel.STATION_NAME);
            LanguageValueModel.save(languageValueModel);
        }
        this.name = name;
    }

    /**
     * Only replaces the in-memory list; nothing is written to the database.
     */
    public void setName(List<LanguageValueModel> name) {
        this.name = name;
    }

    public List<LanguageValueModel> getDescription() {
        return description;
    }

    /**
     * Same lookup as getName(StationModel) but with the STATION_DESCRIPTION tag, so rows of other
     * kinds for the same station are left out.
     */
    public List<LanguageValueModel> getDescription(StationModel stationModel) {
        this.description = LanguageValueModel.find(LanguageValueModel.class, "station_Model = ? and type = ?", String.valueOf(stationModel.getId()), String.valueOf(LanguageValueModel.STATION_DESCRIPTION));
        return description;
    }

    /**
     * The STATION_DESCRIPTION tag set here is what keeps descriptions apart from the names and
     * images stored for the same station.
     */
    public void setDescription(List<LanguageValueModel> description, StationModel stationModel) {
        for (LanguageValueModel languageValueModel : description) {
            languageValueModel.setStationModel(stationModel);
            languageValueModel.setType(LanguageValueModel.STATION_DESCRIPTION);
            LanguageValueModel.save(languageValueModel);
        }
        this.description = description;
    }

    public void setDescription(List<LanguageValueModel> description) {
        this.description = description;
    }


    public List<LanguageValueModel> getCoverImage() {
        return coverImage;
    }

    /**
     * Reloads cover images by station id and the STATION_COVER_IMAGE tag, replacing whatever list
     * was held before.
     */
    public List<LanguageValueModel> getCoverImage(StationModel stationModel) {
        this.coverImage = LanguageValueModel.find(LanguageValueModel.class, "station_Model = ? and type = ?", String.valueOf(stationModel.getId()), String.valueOf(LanguageValueModel.STATION_COVER_IMAGE));
        return coverImage;
    }

    /**
     * Saves each cover image under STATION_COVER_IMAGE; the rows can be found again only through a
     * station with the same id.
     */
    public void setCoverImage(List<LanguageValueModel> coverImage, StationModel stationModel) {
        for (LanguageValueModel languageValueModel : coverImage) {
            languageValueModel.setStationModel(stationModel);
            languageValueModel.setType(LanguageValueModel.STATION_COVER_IMAGE);
            LanguageValueModel.save(languageValueModel);
        }
        this.coverImage = coverImage;
    }

    public void setCoverImage(List<LanguageValueModel> coverImage) {
        this.coverImage = coverImage;
    }

    public List<LanguageValueModel> getBannerImage() {
        return bannerImage;
    }

    /**
     * Queries with the STATION_BANNER_IMAGE tag. The result replaces any list that Gson or a
     * setter stored earlier.
     */
    public List<LanguageValueModel> getBannerImage(StationModel stationModel) {
        this.bannerImage = LanguageValueModel.find(LanguageValueModel.class, "station_Model = ? and type = ?", String.valueOf(stationModel.getId()), String.valueOf(LanguageValueModel.STATION_BANNER_IMAGE));
        return bannerImage;
    }

    /**
     * Each banner entry gets its station and type set before it is saved, so a later
     * getBannerImage(StationModel) finds it.
     */
    public void setBannerImage(List<LanguageValueModel> bannerImage, StationModel stationModel) {
        for (LanguageValueModel languageValueModel : bannerImage) {
            languageValueModel.setStationModel(stationModel);
            languageValueModel.setType(LanguageValueModel.STATION_BANNER_IMAGE);
            LanguageValueModel.save(languageValueModel);
        }
        this.bannerImage = bannerImage;
    }

    public void setBannerImage(List<LanguageValueModel> bannerImage) {
        this.bannerImage = bannerImage;
    }


    public String getBannerURL() {
        return bannerURL;
    }

    public void setBannerURL(String bannerURL) {
        this.bannerURL = bannerURL;
    }

    public List<LanguageValueModel> getTheme() {
        return theme;
    }

    /**
     * Theme rows are matched the same way, by station id and the STATION_THEME tag.
     */
    public List<LanguageValueModel> getTheme(StationModel stationModel) {
        this.theme = LanguageValueModel.find(LanguageValueModel.class, "station_Model = ? and type = ?", String.valueOf(stationModel.getId()), String.valueOf(LanguageValueModel.STATION_THEME));
        return theme;
    }

    /**
     * Saves each theme entry under the STATION_THEME tag, modifying the caller's objects in place
     * before caching the list.
     */
    public void setTheme(List<LanguageValueModel> theme, StationModel stationModel) {
        for (LanguageValueModel languageValueModel : theme) {
            languageValueModel.setStationModel(stationModel);
            languageValueModel.setType(LanguageValueModel.STATION_THEME);
            LanguageValueModel.save(languageValueModel);
        }
        this.theme = theme;
    }

    public void setTheme(List<LanguageValueModel> theme) {
        this.theme = theme;
    }

    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public Date getDateLive() {
        return dateLive;
    }

    public void setDateLive(Date dateLive) {
        this.dateLive = dateLive;
    }

    public Date getDateDead() {
        return dateDead;
    }

    public void setDateDead(Date dateDead) {
        this.dateDead = dateDead;
    }

    public Date getDateRefreshed() {
        return dateRefreshed;
    }

    public void setDateRefreshed(Date dateRefreshed) {
        this.dateRefreshed = dateRefreshed;
    }

    public LastUpdated getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(LastUpdated lastUpdated) {
        this.lastUpdated = lastUpdated;
    }


    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in StationModel(Parcel) exactly, because a
     * Parcel is read back by position with no field names. The SugarRecord id is not written, so a
     * copy read from a parcel carries no database id for the lookup methods to use.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue stores a type marker first, so a null Integer or Boolean survives the round
        // trip.
        dest.writeValue(this.stationId);
        dest.writeString(this.type);
        // writeTypedList writes a length of -1 for a null list, and createTypedArrayList later
        // turns that back into null.
        dest.writeTypedList(this.name);
        dest.writeTypedList(this.description);
        dest.writeTypedList(this.coverImage);
        dest.writeTypedList(this.bannerImage);
        dest.writeString(this.bannerURL);
        dest.writeTypedList(this.theme);
        dest.writeValue(this.isEnabled);
        dest.writeValue(this.isActive);
        // Dates travel as epoch milliseconds, with -1 standing for null. For example, a Date of
        // 1500 ms writes 1500, while a null date writes -1 and reads back as null. A Date whose
        // time is exactly -1 ms also reads back as null.
        dest.writeLong(dateLive != null ? dateLive.getTime() : -1);
        dest.writeLong(dateDead != null ? dateDead.getTime() : -1);
        dest.writeLong(dateRefreshed != null ? dateRefreshed.getTime() : -1);
        // writeParcelable records the class name before the content, and writes a null name when
        // lastUpdated is null.
        dest.writeParcelable(this.lastUpdated, flags);
    }

    /**
     * Reads fields in the same order writeToParcel wrote them; changing one side alone shifts
     * every later field.
     */
    protected StationModel(Parcel in) {
        this.name = new ArrayList<>();
        this.description = new ArrayList<>();
        this.coverImage = new ArrayList<>();
        this.bannerImage = new ArrayList<>();
        this.theme = new ArrayList<>();
        this.stationId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.type = in.readString();
        // These reads replace the empty lists made above, and a list written as null comes back as
        // null.
        this.name = in.createTypedArrayList(LanguageValueModel.CREATOR);
        this.description = in.createTypedArrayList(LanguageValueModel.CREATOR);
        this.coverImage = in.createTypedArrayList(LanguageValueModel.CREATOR);
        this.bannerImage = in.createTypedArrayList(LanguageValueModel.CREATOR);
        this.bannerURL = in.readString();
        this.theme = in.createTypedArrayList(LanguageValueModel.CREATOR);
        this.isEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.isActive = (Boolean) in.readValue(Boolean.class.getClassLoader());
        long tmpDateLive = in.readLong();
        this.dateLive = tmpDateLive == -1 ? null : new Date(tmpDateLive);
        long tmpDateDead = in.readLong();
        this.dateDead = tmpDateDead == -1 ? null : new Date(tmpDateDead);
        long tmpDateRefreshed = in.readLong();
        this.dateRefreshed = tmpDateRefreshed == -1 ? null : new Date(tmpDateRefreshed);
        // The class loader of LastUpdated lets the parcel resolve the stored class name and find
        // LastUpdated.CREATOR.
        this.lastUpdated = in.readParcelable(LastUpdated.class.getClassLoader());
    }

    /**
     * Android finds this static field by the name CREATOR when it rebuilds StationModel objects
     * from a parcel.
     */
    public static final Parcelable.Creator<StationModel> CREATOR = new Parcelable.Creator<StationModel>() {
        @Override
        public StationModel createFromParcel(Parcel source) {
            return new StationModel(source);
        }

        @Override
        public StationModel[] newArray(int size) {
            return new StationModel[size];
        }
    };

    /**
     * A static nested class, so it can be created without a StationModel. It is parcelled inside
     * StationModel through writeParcelable.
     */
    public static class LastUpdated implements Parcelable {


        /**
         * A Date, so Gson parses the "DateUpdated" text just as it does the station's dates.
         */
        @SerializedName("DateUpdated")
        @Expose
        private Date dateUpdated;
        @SerializedName("UserId")
        @Expose
        private Integer userId;
        @SerializedName("UserName")
        @Expose
        private String userName;
        @SerializedName("IsAdmin")
        @Expose
        private Boolean isAdmin;

        public Date getDateUpdated() {
            return dateUpdated;
        }

        public void setDateUpdated(Date dateUpdated) {
            this.dateUpdated = dateUpdated;
        }

        public Integer getUserId() {
            return userId;
        }

        public void setUserId(Integer userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public Boolean getIsAdmin() {
            return isAdmin;
        }

        public void setIsAdmin(Boolean isAdmin) {
            this.isAdmin = isAdmin;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Uses the same -1 sentinel for a missing dateUpdated as the station's dates. The date
            // is written first, so the reading constructor starts with readLong.
            dest.writeLong(this.dateUpdated != null ? this.dateUpdated.getTime() : -1);
            dest.writeValue(this.userId);
            dest.writeString(this.userName);
            dest.writeValue(this.isAdmin);
        }

        /**
         * Lets code build an empty instance without a parcel.
         */
        public LastUpdated() {
        }

        /**
         * Must read in the order writeToParcel writes: date, user id, user name, admin flag.
         */
        protected LastUpdated(Parcel in) {
            long tmpDateUpdated = in.readLong();
            this.dateUpdated = tmpDateUpdated == -1 ? null : new Date(tmpDateUpdated);
            this.userId = (Integer) in.readValue(Integer.class.getClassLoader());
            this.userName = in.readString();
            this.isAdmin = (Boolean) in.readValue(Boolean.class.getClassLoader());
        }

        /**
         * StationModel's readParcelable reaches this creator through the class loader of
         * LastUpdated.
         */
        public static final Creator<LastUpdated> CREATOR = new Creator<LastUpdated>() {
            @Override
            public LastUpdated createFromParcel(Parcel source) {
                return new LastUpdated(source);
            }

            @Override
            public LastUpdated[] newArray(int size) {
                return new LastUpdated[size];
            }
        };
    }

}
