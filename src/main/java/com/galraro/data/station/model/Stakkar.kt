package com.galraro.data.station.model

/** A spoken piece between a station's tracks, with its publisher. */
data class Stakkar(
        val id: Int,
        val image: String?,
        val name: String?,
        val type: String?,
        val links: List<String>?,
        val bannerUrl: String?,
        val bannerImage: String?,
        val hideDialog: Boolean
)
