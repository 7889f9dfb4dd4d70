/*
 * Downloads one byte range of a remote file into a shared file handle while holding a per-origin
 * permit. downloadSegment builds a ranged GET with conditional headers, checks that the 206
 * response still matches the known validators, length and range, then streams the body to the file
 * at the segment's offset, reporting cumulative progress. The permit from acquireOriginPermit is
 * handed back through OriginPermit.release in a finally block. Small helpers publish learned
 * validators and read the total size out of a Content-Range header.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeoutCapability
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.io.IOException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okio.FileHandle

internal class DefaultDownloadManager(
    private val httpClient: HttpClient,
    internal val config: DownloadManagerConfig
) : DownloadManager {
    /**
     * Ties a permit to the origin it was taken for, so that releasePermit gets back the same
     * object.
     */
    private inner class OriginPermit(val origin: String) {
        suspend fun release() {
            // Runs even when the caller is cancelled so the permit is always handed back.
            withContext(NonCancellable) {
                releasePermit(this@OriginPermit)
            }
        }
    }

    private class DownloadStatement(
        val url: String,
        val configure: HttpRequestBuilder.() -> Unit
    )

    /**
     * Sends MetadataLearned only when at least one validator is known, so nothing is sent when
     * both are null.
     */
    private fun publishSegmentedMetadata(id: DownloadId, eTag: String?, lastModified: String?) {
        if (eTag != null || lastModified != null) {
            sendEvent(InternalEvent.MetadataLearned(id, ServerMetadata(eTag = eTag, lastModified = lastModified)))
        }
    }

    /**
     * For "bytes 0-99/1000" the text after the slash is "1000", giving 1000. An unknown total "*",
     * a blank tail or a missing slash (which yields "") all give null.
     */
    private fun parseTotalBytesFromContentRange(contentRange: String): Long? {
        val totalPart = contentRange.substringAfter('/', missingDelimiterValue = "")
        return totalPart.takeIf { it.isNotBlank() && it != "*" }?.toLongOrNull()
    }

    suspend fun downloadSegment(
        request: DownloadRequest,
        metadata: SegmentedMetadata,
        range: SegmentRange,
        fileHandle: FileHandle,
        onSegmentProgress: suspend (Long) -> Unit
    ) {
        val statement = DownloadStatement(request.url) {
            method = HttpMethod.Get
            // The end of the range is inclusive, so start 100 with length 50 becomes
            // bytes=100-149.
            header(HttpHeaders.Range, "bytes=${range.start}-${range.start + range.length - 1}")
            // Asks for an uncompressed body so that Content-Length and the bytes read can be
            // compared with range.length.
            header(HttpHeaders.AcceptEncoding, "identity")
            // If-Match and If-Unmodified-Since let the server refuse the range if the file changed
            // since the metadata was learned.
            metadata.eTag?.let { header(HttpHeaders.IfMatch, it) }
            metadata.lastModified?.let { header(HttpHeaders.IfUnmodifiedSince, it) }
            request.headers.forEach { (key, value) ->
                header(key, value)
            }
            // Segments can take longer than any total request timeout, so only config.idleTimeout
            // limits stalls.
            disableTotalRequestTimeout()
        }
        val origin = originKey(request.url)
        val permit = acquireOriginPermit(origin)
        // The finally block returns the permit on success, failure or cancellation.
        try {
            executeWithResponseTimeout(statement, config.idleTimeout) { response ->
                if (response.status == HttpStatusCode.OK) {
                    // A 200 means the server ignored Range and is sending the whole file, which
                    // must not be written at this segment's offset.
                    throw RangesRefusedException()
                }
                if (response.status != HttpStatusCode.PartialContent) {
                    throw DownloadHttpException(
                        statusCode = response.status.value,
                        description = response.status.description,
                        retryAfter = retryAfter(response.headers)
                    )
                }
                val responseETag = response.headers[HttpHeaders.ETag]?.trim()
                // Validators are compared only when both the known value and the response value
                // are present.
                if (metadata.eTag != null && responseETag != null && metadata.eTag != responseETag) {
                    throw ServerFileChangedException("Remote file ETag changed mid-download")
                }
                val responseLastModified = response.headers[HttpHeaders.LastModified]?.trim()
                if (metadata.lastModified != null && responseLastModified != null &&
                    metadata.lastModified != responseLastModified
                ) {
                    throw ServerFileChangedException("Remote file Last-Modified changed mid-download")
                }
                // A missing or unparsable Content-Length is skipped, and a wrong one fails before
                // any body byte is written.
                response.headers[HttpHeaders.ContentLength]?.toLongOrNull()?.let { contentLength ->
                    if (contentLength != range.length) {
                        throw SizeMismatchException(range.length, contentLength)
                    }
                }
                response.headers[HttpHeaders.ContentRange]?.let { contentRange ->
                    validateContentRange(
                        contentRange = contentRange,
                        range = range,
                        totalBytes = metadata.totalBytes
                    )
                }

                val channel = response.bodyAsChannel()
                val buffer = ByteArray(config.bufferSizeBytes)
                var segmentDownloaded = 0L
                while (!channel.isClosedForRead) {
                    val bytesRead = readWithIdleTimeout(channel, buffer, config.idleTimeout)
                    when {
                        // A negative count ends the stream, and zero just reads again.
                        bytesRead < 0 -> break
                        bytesRead == 0 -> continue
                        else -> {
                            // Checked before writing, so bytes past the segment never overwrite
                            // the neighbouring segment in the shared file.
                            if (segmentDownloaded + bytesRead > range.length) {
                                throw SizeMismatchException(range.length, segmentDownloaded + bytesRead)
                            }
                            try {
                                // Writes at an absolute position: with start 100 and 30 bytes
                                // already written, the next chunk lands at 130.
                                fileHandle.write(range.start + segmentDownloaded, buffer, 0, bytesRead)
                            } catch (e: IOException) {
                                throw LocalFileException(e)
                            }
                            segmentDownloaded += bytesRead
                            // The callback receives the running total for this segment, not the
                            // size of the last chunk.
                            onSegmentProgress(segmentDownloaded)
                        }
                    }
                }
                // An early end of stream leaves fewer bytes than requested and is reported as
                // truncation.
                if (segmentDownloaded != range.length) {
                    throw TruncatedBodyException(range.length, segmentDownloaded)
                }
            }
        } finally {
            permit.release()
        }
    }

    private fun HttpRequestBuilder.disableTotalRequestTimeout() {
        // Engines that lack timeout support are left unchanged.
        if (HttpTimeoutCapability !in httpClient.engine.supportedCapabilities) return
        timeout {
            requestTimeoutMillis = HttpTimeoutConfig.INFINITE_TIMEOUT_MS
        }
    }

}
