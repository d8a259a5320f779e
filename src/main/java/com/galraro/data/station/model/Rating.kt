/*
 * The two ratings: liked or disliked.
 */
package com.galraro.data.station.model

enum class Rating { LIKED, DISLIKED }
