/*
 * Wraps a process-unique download id string that only new() can build.
 */
package io.github.telsaza.yukitoki.manager

import java.util.concurrent.atomic.AtomicLong

import kotlin.time.Clock

@JvmInline
public value class DownloadId private constructor(
    public val value: String,
) {
    public companion object {
        private val sequence = AtomicLong(0L)

        public fun new(): DownloadId {
            val now = Clock.System.now().toEpochMilliseconds()
            // Milliseconds alone can repeat, so the shared counter starting at 0 keeps ids
            // distinct, for example "dl-<millis>-1" and then "dl-<millis>-2".
            val value = "dl-" + now + "-" + sequence.incrementAndGet()
            return DownloadId(value)
        }
    }
}
