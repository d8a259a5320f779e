/*
 * Collects the fields of a device registration through write-only setters; there are no getters,
 * so the values leave the object only when Gson serializes it. Each setter stores its argument
 * unchanged, with no check, and the setters may be called in any order before serialization. The
 * JSON keys come from @SerializedName, so a Java field can be renamed without changing what the
 * server receives.
 */
package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Device details and a generated password sent as the JSON body of register-by-device. Unset
 * fields are left out of the JSON.
 */
public class RegisterDeviceRequestModel {

    @SerializedName("DeviceType")
    @Expose
    private String deviceType;

    @SerializedName("DisplayName")
    @Expose
    private String displayName;

    /**
     * Device reads the same "UniqueId" key from the profile, and
     * UserProfileModel.getCurrentDeviceId matches that value to find this device.
     */
    @SerializedName("UniqueId")
    @Expose
    private String uniqueId;

    @SerializedName("DeviceOS")
    @Expose
    private String deviceOS;

    @SerializedName("LastOSVersion")
    @Expose
    private String lastOSVersion;

    @SerializedName("LastAppVersion")
    @Expose
    private String lastAppVersion;

    /**
     * Stored exactly as passed to setPassword; nothing here hashes or checks it.
     */
    @SerializedName("Password")
    @Expose
    private String password;

    @SerializedName("Country")
    @Expose
    private String country;

    @SerializedName("Language")
    @Expose
    private String language;

    @SerializedName("DeviceManufacturer")
    @Expose
    private String deviceManufacturer;

    /**
     * A boxed Integer rather than an int, so an unset id stays null and is left out; an int would
     * default to 0 and always be sent.
     */
    @SerializedName("ApplicationId")
    @Expose
    private Integer applicationId;

    @SerializedName("Carrier")
    @Expose
    private String carrier;

    @SerializedName("Description")
    @Expose
    private String description;

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public void setLastOSVersion(String lastOSVersion) {
        this.lastOSVersion = lastOSVersion;
    }

    public void setLastAppVersion(String lastAppVersion) {
        this.lastAppVersion = lastAppVersion;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public void setApplicationId(Integer applicationId) {
        this.applicationId = applicationId;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
