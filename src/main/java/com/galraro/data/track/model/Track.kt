/*
 * A track as the API sends it through Gson and as Android passes it in a Parcel. The Parcel
 * constructor and writeToParcel must keep the same field order: three ints, then two nullable
 * strings, then duration. CREATOR rebuilds tracks through that constructor.
 */
package com.galraro.data.track.model

import android.os.Parcel
import android.os.Parcelable
import com.galraro.data.station.model.Vote
import com.google.gson.annotations.SerializedName

data class Track(
        @SerializedName("TrackId") val id: Int,
        @SerializedName("SongId") val songId: Int,
        @SerializedName("ReleaseId") val releaseId: Int,
        @SerializedName("Name") val name: String?,
        @SerializedName("ReleaseName") val releaseName: String?,
        @SerializedName("Duration") val duration: Int,
        @SerializedName("Vote") var vote: Vote? = null
) : Parcelable {

    /**
     * Reads fields in the order writeToParcel writes them; vote is not in the parcel, so a rebuilt
     * Track gets the default null.
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readString(),
            parcel.readString(), parcel.readInt())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(songId)
        parcel.writeInt(releaseId)
        parcel.writeString(name)
        parcel.writeString(releaseName)
        parcel.writeInt(duration)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Track> {
        override fun createFromParcel(parcel: Parcel) = Track(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Track>(size)
    }
}
