/*
 * Booleans go into a Parcel as int 1 or 0; nonzero reads true.
 */
package com.galraro.common.extensions

import android.os.Parcel

fun Parcel.readBooleanValue(): Boolean = readInt() != 0

fun Parcel.writeBooleanValue(value: Boolean) = writeInt(if (value) 1 else 0)
