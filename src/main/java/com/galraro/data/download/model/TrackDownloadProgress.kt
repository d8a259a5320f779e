/*
 * Holds one asset's download snapshot: bytes read, total length and status.
 */
package com.galraro.data.download.model

data class TrackDownloadProgress(val assetId: Int, val bytesRead: Long, val contentLength: Long, val status: TrackDownloadStatus)
