package com.galraro.application.startup

import android.app.Application
import com.galraro.common.AppLogger
import com.galraro.domain.repository.RealmRepository

/** Marks the start of an analytics session for this process. */
class AnalyticsStartupTask(private val application: Application, private val realmRepository: RealmRepository) {
    /**
     * This writes only a log line, which stays silent until AppLogger has a logger.
     */
    fun start() {
        AppLogger.info("analytics: session started for ${application.packageName}")
    }
}
