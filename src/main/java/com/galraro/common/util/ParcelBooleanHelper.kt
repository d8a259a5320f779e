package com.galraro.common.util

import android.os.Parcel

/** Booleans and plain values in a Parcel, for the models' hand-written Parcelable code. */
object ParcelBooleanHelper {
    /**
     * Any nonzero int reads as true. Writing stores 1 or 0, the same format as the Parcel
     * extensions.
     */
    fun readBoolean(parcel: Parcel): Boolean = parcel.readInt() != 0
    fun writeBoolean(parcel: Parcel, value: Boolean) = parcel.writeInt(if (value) 1 else 0)
    /**
     * Classes inside the value are resolved with this class's loader.
     */
    fun readValue(parcel: Parcel): Any? = parcel.readValue(ParcelBooleanHelper::class.java.classLoader)
    fun writeValue(parcel: Parcel, value: Any?) = parcel.writeValue(value)
}
