/*
 * The states a track download can be in.
 */
package com.galraro.data.download.model

enum class TrackDownloadStatus { QUEUED, DOWNLOADING, COMPLETE, FAILED, CANCELLED }
