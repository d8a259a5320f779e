/*
 * Holds one alarm's settings and lets them travel through an Android Parcel: the Parcel
 * constructor reads fields in the order writeToParcel writes them, and CREATOR rebuilds instances
 * through that constructor. Equality and hashing use only id. getTimeString renders ringTime as
 * 12-hour text; for example, 0 ms gives hour 0, shown as 12, with minutes 0 and "am", so
 * "12:00am".
 */
package com.galraro.data.alarm.model

import android.os.Parcel
import android.os.Parcelable
import com.galraro.common.util.ParcelBooleanHelper
import java.lang.reflect.Constructor
import java.sql.Time
import java.util.concurrent.TimeUnit

data class Alarm(var id: Int, var ringTime: Time, var ringToneName: String, var ringToneUrl: String, var sampleFile: String, var isSwitchedOn: Boolean) : Parcelable {
    /**
     * Field order must match writeToParcel exactly; a null string in the parcel throws on the !!
     * checks.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            Time(parcel.readLong()),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            ParcelBooleanHelper.readBoolean(parcel)) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        // Stores ringTime as its millisecond value, which the Parcel constructor turns back into a
        // Time.
        parcel.writeLong(ringTime.time)
        parcel.writeString(ringToneName)
        parcel.writeString(ringToneUrl)
        parcel.writeString(sampleFile)
        ParcelBooleanHelper.writeBoolean(parcel, isSwitchedOn)
    }

    override fun describeContents(): Int {
        return 0
    }

    // 12-hour clock text such as "7:05am"
    fun getTimeString(): String =
            String.format("%d:%02d%s", if (TimeUnit.MILLISECONDS.toHours(ringTime.time) % 12 == 0L) 12L
            else TimeUnit.MILLISECONDS.toHours(ringTime.time) % 12, TimeUnit.MILLISECONDS.toMinutes(ringTime.time) % 60, if (TimeUnit.MILLISECONDS.toHours(ringTime.time) < 12) "am" else "pm")

    /**
     * Alarms with the same id are equal even when their time, ringtone or switch state differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Alarm) return false
        return id == other.id
    }

    /**
     * Hashes only id, matching equals, so equal alarms always get the same hash code.
     */
    override fun hashCode(): Int {
        return id
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Alarm> = object : Parcelable.Creator<Alarm> {
            // Looks up the Parcel constructor by reflection once, when CREATOR is built, and
            // createFromParcel reuses it for every instance.
            @Suppress("UNCHECKED_CAST")
            val constructor: Constructor<Alarm> = Alarm::class.java.getConstructor(Parcel::class.java)
            override fun createFromParcel(source: Parcel): Alarm {
                return constructor.newInstance(source)
            }
            override fun newArray(size: Int): Array<Alarm?> {
                return arrayOfNulls(size)
            }
        }
    }
}
