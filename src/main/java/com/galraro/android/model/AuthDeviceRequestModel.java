/*
 * Plain Gson data object with nine fields, each read and written under the JSON key named in its
 * @SerializedName, such as DeviceType or Carrier. Every field except applicationId is a String.
 * The methods only get or set one field each; nothing is validated, trimmed or defaulted, so what
 * is serialised is exactly what was set.
 */
package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthDeviceRequestModel {
    @SerializedName("DeviceType")
    @Expose
    private String deviceType;
    @SerializedName("DisplayName")
    @Expose
    private String displayName;
    /**
     * Stored as given; no format or length is checked.
     */
    @SerializedName("UniqueId")
    @Expose
    private String uniqueId;
    @SerializedName("DeviceOS")
    @Expose
    private String deviceOS;
    /**
     * Both version fields are free-form strings; nothing here parses or compares them.
     */
    @SerializedName("LastOSVersion")
    @Expose
    private String lastOSVersion;
    @SerializedName("LastAppVersion")
    @Expose
    private String lastAppVersion;
    @SerializedName("DeviceManufacturer")
    @Expose
    private String deviceManufacturer;
    /**
     * Integer rather than int, so an unset id stays null, and Gson leaves null fields out of its
     * output unless serializeNulls is enabled.
     */
    @SerializedName("ApplicationId")
    @Expose
    private Integer applicationId;
    /**
     * May be null or empty; no value is required.
     */
    @SerializedName("Carrier")
    @Expose
    private String carrier;

    /**
     *
     * @return
     * The deviceType
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     *
     * @param deviceType
     * The DeviceType
     */
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     *
     * @return
     * The displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     *
     * @param displayName
     * The DisplayName
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     *
     * @return
     * The uniqueId
     */
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     *
     * @param uniqueId
     * The UniqueId
     */
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     *
     * @return
     * The deviceOS
     */
    public String getDeviceOS() {
        return deviceOS;
    }

    /**
     *
     * @param deviceOS
     * The DeviceOS
     */
    public void setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
    }

    /**
     *
     * @return
     * The lastOSVersion
     */
    public String getLastOSVersion() {
        return lastOSVersion;
    }

    /**
     *
     * @param lastOSVersion
     * The LastOSVersion
     */
    public void setLastOSVersion(String lastOSVersion) {
        this.lastOSVersion = lastOSVersion;
    }

    /**
     *
     * @return
     * The lastAppVersion
     */
    public String getLastAppVersion() {
        return lastAppVersion;
    }

    /**
     *
     * @param lastAppVersion
     * The LastAppVersion
     */
    public void setLastAppVersion(String lastAppVersion) {
        this.lastAppVersion = lastAppVersion;
    }

    /**
     *
     * @return
     * The deviceManufacturer
     */
    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    /**
     *
     * @param deviceManufacturer
     * The DeviceManufacturer
     */
    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    /**
     *
     * @return
     * The applicationId
     */
    public Integer getApplicationId() {
        return applicationId;
    }

    /**
     *
     * @param applicationId
     * The ApplicationId
     */
    public void setApplicationId(Integer applicationId) {
        this.applicationId = applicationId;
    }

    /**
     *
     * @return
     * The carrier
     */
    public String getCarrier() {
        return carrier;
    }

    /**
     *
     * @param carrier
     * The Carrier
     */
    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

}
