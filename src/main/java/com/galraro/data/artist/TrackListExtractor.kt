/*
 * Unwraps a paged response of PrimaryTrack wrappers into a list of their tracks, keeping the order
 * and dropping the paging fields.
 */
package com.galraro.data.artist

import com.galraro.data.track.model.PrimaryTrack
import com.galraro.data.track.model.Track
import com.galraro.data.util.PagedResponse
import io.reactivex.functions.Function

internal object TrackListExtractor : Function<PagedResponse<PrimaryTrack>, List<Track>> {
    override fun apply(it: PagedResponse<PrimaryTrack>): List<Track> = it.results.map(PrimaryTrack::primaryTrack)
}
