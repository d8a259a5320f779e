/*
 * Callback interface of three no-argument, void notifications for completed ads, ad errors and
 * empty companion ads.
 */
package com.galraro.android.asynctask.interfaces;

public interface RadioStationExtrasAdsListener {

    void onAdsCompleted();

    void onAdsError();

    void onEmptyCompanionAd();

}
