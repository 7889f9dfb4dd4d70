/*
 * Holds the request, body-reading and verification helpers of a download manager built on Ktor and
 * Okio. Each request borrows a client generation from `clients`, runs under an optional response
 * timeout, and on a header timeout or stall swaps that generation out before rethrowing. A
 * generation is always released after use. Bodies are read in buffer-sized chunks with an idle
 * timeout. Byte ranges split a known total size, ranged responses are checked against
 * Content-Range, and finished files are hashed and compared with the expected digest.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.availableForRead
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.readFully
import kotlin.io.use
import kotlin.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okio.FileSystem
import okio.HashingSource
import okio.Path
import okio.buffer

internal class DefaultDownloadManager(
    private val sanitizeTimeoutMillis: Long = DefaultSanitizeTimeoutMillis,
) : DownloadManager {
    internal val fileSystem: FileSystem
    private val clients: ReplaceableHttpClient

    // Groups the URL and request builder so they can be passed around as a single parameter.
    private class DownloadStatement(
        val url: String,
        val configure: HttpRequestBuilder.() -> Unit,
    )

    private suspend fun <T> DownloadStatement.executeWithResponseTimeout(
        timeout: Duration,
        block: suspend (HttpResponse) -> T,
    ): T {
        /**
         * One generation is acquired per call and is released in the outer finally, whether
         * `block` returns or throws.
         */
        val generation = clients.acquire()
        try {
            try {
                val requestBuilder = HttpRequestBuilder()
                requestBuilder.url(url)
                requestBuilder.configure()
                val statement = generation.client.prepareRequest(requestBuilder)
                // A zero or negative timeout disables the timer and lets the statement scope the
                // response around `block`.
                return if (timeout <= Duration.ZERO) {
                    statement.execute { response -> block(response) }
                } else {
                    coroutineScope {
                        // The timer runs alongside `execute`. It is cancelled both after headers
                        // arrive and in `finally`, so it never outlives this scope.
                        val responseTimer =
                            launch {
                                delay(timeout)
                                cancel("Timed out waiting for download response headers.")
                            }
                        try {
                            val response = statement.execute()
                            // Cancelling here, before `block`, keeps the header timer from cutting
                            // into the body read that `block` performs.
                            responseTimer.cancel()
                            block(response)
                        } finally {
                            responseTimer.cancel()
                        }
                    }
                }
            } catch (cause: ResponseHeadTimeoutException) {
                // Only these two failures retire the generation, so later calls acquire a fresh
                // client while other errors leave it in service.
                clients.replace(generation)
                throw cause
            } catch (cause: DownloadStallException) {
                clients.replace(generation)
                throw cause
            }
        } finally {
            generation.release()
        }
    }

    /**
     * Returns the byte count placed at the start of `buffer`, or a non-positive value from the
     * first read, which the caller treats as end of stream.
     */
    private suspend fun readWithIdleTimeout(
        channel: ByteReadChannel,
        buffer: ByteArray,
        idleTimeout: Duration,
    ): Int {
        // If no byte arrives within `idleTimeout`, the null result becomes a
        // DownloadStallException.
        val readCount =
            if (idleTimeout > Duration.ZERO) {
                // Apply the idle timeout only to the first read of this buffer; later reads
                // only take bytes that are already available.
                withTimeoutOrNull(idleTimeout) {
                    val available = channel.readAvailable(buffer, 0, buffer.size)
                    if (available > 0 || channel.isClosedForRead) {
                        available
                    } else {
                        // Nothing was ready and the channel is still open, so this suspends until
                        // one byte arrives, keeping the wait under the timeout.
                        channel.readFully(buffer, 0, 1)
                        1
                    }
                } ?: throw DownloadStallException()
            } else {
                channel.readAvailable(buffer, 0, buffer.size)
            }

        if (readCount <= 0) {
            return readCount
        }

        var totalRead = readCount
        // The buffer is topped up without waiting further. For example, with an 8192-byte buffer,
        // a first read of 1 byte and 5000 more bytes ready, the result is 5001.
        while (totalRead < buffer.size && channel.availableForRead > 0) {
            val nextRead = channel.readAvailable(buffer, totalRead, buffer.size - totalRead)
            if (nextRead <= 0) {
                break
            }
            totalRead += nextRead
        }
        return totalRead
    }

    private fun buildSegmentRanges(
        totalBytes: Long,
        segmentCount: Int,
    ): List<SegmentRange> {
        // The first `remainder` segments get one extra byte. For totalBytes 10 and segmentCount 3
        // this gives 0-3, 4-6 and 7-9. A segmentCount of zero throws on division. When totalBytes
        // is below segmentCount, trailing ranges are empty, e.g. start 2, end 1.
        val baseSize = totalBytes / segmentCount
        val remainder = totalBytes % segmentCount
        var cursor = 0L
        return (0 until segmentCount).map { index ->
            val size = baseSize + if (index.toLong() < remainder) 1L else 0L
            val start = cursor
            cursor += size
            SegmentRange(start = start, endInclusive = cursor - 1L)
        }
    }

    private fun HeadersBuilder.appendCallerHeaders(request: DownloadRequest) {
        // Every value of a repeated header is appended separately, so multi-valued headers keep
        // all entries.
        request.headers.entries().forEach { (name, values) ->
            values.forEach { value -> append(name, value) }
        }
    }

    private fun HeadersBuilder.appendIdentityEncodingIfAbsent(request: DownloadRequest) {
        // Identity encoding keeps the received byte counts equal to the stored bytes unless the
        // caller chose an encoding.
        if (request.headers[HttpHeaders.AcceptEncoding] == null) {
            append(HttpHeaders.AcceptEncoding, "identity")
        }
    }

    private fun validateContentRange(
        contentRange: String,
        range: SegmentRange,
        totalBytes: Long,
    ) {
        // Expects a value like "bytes 100-199/1000". For range 100..199 with totalBytes 1000, this
        // passes. Any malformed shape reports zero actual bytes.
        val value = contentRange.trim()
        if (!value.startsWith("bytes ", ignoreCase = true)) {
            throw SizeMismatchException(range.length, 0)
        }

        val byteSpecification = value.substringAfter(' ')
        val byteRangeAndTotal = byteSpecification.split('/')
        if (byteRangeAndTotal.size != 2) {
            throw SizeMismatchException(range.length, 0)
        }

        val startAndEnd = byteRangeAndTotal[0].split('-')
        if (startAndEnd.size != 2) {
            throw SizeMismatchException(range.length, 0)
        }

        val actualStart = startAndEnd[0].toLongOrNull()
        val actualEndInclusive = startAndEnd[1].toLongOrNull()
        // A non-numeric total such as "*" parses to null and so never equals `totalBytes`.
        val actualTotal = byteRangeAndTotal[1].toLongOrNull()

        if (actualStart != range.start ||
            actualEndInclusive != range.endInclusive ||
            actualTotal != totalBytes
        ) {
            throw SizeMismatchException(
                expectedBytes = range.length,
                actualBytes = (actualEndInclusive ?: -1L) - (actualStart ?: 0L) + 1L,
            )
        }
    }

    private fun validateChecksum(
        path: Path,
        checksum: ChecksumSpec,
    ) {
        val actualHex =
            fileSystem.source(path).use { rawSource ->
                val hashingSource =
                    when (checksum.algorithm) {
                        ChecksumAlgorithm.MD5 -> HashingSource.md5(rawSource)
                        ChecksumAlgorithm.SHA_256 -> HashingSource.sha256(rawSource)
                    }
                hashingSource.buffer().use { source ->
                    val buffer = ByteArray(8 * 1024)
                    while (source.read(buffer) >= 0) {
                        // Drain the stream so the hashing source observes every byte.
                    }
                }
                hashingSource.hash.hex()
            }

        // Hex digits are compared case-insensitively, so uppercase expected digests match.
        if (!actualHex.equals(checksum.expectedHex, ignoreCase = true)) {
            throw ChecksumMismatchException(
                expectedHex = checksum.expectedHex,
                actualHex = actualHex,
            )
        }
    }
}
