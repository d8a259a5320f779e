package com.galraro.presentation.shared.dialog

import android.content.Context
import com.galraro.android.nada.R

/** The sheet the player shows when an ad could not be played. */
class AdDialog(context: Context) : PlayerSheet(context, R.string.player_ad_error)
