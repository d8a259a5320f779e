package com.galraro.presentation.common

/** The gap between list items; the radio app's decoration serves both halves. */
typealias SpacingItemDecoration = com.galraro.android.nada.widget.SpacingItemDecoration
