package com.galraro.data.station.model

import com.galraro.data.station.model.response.Stakkar as StakkarResponse
import com.galraro.data.station.model.response.TrackExtras as TrackExtrasResponse

/** What a station plays around a track: its stakkars and ads. */
data class TrackExtras(val stakkars: List<StakkarResponse>?, val ads: List<TrackExtrasResponse.Ad>)
