/*
 * Picks the profile source from the intent in this order: a parcelled profile, the id extra, the
 * username extra, or else the error. A parcelled profile is shown at once and again when its fetch
 * returns. Once a profile loads, the follow control follows or unfollows by that profile's id.
 * With the follow extra set, it follows first and then shows the control as followed. Otherwise it
 * asks whether the user is already followed.
 */
package com.galraro.presentation.profile.view

import com.galraro.android.nada.R
import com.galraro.data.profile.model.Profile
import com.galraro.presentation.common.DetailActivity

/**
 * A user's profile (extra profile_key, profile_id_key or profile_username_key): name, username
 * and follow; profile_follow_key follows the user on opening.
 */
class ProfileActivity : DetailActivity() {

    override fun load() {
        val given = intent.getParcelableExtra<Profile>("profile_key")
        val username = intent.getStringExtra("profile_username_key")
        val profile = when {
            given != null -> profiles.getProfileById(given.id)
            // hasExtra is checked first so that a missing id is not fetched as the default 0.
            intent.hasExtra("profile_id_key") -> profiles.getProfileById(intent.getIntExtra("profile_id_key", 0))
            username != null -> profiles.getProfileByUsername(username)
            else -> return showError(R.string.loading_profile_error)
        }
        given?.let { show(it.name, it.username, it.image) }
        profile.onMain({ user ->
            show(user.name, user.username, user.image)
            val change = { follow: Boolean -> if (follow) profiles.followProfile(user.id) else profiles.unfollowProfile(user.id) }
            if (intent.getBooleanExtra("profile_follow_key", false)) {
                change(true).onMain({ showFollow(true, change) }, { showError(R.string.generic_error_message) })
            } else {
                // If the following check fails, the follow control is not shown.
                profiles.isFollowing(user.id).onMain({ showFollow(it, change) }, {})
            }
        }, { showError(R.string.loading_profile_error) })
    }
}
