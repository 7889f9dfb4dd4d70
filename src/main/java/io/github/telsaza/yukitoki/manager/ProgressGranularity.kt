/*
 * Holds the thresholds that ProgressReporter applies before emitting a snapshot. A sample must
 * pass both thresholds at once.
 */
package io.github.telsaza.yukitoki.manager

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Boundaries for delivering [DownloadProgress] notifications.
 *
 * Every notification is still a complete [DownloadProgress] snapshot. These thresholds only
 * suppress notifications that would arrive too quickly or represent too little forward movement.
 * Final 100% progress is never delayed by these boundaries.
 *
 * @property minBytesDelta Minimum additional bytes required since the last delivered update.
 * Zero disables byte-based suppression. Must not be negative.
 * @property minInterval Minimum time since the last delivered update.
 * [Duration.ZERO] disables time-based suppression. Must not be negative.
 */
data class ProgressGranularity(
    val minBytesDelta: Long = 0L,
    val minInterval: Duration = 150.milliseconds,
) {
    /**
     * Validation runs at construction, so ProgressGranularity(minBytesDelta = -1) throws
     * IllegalArgumentException before any reporter can hold it.
     */
    init {
        require(minBytesDelta >= 0L) { "minBytesDelta must be >= 0" }
        require(!minInterval.isNegative()) { "minInterval must be >= 0" }
    }
}
