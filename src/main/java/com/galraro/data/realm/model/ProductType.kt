/*
 * Pairs each product kind with its lowercase string value; LOCAL_MIX maps to "user", not its own
 * name.
 */
package com.galraro.data.realm.model

enum class ProductType(val value: String){
    STATION("station"),
    LOCAL_MIX("user"),
    ALBUM("album"),
    ARTIST("artist"),
    PLAYLIST("playlist"),
    SONGS("songs")
}
