package com.galraro.service.music.domain

import com.galraro.common.Optional
import com.galraro.data.device.DeviceProvider
import com.galraro.domain.repository.MessagingTokenRepository
import com.galraro.domain.repository.UserRepository
import io.reactivex.Single
import javax.inject.Inject

/** Registers a messaging token for this device at the server (the device as the user's profile lists it). */
class MessagingTokenUseCase @Inject constructor(
        private val userRepository: UserRepository,
        private val deviceProvider: DeviceProvider,
        private val tokenRepository: MessagingTokenRepository) {

    /**
     * Deferred so the user is read at subscription; a failed user read falls back to no device, so
     * the token is still saved.
     */
    fun execute(token: String): Single<String> = Single.defer { userRepository.get() }
            .map { user -> Optional.of(user.devices?.firstOrNull { it.uniqueId == deviceProvider.device().id }?.id) }
            .onErrorReturnItem(Optional.empty())
            .flatMap { tokenRepository.saveToken(it.orNull(), token) }
}
