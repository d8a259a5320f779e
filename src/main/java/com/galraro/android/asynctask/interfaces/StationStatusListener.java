package com.galraro.android.asynctask.interfaces;

import com.galraro.android.model.StationModel;

/**
 * An interface to allow other classes to retrieve streaming station status
 */
public interface StationStatusListener {

    /**
     * Refresh a {@link StationModel}'s streaming status
     *
     * @param station the station whose status is refreshed
     */
    void refreshStationStatus(StationModel station);

}
