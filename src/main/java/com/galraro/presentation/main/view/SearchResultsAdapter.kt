/*
 * Shows a mixed list of headings and search results as text rows, and sends taps to the two
 * callbacks. Plain strings serve as headings, and the five result types show their names. A tap
 * passes a result to onResult, and a long press passes a song to onSong.
 */
package com.galraro.presentation.main.view

import android.content.Context
import com.galraro.data.download.ImageManager
import com.galraro.data.search.model.AlbumSearchResult
import com.galraro.data.search.model.ArtistSearchResult
import com.galraro.data.search.model.ProfileSearchResult
import com.galraro.data.search.model.SongSearchResult
import com.galraro.data.search.model.StationSearchResult
import com.galraro.presentation.common.TextRowAdapter

/**
 * The search results: headings (strings) and results, one a row. A tap on a result opens it; a
 * long press on a song offers its options.
 */
class SearchResultsAdapter(private val ctx: Context, private val imageManager: ImageManager,
                           private val onResult: (Any) -> Unit, private val onSong: (Any) -> Unit) : TextRowAdapter<Any>() {

    /**
     * Replaces the whole list and redraws every row; there is no diffing, so callers pass the
     * complete new list each time.
     */
    fun setItems(items: List<Any>) {
        rows = items
        notifyDataSetChanged()
    }

    /**
     * Headings are their own text. Any type not listed falls back to toString().
     */
    override fun textOf(row: Any): CharSequence? = when (row) {
        is String -> row
        is StationSearchResult -> row.name
        is ArtistSearchResult -> row.name
        is ProfileSearchResult -> row.name
        is AlbumSearchResult -> row.name
        is SongSearchResult -> row.name
        else -> row.toString()
    }

    override fun onTap(row: Any, position: Int) {
        // Taps on headings are ignored; every other row, including unknown types, goes to
        // onResult.
        if (row !is String) onResult(row)
    }

    /**
     * Only a song consumes the long press and returns true. Headings and all other results return
     * false and call nothing.
     */
    override fun onLongTap(row: Any): Boolean {
        if (row !is SongSearchResult) return false
        onSong(row)
        return true
    }
}
