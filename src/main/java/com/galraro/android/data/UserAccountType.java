/*
 * Lists five account kinds, each with a description such as "Facebook" that getDescription
 * returns. toString and name() still give the constant name, such as ACCOUNT_FACEBOOK.
 */
package com.galraro.android.data;

/******************************************************************************
 * Enumeration class for types of user account
 *****************************************************************************/
public enum UserAccountType {

    ACCOUNT_DEVICE("Device"),
    ACCOUNT_USERNAME("Username"),
    ACCOUNT_FACEBOOK("Facebook"),
    ACCOUNT_TWITTER("Twitter"),
    ACCOUNT_GOOGLE("Google");

    private String description;

    UserAccountType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
