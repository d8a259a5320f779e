package com.galraro.presentation.common

/** The Kotlin screens' list spacing is the Java half's. */
typealias SpacingItemDecoration = com.galraro.android.nada.widget.SpacingItemDecoration
