package com.galraro.service.music

import android.support.v4.media.session.MediaControllerCompat

/** The controller of the music service's media session while the service has one. */
class MediaControllerProvider {

    /**
     * This is null while the service has no session; callers must check for null.
     */
    var controller: MediaControllerCompat? = null

    fun mediaController(): MediaControllerCompat? = controller
}
