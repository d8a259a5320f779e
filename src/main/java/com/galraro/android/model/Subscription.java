/*
 * Represents a subscription read from JSON with Gson and stored as a Sugar ORM row, using plain
 * getters and setters and no logic of its own. Name and description arrive as lists of
 * LanguageValueModel. The start, end and renewal dates stay as the strings received.
 * userProfileModel is the only field without Gson annotations, and it ties the record to a
 * profile.
 */
package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

public class Subscription extends SugarRecord {

    /**
     * Both lists start empty, so a new instance returns an empty list rather than null until a
     * setter or Gson replaces it.
     */
    @SerializedName("Description")
    @Expose
    private List<LanguageValueModel> description = new ArrayList<LanguageValueModel>();

    @SerializedName("Name")
    @Expose
    private List<LanguageValueModel> name = new ArrayList<LanguageValueModel>();


    @SerializedName("SubscriptionId")
    @Expose
    private Integer subscriptionId;

    @SerializedName("Code")
    @Expose
    private String code;

    @SerializedName("IsEnabled")
    @Expose
    private Boolean isEnabled;

    @SerializedName("PackageId")
    @Expose
    private Integer packageId;

    /**
     * Dates are never parsed here, so any comparison or display must parse the text in whatever
     * format it arrives in.
     */
    @SerializedName("StartDate")
    @Expose
    private String startDate;

    @SerializedName("EndDate")
    @Expose
    private String endDate;


    @SerializedName("RenewalDate")
    @Expose
    private String renewalDate;

    @SerializedName("IsAutoRenew")
    @Expose
    private Boolean isAutoRenew;

    /**
     * Sugar and Gson create instances through this no-arg constructor.
     */
    public Subscription() {
    }

    /**
     * Package-private and outside the JSON. Like stationTracksModel in TrackModel, it refers to
     * another record and must be set in code.
     */
    UserProfileModel userProfileModel;

    public UserProfileModel getUserProfileModel() {
        return userProfileModel;
    }

    public void setUserProfileModel(UserProfileModel userProfileModel) {
        this.userProfileModel = userProfileModel;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public void setIsEnabled(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public Integer getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(Integer subscriptionId) {
        this.subscriptionId = subscriptionId;
    }


    public Integer getPackageId() {
        return packageId;
    }

    public void setPackageId(Integer packageId) {
        this.packageId = packageId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getRenewalDate() {
        return renewalDate;
    }

    public void setRenewalDate(String renewalDate) {
        this.renewalDate = renewalDate;
    }

    public Boolean getIsAutoRenew() {
        return isAutoRenew;
    }

    public void setIsAutoRenew(Boolean isAutoRenew) {
        this.isAutoRenew = isAutoRenew;
    }

    public List<LanguageValueModel> getDescription() {
        return description;
    }

    public void setDescription(List<LanguageValueModel> description) {
        this.description = description;
    }

    public List<LanguageValueModel> getName() {
        return name;
    }

    public void setName(List<LanguageValueModel> name) {
        this.name = name;
    }
}
