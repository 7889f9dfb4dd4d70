/*
 * Checks that request, config, retry, checksum, granularity and segmentation values throw
 * IllegalArgumentException when built out of bounds, and accept their boundary values. It also
 * checks that ProgressReporter drops samples until both the byte and time thresholds pass, while
 * still computing speed, ETA and fraction.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.http.headersOf
import okio.Path.Companion.toPath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/** Values that validate on construction, and progress thinning. */
class ValidationTest {
    /**
     * Each builder must throw IllegalArgumentException during construction itself.
     */
    private fun rejects(vararg builds: () -> Any) = builds.forEach { assertThrows<IllegalArgumentException> { it() } }

    @Test
    fun `requests refuse bad urls, names, sizes and a Range header`() {
        val dir = "/tmp".toPath()
        rejects(
            { DownloadRequest(" ") },
            { DownloadRequest("example.test/file") },
            { DownloadRequest("ftp://example.test/file") },
            { DownloadRequest("https://h/f", expectedBytes = -1) },
            { DownloadRequest("https://h/f", headers = headersOf("Range", "bytes=0-")) },
            { DownloadRequest("https://h/f", DownloadDestination.Directory(dir, "a/b")) },
            { DownloadRequest("https://h/f", DownloadDestination.Directory(dir, " .. ")) },
            { DownloadRequest("https://h/f", DownloadDestination.Directory(dir, "a\tb")) },
            { DownloadRequest("https://h/f", DownloadDestination.Directory(dir, "a?b")) },
        )
        // Spaces inside a file name are accepted and kept unchanged.
        assertEquals("a b.txt", DownloadRequest("https://h/f", DownloadDestination.Directory(dir, "a b.txt")).let { (it.destination as DownloadDestination.Directory).fileName })
    }

    @Test
    fun `configs, policies, checksums, granularity and segment counts keep their bounds`() {
        rejects(
            { DownloadManagerConfig(maxConcurrentDownloads = 0) },
            { DownloadManagerConfig(bufferSizeBytes = 4095) },
            { DownloadManagerConfig(idleTimeout = (-1).seconds) },
            { DownloadManagerConfig(maxRetainedFinished = -1) },
            { RetryPolicy.Default.copy(maxAttempts = 0) },
            { RetryPolicy.Default.copy(initialDelay = (-1).milliseconds) },
            { RetryPolicy.Default.copy(maxDelay = 1.milliseconds) },
            { RetryPolicy.Default.copy(multiplier = 0.5) },
            { RetryPolicy.Default.copy(jitterRatio = 1.5) },
            { ChecksumSpec(ChecksumAlgorithm.MD5, "0".repeat(64)) },
            { ChecksumSpec(ChecksumAlgorithm.SHA_256, "g".repeat(64)) },
            { ProgressGranularity(minBytesDelta = -1) },
            { ProgressGranularity(minInterval = (-1).milliseconds) },
            { DownloadSegmentation.MaxSegments(0) },
        )
        // 32 uppercase hex characters are accepted for MD5, so case does not matter.
        ChecksumSpec(ChecksumAlgorithm.MD5, "ABCDEF0123456789".repeat(2))
        // Zero is allowed for both idle timeout and retained count, so their lower bounds are
        // inclusive.
        DownloadManagerConfig(idleTimeout = 0.seconds, maxRetainedFinished = 0)
    }

    @Test
    fun `progress is thinned by bytes and time and carries speed and ETA`() {
        var now = 1_000L
        // The clock lambda reads now, letting the test move time by hand, and 10,000 is the total
        // size.
        val reporter = ProgressReporter(ProgressGranularity(minBytesDelta = 100, minInterval = 50.milliseconds), 10_000) { now }
        // The first sample is always reported, with no speed or ETA since there is no earlier
        // sample to compare.
        val first = reporter.sample(100)!!
        assertNull(first.speedBytesPerSecond)
        assertNull(first.eta)
        now += 10
        // Only 10 ms after the last report, under the 50 ms minimum, so it is dropped despite
        // 4,900 new bytes.
        assertNull(reporter.sample(5_000), "too soon")
        now += 490
        // 150 is only 50 bytes past the last reported 100, under the 100-byte minimum. The
        // rejected 5,000 did not move that baseline.
        assertNull(reporter.sample(150), "too few bytes")
        val later = reporter.sample(1_100)!!
        // 1,000 bytes over 500 ms gives 2,000 B/s. The remaining 8,900 bytes at that speed take
        // 4.45 s, and 1,100 / 10,000 = 0.11.
        assertEquals(2_000L, later.speedBytesPerSecond)
        assertEquals(4_450.milliseconds, later.eta)
        assertEquals(0.11, later.fraction)
        now += 1
        // Just 1 ms after the last report, yet reaching the total still produces a sample.
        assertEquals(10_000L, reporter.sample(10_000)!!.bytesDownloaded, "completion always reports")
    }
}
