/*
 * One-field response carrying a URL under the key grantURL.
 */
package com.galraro.data.authentication.model.response

import com.google.gson.annotations.SerializedName

data class GrantUrl(@SerializedName("grantURL") val grantURL: String)
