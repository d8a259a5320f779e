/*
 * Models a content block that Gson reads from JSON and that Android passes between components as a
 * Parcelable. Content holds a key, a localised title and an ordered list of Items, and each Item
 * carries an optional Type, an options map and localised text. Each writeToParcel must write its
 * fields in the same order its Parcel constructor reads them. Both CREATORs build instances by
 * calling that constructor.
 */
package com.galraro.data.page.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.galraro.common.util.ParcelBooleanHelper
import com.galraro.data.util.LocalisedString
import java.lang.reflect.Constructor

data class Content(
    var contentKey: String,
    @SerializedName("Title")
    var title: List<LocalisedString>,
    @SerializedName("Items")
    var items: List<Item>
) : Parcelable {

    companion object {
        // Builds instances through the (Parcel) constructor, looked up reflectively
        @JvmField
        val CREATOR: Parcelable.Creator<Content> = object : Parcelable.Creator<Content> {
            // Resolved once, when the CREATOR object is initialised; getConstructor only finds
            // public constructors, which this secondary constructor is by default.
            private val constructor: Constructor<Content> =
                Content::class.java.getConstructor(Parcel::class.java)

            override fun createFromParcel(source: Parcel): Content = constructor.newInstance(source)

            override fun newArray(size: Int): Array<Content?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads key, title and items in exactly the order writeToParcel wrote them; a mismatch would
     * shift every later read. The title cast is unchecked, so a wrong element type only fails when
     * an element is used.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        ParcelBooleanHelper.readValue(parcel) as List<LocalisedString>,
        parcel.createTypedArrayList(Item.CREATOR)!!.toList()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(contentKey)
        ParcelBooleanHelper.writeValue(parcel, title)
        // Items are written as a typed list, so the reading side must use Item.CREATOR to rebuild
        // them.
        parcel.writeTypedList(items)
    }

    override fun describeContents() = 0

    /**
     * The text field also accepts a JSON "URL" key, so image items can carry their address in the
     * same field as paragraph text.
     */
    data class Item(
        @SerializedName("Type")
        var type: Type?,
        @SerializedName("Options")
        var options: Map<String, String>?,
        @SerializedName(value = "Text", alternate = ["URL"])
        var text: List<LocalisedString>?
    ) : Parcelable {

        companion object {
            // Builds instances through the (Parcel) constructor, looked up reflectively
            @JvmField
            val CREATOR: Parcelable.Creator<Item> = object : Parcelable.Creator<Item> {
                private val constructor: Constructor<Item> =
                    Item::class.java.getConstructor(Parcel::class.java)

                override fun createFromParcel(source: Parcel): Item = constructor.newInstance(source)

                override fun newArray(size: Int): Array<Item?> = arrayOfNulls(size)
            }
        }

        /**
         * A null type string comes back as null, but any name that isn't a Type constant makes
         * valueOf throw IllegalArgumentException.
         */
        @Suppress("UNCHECKED_CAST")
        constructor(parcel: Parcel) : this(
            parcel.readString()?.let { Type.valueOf(it) },
            mutableMapOf<String, String>().also {
                // Options are read into a fresh map, so an Item whose options were null returns
                // with an empty map, not null.
                parcel.readMap(it, String::class.java.classLoader)
            },
            ParcelBooleanHelper.readValue(parcel) as List<LocalisedString>?
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(type?.name)
            // Null options are written as an empty map, which is why the round trip cannot restore
            // null.
            parcel.writeMap(options ?: hashMapOf<String, String>())
            ParcelBooleanHelper.writeValue(parcel, text)
        }

        override fun describeContents() = 0

        /**
         * Gson uses the SerializedName codes, such as "h1" for HEADING, while parcelling uses the
         * constant's name. UNSUPPORTED has no code, so Gson matches it only by its own name.
         */
        enum class Type {
            @SerializedName("h1")
            HEADING,
            @SerializedName("img")
            IMAGE,
            @SerializedName("p")
            PARAGRAPH,
            @SerializedName("stations_bytag")
            TAGGED_STATIONS,
            @SerializedName("stations_trending")
            TRENDING_STATIONS,
            @SerializedName("stations_suggested")
            SUGGESTED_STATIONS,
            @SerializedName("artists_bytag")
            TAGGED_ARTISTS,
            @SerializedName("artists_trending")
            TRENDING_ARTISTS,
            @SerializedName("albums_bytag")
            TAGGED_ALBUMS,
            @SerializedName("albums_trending")
            TRENDING_ALBUMS,
            @SerializedName("albums_newreleases")
            NEW_RELEASES_ALBUMS,
            @SerializedName("playlists_bytag")
            TAGGED_PLAYLISTS,
            @SerializedName("playlists_trending")
            TRENDING_PLAYLISTS,
            @SerializedName("ad_banner")
            BANNER_AD,
            UNSUPPORTED;
        }
    }
}
