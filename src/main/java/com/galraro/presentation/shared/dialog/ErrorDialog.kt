package com.galraro.presentation.shared.dialog

import android.content.Context
import com.galraro.android.nada.R

/** The dialog the player shows while an ad station has nothing to play. */
class ErrorDialog(context: Context) : PlayerSheet(context, R.string.player_ad_error)
