/*
 * Forwards terms checks and acceptance for a user straight to the API through one proxy created at
 * construction, with no extra logic. Both calls return Singles whose values are parsed from the
 * response body.
 */
package com.galraro.data.terms

import com.galraro.domain.repository.TermsRepository
import com.galraro.data.terms.model.TermsAndConditions
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Path

class TermsAndConditionsManager(retrofit: Retrofit) : TermsRepository {

    private interface TermsAndConditionsApi {
        /**
         * Acceptance is sent as a GET; the Boolean is the parsed response body.
         */
        @GET("users/{id}/acceptterms")
        fun acceptTerms(@Path("id") userId: Int): Single<Boolean>

        /**
         * The response is parsed into TermsAndConditions.
         */
        @GET("users/{id}/terms")
        fun checkTerms(@Path("id") userId: Int): Single<TermsAndConditions>
    }

    private val api = retrofit.create(TermsAndConditionsApi::class.java)

    override fun acceptTerms(userId: Int): Single<Boolean> {
        return api.acceptTerms(userId)
    }

    override fun checkTerms(userId: Int): Single<TermsAndConditions> {
        return api.checkTerms(userId)
    }

}
