package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of stations from the stations listing.
 */
public class PagedStationModel {

    /**
     * Empty when "Results" is absent; a JSON null sets it to null.
     */
    @SerializedName("Results")
    @Expose
    private List<StationModel> results = new ArrayList<StationModel>();

    /**
     * Returns the held list itself, not a copy, so callers' changes show up here.
     */
    public List<StationModel> getResults() {
        return results;
    }
}
