package com.galraro.data.search.model.response

import com.google.gson.annotations.SerializedName
import com.galraro.data.station.model.Station

/**
 * Root of a search response, pairing a key string with its results; Gson fills the nested classes
 * by matching JSON keys to property names, so the nesting must mirror the response shape.
 */
data class ElasticSearchResult(
    var key: String,
    var results: Results
) {
    /**
     * Wraps the outer hits object; the list of matches sits one level deeper, at
     * results.hits.hits.
     */
    data class Results(
        var hits: Hits
    ) {
        data class Hits(
            var hits: List<Hit>
        ) {
            /**
             * One matched document, whose fields are read from the "_source" key.
             */
            data class Hit(
                @SerializedName("_source")
                var source: Source
            ) {
                /**
                 * Nullable fields may be absent from a document; station_type, verified and
                 * wilson_score are read from snake case keys.
                 */
                data class Source(
                    var id: Int,
                    var name: String,
                    var meta: List<ElasticMetadata>?,
                    var images: List<ElasticImage>?,
                    var image: String?,
                    @SerializedName("station_type")
                    var type: Station.StationType?,
                    @SerializedName("verified")
                    var isVerified: Boolean?,
                    @SerializedName("wilson_score")
                    var wilsonScore: Float?,
                    var artists: List<ElasticArtist>?
                ) {
                    /**
                     * album_image, album_id and wilson_score are read from snake case keys.
                     */
                    data class ElasticMetadata(
                        var image: String?,
                        @SerializedName("album_image")
                        var albumImage: String?,
                        @SerializedName("album_id")
                        var albumId: Int?,
                        @SerializedName("wilson_score")
                        var wilsonScore: Float?
                    )

                    /**
                     * An image value tagged with a language string; the value itself may be null.
                     */
                    data class ElasticImage(
                        var language: String,
                        var value: String?
                    )

                    data class ElasticArtist(
                        var id: Int,
                        var name: String
                    )
                }
            }
        }
    }
}
