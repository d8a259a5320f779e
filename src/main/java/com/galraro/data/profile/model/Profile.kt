/*
 * Parcelable Gson model of a user profile. The Parcel constructor and writeToParcel must read and
 * write the same seven fields in the same order. CREATOR calls that constructor reflectively to
 * rebuild instances, and equality rests on id alone.
 */
package com.galraro.data.profile.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.galraro.common.extensions.readBooleanValue
import com.galraro.common.extensions.writeBooleanValue

@SuppressLint("ParcelCreator")
data class Profile(
        @SerializedName("UserId")
        var id: Int,
        @SerializedName("UserName")
        var username: String?,
        @SerializedName("DisplayName")
        var name: String,
        @SerializedName("Image")
        var image: String?,
        @SerializedName("BackgroundImage")
        var backgroundImage: String?,
        @SerializedName("IsVerified")
        var isVerified: Boolean,
        @SerializedName("ContentKey")
        var contentKey: String?
) : Parcelable {

    companion object {
        // Creates instances reflectively through the Parcel constructor
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<Profile> = object : Parcelable.Creator<Profile> {
            // Looked up once when CREATOR is created; getConstructor needs the Parcel constructor
            // to stay public, or this throws.
            private val constructor = Profile::class.java.getConstructor(Parcel::class.java)

            override fun createFromParcel(source: Parcel): Profile = constructor.newInstance(source)

            override fun newArray(size: Int): Array<Profile?> = arrayOfNulls(size)
        }
    }

    /**
     * Fields are read in the exact order writeToParcel writes them; name is non-null, so the !!
     * throws if a null string was written in its place.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readBooleanValue(),
            parcel.readString())

    /**
     * Booleans go through writeBooleanValue so they pair with readBooleanValue in the Parcel
     * constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeInt(id)
        writeString(username)
        writeString(name)
        writeString(image)
        writeString(backgroundImage)
        writeBooleanValue(isVerified)
        writeString(contentKey)
    }

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents() = 0

    /**
     * Equality compares only id, so profiles with the same id but different display data are
     * equal. hashCode likewise uses only id, keeping the equals and hashCode contract for
     * hashed collections.
     */
    override fun equals(other: Any?): Boolean = other is Profile && other.id == this.id

    override fun hashCode(): Int = id.hashCode()
}
