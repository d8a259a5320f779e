package com.galraro.data.album.model

/** An album as the user's collection lists it: the same JSON as an Album. */
typealias Release = Album
