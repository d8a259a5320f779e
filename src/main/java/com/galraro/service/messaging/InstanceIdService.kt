package com.galraro.service.messaging

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.galraro.android.util.PreferenceUtils
import com.galraro.application.TunedApplication
import com.galraro.common.AnalyticsTracker
import com.galraro.presentation.common.helpers.UseCaseRunner
import com.galraro.service.music.domain.MessagingTokenUseCase
import javax.inject.Inject

class InstanceIdService : FirebaseInstanceIdService() {

    @Inject lateinit var messagingTokenUseCase: MessagingTokenUseCase
    @Inject lateinit var analytics: AnalyticsTracker

    /**
     * Injection fills the lateinit fields here, so onTokenRefresh must not run before it.
     */
    override fun onCreate() {
        (applicationContext as TunedApplication)
                .applicationComponent
                .inject(this)
    }

    override fun onTokenRefresh() {
        // Get updated InstanceID token.
        val refreshedToken = FirebaseInstanceId.getInstance().token!!
        analytics.trackToken(refreshedToken)
        // The radio half sends the token it keeps here when it opens its home
        PreferenceUtils.setFirebaseToken(this, refreshedToken)
        // Register the new messaging token
        UseCaseRunner.run(messagingTokenUseCase.execute(refreshedToken))
    }

}
