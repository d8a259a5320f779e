package com.galraro.service.sync.model

/** What a product's sync does when one of its tracks cannot be downloaded. */
enum class ErrorStrategy {
    /** The track is left out; the product is held offline with the others. */
    SKIP_TRACK,
    /** The product's sync ends in an error and the product is not held offline. */
    ABORT_PRODUCT
}
