/*
 * Each category carries its text form: Track or Artist.
 */
package com.galraro.data.station.model

enum class VoteCategory(val type: String) {
    TRACK("Track"),
    ARTIST("Artist")
}
