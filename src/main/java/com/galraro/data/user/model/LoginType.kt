/*
 * Each login kind carries its exact text in value, such as "Msisdn".
 */
package com.galraro.data.user.model

enum class LoginType(val value: String) {
    DEVICE("Device"),
    USERNAME("Username"),
    FACEBOOK("Facebook"),
    TWITTER("Twitter"),
    GOOGLE("Google"),
    MSISDN("Msisdn")
}
