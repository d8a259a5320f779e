package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Elasticsearch-shaped search result: hits.hits[]._source holds each found item.
 */
public class SearchModel {

    /**
     * Null when the response has no outer hits object.
     */
    @SerializedName("hits")
    @Expose
    private Hits hits;

    public Hits getHits() {
        return hits;
    }

    /**
     * The outer "hits" object wrapping the list of hits.
     */
    public static class Hits {

        /**
         * The inner key has the same name as the outer one. The list is empty when the key is
         * absent.
         */
        @SerializedName("hits")
        @Expose
        private List<Hit> hits = new ArrayList<Hit>();

        public List<Hit> getHits() {
            return hits;
        }
    }

    /**
     * One hit. An inner class, because SearchFragment builds an empty placeholder hit with
     * searchModel.new Hit(); such a hit has a null source.
     */
    public class Hit {

        @SerializedName("_source")
        @Expose
        private Source source;

        /**
         * Null for a placeholder hit or when _source is missing, so check it before getId or
         * getName.
         */
        public Source getSource() {
            return source;
        }
    }

    /**
     * The found item itself.
     */
    public static class Source {

        @SerializedName("id")
        @Expose
        private Integer id;

        @SerializedName("name")
        @Expose
        private String name;

        public Integer getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
