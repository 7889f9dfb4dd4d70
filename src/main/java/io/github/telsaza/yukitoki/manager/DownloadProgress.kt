/*
 * Reports how far a download has got; total, speed and ETA are null when unknown.
 */
package io.github.telsaza.yukitoki.manager

import kotlin.time.Duration

data class DownloadProgress(
    val bytesDownloaded: Long,
    val totalBytes: Long?,
    val speedBytesPerSecond: Long?,
    val eta: Duration?,
) {
    /**
     * Null when the total is unknown or zero; for example, 512 of 2048 bytes gives 0.25.
     */
    val fraction: Double?
        get() = totalBytes?.takeIf { it > 0L }?.let { bytesDownloaded.toDouble() / it }
}
