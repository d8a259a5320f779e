/*
 * Contract for track data, bound to TrackManager with the services and metadata Retrofits. It
 * covers single and batch lookups, favouriting tracks and albums, paged favourites by page and
 * size, and lyrics.
 */
package com.galraro.domain.repository

import com.galraro.data.album.model.Release
import com.galraro.data.track.model.Track
import com.galraro.data.track.model.response.RawLyricString
import io.reactivex.Single

interface TrackRepository {
    fun getTrack(id: Int): Single<Track>
    fun getTracks(ids: List<Int>): Single<List<Track>>
    fun isFavourited(trackId: Int): Single<Boolean>
    fun unfavourite(trackId: Int): Single<Any>
    fun favourite(trackId: Int): Single<Any>
    fun getFavourites(page: Int, pageSize: Int): Single<List<Track>>
    /**
     * Yields a RawLyricString, not LyricRow values.
     */
    fun getLyrics(id: Int): Single<RawLyricString>
    fun getFavouriteAlbums(page: Int, pageSize: Int): Single<List<Release>>
    fun isAlbumFavourited(albumId: Int): Single<Boolean>
    fun favouriteAlbum(albumId: Int): Single<Any>
    fun unfavouriteAlbum(albumId: Int): Single<Any>
}
