/*
 * Declares an empty app-level Glide module, so Glide runs with default options.
 */
package com.galraro.common

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class TunedGlideModule : AppGlideModule()
