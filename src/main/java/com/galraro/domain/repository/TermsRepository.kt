/*
 * Contract for checking a user's terms and conditions and for recording acceptance.
 */
package com.galraro.domain.repository

import com.galraro.data.terms.model.TermsAndConditions
import io.reactivex.Single

interface TermsRepository {
    fun acceptTerms(userId: Int): Single<Boolean>
    fun checkTerms(userId: Int): Single<TermsAndConditions>
}
