package com.galraro.data.user.model

/** The account types the Java half names; one enum serves both halves. */
typealias UserAccountType = com.galraro.android.data.UserAccountType
