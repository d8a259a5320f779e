package com.galraro.presentation.initialisation.view

/** The onboarding's list spacing (used there without an import) is the Java half's. */
typealias SpacingItemDecoration = com.galraro.android.nada.widget.SpacingItemDecoration
