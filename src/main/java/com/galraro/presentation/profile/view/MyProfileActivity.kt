/*
 * Loads the profile for the username "me" and shows its name, username and image, or shows the
 * profile loading error if that fails.
 */
package com.galraro.presentation.profile.view

import com.galraro.android.nada.R
import com.galraro.presentation.common.DetailActivity

/** The signed-in user's own profile. */
class MyProfileActivity : DetailActivity() {

    override fun load() {
        profiles.getProfileByUsername("me").onMain({ show(it.name, it.username, it.image) },
                { showError(R.string.loading_profile_error) })
    }
}
