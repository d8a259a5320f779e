/*
 * Station search hit ranked by wilsonScore; image is a list of localised strings, and type may be
 * null.
 */
package com.galraro.data.search.model

import com.galraro.data.station.model.Station
import com.galraro.data.util.LocalisedString

data class StationSearchResult(
        val id: Int,
        val name: String,
        val image: List<LocalisedString>,
        val type: Station.StationType?,
        val wilsonScore: Float
) : SearchResult
