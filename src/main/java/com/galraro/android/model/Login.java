package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

/**
 * One login of the user (type from UserAccountType and its value, such as the user name), as
 * returned in the profile and stored through Sugar ORM.
 */
public class Login extends SugarRecord {

    @SerializedName("Type")
    @Expose
    private String type;

    @SerializedName("Value")
    @Expose
    private String value;

    /**
     * Not exposed to Gson, so the owning profile is set only locally; UserProfileModel.getLogins(owner)
     * queries on this column.
     */
    UserProfileModel userProfileModel;

    /**
     * Sugar ORM builds rows read from the database through this constructor.
     */
    public Login() {
    }

    public UserProfileModel getUserProfileModel() {
        return userProfileModel;
    }

    /**
     * Set this before Login.save so the row stores the owner's id; setLogins(list, owner) does
     * both.
     */
    public void setUserProfileModel(UserProfileModel userProfileModel) {
        this.userProfileModel = userProfileModel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
