/*
 * Builds the my-music tab in code, with no layout: a vertical list gets one padded text row per
 * pair of title resource and activity class name, and each row's tap starts that activity by its
 * name.
 */
package com.galraro.presentation.main.view

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.galraro.android.nada.R
import com.galraro.presentation.base.BaseView
import com.galraro.presentation.common.extensions.dpToPx

/** The my-music tab: the user's favourite songs, albums and stations and followed artists, each a row that opens its screen. */
class MyMusicView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BaseView(context, attrs) {

    init {
        val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // The order of these pairs is the order of the rows on screen.
        listOf(R.string.my_music_songs to "FavouriteSongsActivity", R.string.my_music_albums to "FavouriteAlbumsActivity",
                R.string.my_music_stations to "FavouriteStationsActivity", R.string.my_music_artists to "FollowedArtistsActivity")
                .forEach { (title, screen) ->
                    rows.addView(TextView(context).apply {
                        // A padding of 16 dp is converted to pixels for each row and used on all
                        // four sides.
                        val padding = resources.dpToPx(16)
                        setPadding(padding, padding, padding, padding)
                        setText(title)
                        setOnClickListener {
                            // The class is looked up by its name at run time in the favourites
                            // view package. Renaming or moving one of these activities leaves no
                            // compile error. The tap then fails when the activity is started.
                            context.startActivity(Intent().setClassName(context, "com.galraro.presentation.favourites.view.$screen"))
                        }
                    })
                }
        // The list becomes the only child this code adds to the view.
        addView(rows)
    }
}
