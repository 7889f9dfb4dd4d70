/*
 * Holds the download manager's tunable limits as an immutable value and rejects out-of-range
 * settings at construction, so later code can rely on them.
 */
package io.github.telsaza.yukitoki.manager

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

data class DownloadManagerConfig(
    val maxConcurrentDownloads: Int = 3,
    val bufferSizeBytes: Int = 64 * 1024,
    val deletePartialOnFailure: Boolean = true,
    val deletePartialOnCancel: Boolean = true,
    val idleTimeout: Duration = 30.seconds,
    val maxRetainedFinished: Int = 100,
) {
    init {
        require(maxConcurrentDownloads >= 1) { "maxConcurrentDownloads must be >= 1" }
        // The floor is 4 * 1024 = 4096 bytes, and the default of 64 * 1024 = 65536 bytes passes
        // it.
        require(bufferSizeBytes >= 4 * 1024) { "bufferSizeBytes must be >= 4KB" }
        // Zero is accepted; only negative durations fail.
        require(!idleTimeout.isNegative()) { "idleTimeout must be >= 0 (zero disables)" }
        require(maxRetainedFinished >= 0) { "maxRetainedFinished must be >= 0" }
    }
}
