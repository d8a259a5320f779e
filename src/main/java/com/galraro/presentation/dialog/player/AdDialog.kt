package com.galraro.presentation.dialog.player

import android.content.Context
import com.galraro.android.nada.R
import com.galraro.presentation.shared.dialog.PlayerSheet

/** The expanded player's ad sheet. */
class AdDialog(context: Context) : PlayerSheet(context, R.string.player_ad_error)
