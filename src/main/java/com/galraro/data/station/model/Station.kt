/*
 * Station read by Gson from server JSON, kept in Realm keyed by id, and passed between components
 * as a Parcelable that carries its type as the enum constant's name.
 */
package com.galraro.data.station.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import io.realm.annotations.PrimaryKey

data class Station(
        @PrimaryKey @SerializedName("StationId") val id: Int,
        @SerializedName("Name") val name: String?,
        @SerializedName("Type") val type: StationType?,
        @SerializedName("Description") val description: String?,
        @SerializedName("CoverImage") val image: String?
) : Parcelable {

    /**
     * Gson maps the server's Type text, such as ArtistShuffle, to these constants through
     * SerializedName; text matching none of them gives null.
     */
    enum class StationType {
        @SerializedName("SingleArtist") SINGLE_ARTIST,
        @SerializedName("Artist") ARTIST,
        @SerializedName("ArtistShuffle") ARTIST_SHUFFLE,
        @SerializedName("Album") ALBUM,
        @SerializedName("Genre") GENRE,
        @SerializedName("User") USER,
        @SerializedName("Ad") AD
    }

    /**
     * The type travels under its Kotlin name, for example ARTIST_SHUFFLE rather than the JSON
     * text, so valueOf reads it back here; a null type stays null.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString(),
            parcel.readString()?.let { StationType.valueOf(it) }, parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(type?.name)
        parcel.writeString(description)
        parcel.writeString(image)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Station> {
        override fun createFromParcel(parcel: Parcel) = Station(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Station>(size)
    }
}
