/*
 * Holds a stream's id plus its optional location and cache path.
 */
package com.galraro.data.stream.model

open class MediaAsset(val id: Int, var location: String? = null, var cachePath: String? = null)
