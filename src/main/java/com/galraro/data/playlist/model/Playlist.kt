/*
 * Playlist read by Gson from server JSON and passed between Android components as a Parcelable.
 */
package com.galraro.data.playlist.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Playlist(
        @SerializedName("PlaylistId") val id: Int,
        @SerializedName("Name") val name: String?,
        @SerializedName("Image") val image: String?
) : Parcelable {

    /**
     * Reads id, name and image in the order writeToParcel writes them; either string may be null.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(image)
    }

    override fun describeContents() = 0

    /**
     * The companion is named CREATOR because Android looks up a Parcelable's creator by that name.
     */
    companion object CREATOR : Parcelable.Creator<Playlist> {
        override fun createFromParcel(parcel: Parcel) = Playlist(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Playlist>(size)
    }
}
