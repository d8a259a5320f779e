package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

/**
 * A device linked to the user's account, as returned in the profile and stored through Sugar ORM.
 * LastSeen stays as the string received.
 */
public class Device extends SugarRecord {

    /**
     * This is the server's device id. SugarRecord.getId() is the local row id, and the two are
     * unrelated.
     */
    @SerializedName("DeviceId")
    @Expose
    private Integer deviceId;

    @SerializedName("UniqueId")
    @Expose
    private String uniqueId;

    @SerializedName("DisplayName")
    @Expose
    private String displayName;

    @SerializedName("LastSeen")
    @Expose
    private String lastSeen;

    /**
     * Not exposed to Gson, so the owning profile is set only locally; UserProfileModel.getDevices(owner)
     * queries on this column.
     */
    UserProfileModel userProfileModel;

    /**
     * Sugar ORM builds rows read from the database through this no-argument constructor.
     */
    public Device() {
    }

    public UserProfileModel getUserProfileModel() {
        return userProfileModel;
    }

    /**
     * Set this before saving the device so the row stores the owner's id.
     */
    public void setUserProfileModel(UserProfileModel userProfileModel) {
        this.userProfileModel = userProfileModel;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLastSeen() {
        return lastSeen;
    }
}
