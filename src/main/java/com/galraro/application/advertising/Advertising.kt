package com.galraro.application.advertising

import com.galraro.common.AppLogger
import com.google.android.gms.ads.MobileAds

/** Advertising, once Mobile Ads has its app id (TunedApplication). */
class Advertising {
    /**
     * This only logs. The id shown is the one Mobile Ads holds when this is built.
     */
    init {
        AppLogger.info("advertising: on for ${MobileAds.getApplicationId()}")
    }
}
