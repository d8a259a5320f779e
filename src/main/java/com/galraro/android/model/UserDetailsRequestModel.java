/*
 * Holds user details for a PATCH through write-only setters; Gson reads the fields when it builds
 * the body, using the @SerializedName keys. Each setter stores its argument as is, so a field
 * whose setter is never called stays null.
 */
package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Profile details sent as the JSON body of the user details PATCH. A null field, such as an
 * unknown birth year, is left out of the JSON.
 */
public class UserDetailsRequestModel {

    @SerializedName("FirstName")
    @Expose
    private String firstName;

    @SerializedName("LastName")
    @Expose
    private String lastName;

    /**
     * The key is "Email", not the "PrimaryEmail" key that UserProfileModel reads back from the
     * profile.
     */
    @SerializedName("Email")
    @Expose
    private String email;

    @SerializedName("Gender")
    @Expose
    private String gender;

    @SerializedName("BirthYear")
    @Expose
    private Integer birthYear;

    /**
     * A boxed Boolean, like BirthYear's Integer, so an unset flag stays null and is left out
     * rather than sent as false.
     */
    @SerializedName("IsPublic")
    @Expose
    private Boolean isPublic;

    @SerializedName("OptedIn")
    @Expose
    private Boolean optedIn;

    @SerializedName("Language")
    @Expose
    private String language;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setBirthYear(Integer birthYear) {
        this.birthYear = birthYear;
    }

    public void setIsPublic(Boolean isPublic) {
        this.isPublic = isPublic;
    }

    public void setOptedIn(Boolean optedIn) {
        this.optedIn = optedIn;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
