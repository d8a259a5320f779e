package com.galraro.presentation.ui.dialog

import com.galraro.presentation.widget.progress.ProgressLoader

/** The feed view's name for the loading dialog. */
typealias AnalyticsTracker = ProgressLoader
