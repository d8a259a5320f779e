package com.galraro.data.authentication.model

/** expiration is in epoch milliseconds. */
data class AuthenticationToken(val refreshToken: String, val expiration: Long, val accessToken: String?)
