package com.galraro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Extras to play around a station track, returned by the track extras request.
 */
public class TrackExtrasModel {

    /**
     * Empty when "Stakkars" is absent; a JSON null sets it to null.
     */
    @SerializedName("Stakkars")
    @Expose
    private List<StakkarTrackExtras> stakkars = new ArrayList<StakkarTrackExtras>();

    /**
     * Returns the held list, not a copy, so callers see and make changes in place.
     */
    public List<StakkarTrackExtras> getStakkars() {
        return stakkars;
    }
}
