/*
 * Asks the server about this app's version through a Retrofit-made ConfigApi, sending AppConfig's
 * application id as the ApplicationID query parameter.
 */
package com.galraro.data.config

import com.galraro.application.config.AppConfig
import com.galraro.data.config.model.VersionInfo
import com.galraro.domain.repository.ConfigRepository
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

class ConfigManager(retrofit: Retrofit, private val config: AppConfig) : ConfigRepository {

    private val api = retrofit.create(ConfigApi::class.java)

    /**
     * The request runs only when the Single is subscribed; the integer id goes into the query as
     * text.
     */
    override fun checkVersion(): Single<VersionInfo> = api.checkVersion(config.applicationId.toString())

    private interface ConfigApi {
        @GET("application/checkversion")
        fun checkVersion(@Query("ApplicationID") applicationId: String): Single<VersionInfo>
    }
}
