package com.galraro.domain.repository

import com.galraro.data.config.model.VersionInfo
import io.reactivex.Single

/** The application's settings at the server. */
interface ConfigRepository {
    /**
     * Fetches the VersionInfo the server holds for this app.
     */
    fun checkVersion(): Single<VersionInfo>
}
