/*
 * Turns a series of downloaded-byte counts into throttled DownloadProgress snapshots carrying
 * speed and ETA. Each sample call reads the clock once and decides whether to emit. Only an
 * emission updates the last-emit marks and the speed window, so suppressed samples leave every
 * field unchanged.
 */
package io.github.telsaza.yukitoki.manager

import kotlin.math.max
import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds

private const val SPEED_WINDOW_MILLIS = 500L

internal class ProgressReporter(
    private val granularity: ProgressGranularity,
    private val totalBytes: Long?,
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    private var lastEmitTime = 0L
    private var lastEmitBytes = 0L
    private var windowStartTime = 0L
    private var windowStartBytes = 0L

    fun sample(downloaded: Long): DownloadProgress? {
        val now = nowMillis()
        val complete = totalBytes != null && downloaded == totalBytes
        // The first call always emits because lastEmitTime starts at zero, and a count equal to
        // totalBytes emits regardless of thresholds.
        val shouldEmit = lastEmitTime == 0L || complete ||
            (
                downloaded - lastEmitBytes >= granularity.minBytesDelta &&
                    now - lastEmitTime >= granularity.minInterval.inWholeMilliseconds
                )
        if (!shouldEmit) return null

        val speed = when {
            windowStartTime == 0L -> null
            else -> ((downloaded - windowStartBytes) * 1000L / max(1L, now - windowStartTime))
                .coerceAtLeast(0L)
        }
        val eta = if (speed != null && speed > 0L && totalBytes != null) {
            ((totalBytes - downloaded).coerceAtLeast(0L) * 1000L / speed).milliseconds
        } else {
            null
        }

        lastEmitTime = now
        lastEmitBytes = downloaded
        // The window moves only once it is 500 ms old, so later speeds average over that span
        // instead of the last gap.
        if (windowStartTime == 0L || now - windowStartTime >= SPEED_WINDOW_MILLIS) {
            windowStartTime = now
            windowStartBytes = downloaded
        }
        return DownloadProgress(downloaded, totalBytes, speed, eta)
    }
}
