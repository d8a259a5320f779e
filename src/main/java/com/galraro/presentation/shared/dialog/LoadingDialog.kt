package com.galraro.presentation.shared.dialog

import android.content.Context
import com.galraro.android.nada.R

/** The dialog the player shows while a station loads its first track. */
class LoadingDialog(context: Context) : PlayerSheet(context, R.string.player_loading)
