package com.galraro.presentation.analytics.tracking

import com.galraro.presentation.widget.progress.ProgressLoader

/** The content view's name for the loading dialog. */
typealias AnalyticsTracker = ProgressLoader
