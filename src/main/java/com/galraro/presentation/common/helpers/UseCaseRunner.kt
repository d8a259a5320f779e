package com.galraro.presentation.common.helpers

import com.galraro.common.AppLogger
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/** Runs a use case in the background for its effect; a failure is logged. */
object UseCaseRunner {
    fun run(useCase: Single<*>) {
        // The subscription is not kept, so nothing can cancel it once started.
        useCase.subscribeOn(Schedulers.io()).subscribe({}, { AppLogger.error(it) })
    }
}
