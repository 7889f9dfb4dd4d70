/*
 * Decides whether a URL can be downloaded as parallel byte-range segments and, if so, learns its
 * total size and validators. `fetchSegmentedMetadata` sends a one-byte range request and reads the
 * status and headers. Where that answer is unusable, it falls back to `fetchRangeProbeMetadata`,
 * which sends a two-byte range request and demands a 206. Both probes reject the response when
 * `prefersSingleStream` says so, and both report the eTag and Last-Modified through
 * `publishSegmentedMetadata` before returning them. A null result means segmentation is not
 * possible; under `MaxSegments` some failures throw instead.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpProtocolVersion
import io.ktor.http.HttpStatusCode
import java.io.File
import java.util.PriorityQueue
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore

/**
 * Default download manager backed by a single shared Ktor [HttpClient].
 *
 * - Single stream => up to [maxConcurrentDownloads] simultaneous downloads.
 * - Single segmented download => up to [maxConcurrentSegmentedChunks] parallel range requests.
 */
class DefaultDownloadManager(
    private val managerDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val downloadDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val maxConcurrentDownloads: Int = 5,
    private val queueConfig: QueueConfig = QueueConfig(),
    private val defaultSegmentation: DownloadSegmentation = DownloadSegmentation.Auto,
    private val segmentationPolicy: SegmentationPolicy = SegmentationPolicy(),
    private val maxConcurrentSegmentedChunks: Int = 3,
    private val concurrentDownloadMapOverride: MutableMap<String, DownloadSession>? = null,
    private val taskQueueOverride: PriorityQueue<DownloadRequest>? = null,
    private val limiterOverride: Semaphore? = null,
    private val redirectManagerOverride: RedirectManager? = null,
    private val segmentPlannerOverride: SegmentPlanner? = null,
    private val diskSpaceGuardOverride: DiskSpaceGuard? = null,
    private val credentialScrubberOverride: CredentialScrubber? = null,
    private val bodyLogByteLimitOverride: Long? = null,
) : DownloadManager {

    /**
     * Read once at construction; it also roots the default `DiskSpaceGuard` below.
     */
    private val cacheDir: File = DownloadConfig.getCacheDir()
    private val redirectManager = redirectManagerOverride ?: RedirectManager()
    private val segmentPlanner = segmentPlannerOverride ?: SegmentPlanner()
    private val diskSpaceGuard = diskSpaceGuardOverride ?: DiskSpaceGuard(cacheDir)
    private val credentialScrubber = credentialScrubberOverride ?: CredentialScrubber()
    /**
     * The override wins even when it is zero or negative; only null falls back to the configured
     * limit.
     */
    private val bodyLogByteLimit = bodyLogByteLimitOverride ?: DownloadConfig.getBodyLogByteLimit()

    /**
     * Bundles the URL with a builder callback so each probe can add its own Range header on top of
     * the request options.
     */
    private class DownloadStatement(
        val url: String,
        val configure: (HttpRequestBuilder) -> Unit,
    )

    /**
     * `totalBytes` is always positive when built by either probe.
     */
    private class SegmentedMetadata(
        val totalBytes: Long,
        val eTag: String?,
        val lastModified: String?,
    )

    // --- Metadata probing (needs the private DownloadStatement/SegmentedMetadata) ---

    /**
     * Probe a URL for segmentation support.
     * Accepts a 2xx response that advertises byte ranges and a positive Content-Length;
     * otherwise falls back to a range probe.
     */
    private suspend fun fetchSegmentedMetadata(
        id: String,
        request: DownloadRequest,
        responseTimeout: Duration,
    ): SegmentedMetadata? {
        val options = request.options
        // `applyOptions` runs before the Range header is added, so this probe's range is always
        // attached to the request.
        val statement = DownloadStatement(request.url) {
            applyOptions(it, options)
            it.header(HttpHeaders.Range, "bytes=0-0")
        }

        try {
            return executeWithResponseTimeout(statement, responseTimeout) { response ->
                if (prefersSingleStream(response, request)) {
                    return@executeWithResponseTimeout null
                }
                // 404 and 410 are not retried with a range probe; they end the probe at once.
                if (response.status == HttpStatusCode.NotFound ||
                    response.status == HttpStatusCode.Gone
                ) {
                    // An explicit `MaxSegments` request turns a missing resource into an HTTP
                    // error, while `Auto` quietly falls back to a single stream.
                    if (request.segmentation is DownloadSegmentation.MaxSegments) {
                        throw DownloadHttpException(
                            response.status.value,
                            response.headers.retryAfter(),
                            response.status.description,
                        )
                    }
                    return@executeWithResponseTimeout null
                }
                if (response.status == HttpStatusCode.MethodNotAllowed ||
                    response.status == HttpStatusCode.NotImplemented
                ) {
                    // 405 and 501 return whatever the range probe yields, even null, without
                    // throwing.
                    return@executeWithResponseTimeout fetchRangeProbeMetadata(id, request, responseTimeout)
                }
                if (response.status.value !in 200..299) {
                    val rangeProbe = fetchRangeProbeMetadata(id, request, responseTimeout)
                    // Under `MaxSegments` this throws `DownloadHttpException`, which the outer
                    // catch receives. That catch runs the range probe a second time and then
                    // rethrows.
                    if (rangeProbe == null && request.segmentation is DownloadSegmentation.MaxSegments) {
                        throw DownloadHttpException(
                            response.status.value,
                            response.headers.retryAfter(),
                            response.status.description,
                        )
                    }
                    return@executeWithResponseTimeout rangeProbe
                }

                // Accepts a comma-separated list in any case, so "none, Bytes" counts as range
                // support; a missing header counts as none.
                val acceptRanges = response.headers[HttpHeaders.AcceptRanges]
                    ?.split(',')
                    ?.any { it.trim().equals("bytes", ignoreCase = true) }
                    ?: false
                if (!acceptRanges) {
                    return@executeWithResponseTimeout fetchRangeProbeMetadata(id, request, responseTimeout)
                }

                // A missing, non-numeric or zero length (for example "0") hands over to the range
                // probe rather than failing.
                val totalBytes = response.headers[HttpHeaders.ContentLength]
                    ?.toLongOrNull()
                    ?.takeIf { it > 0L }
                    ?: return@executeWithResponseTimeout fetchRangeProbeMetadata(id, request, responseTimeout)

                val eTag = response.headers[HttpHeaders.ETag]?.trim()
                val lastModified = response.headers[HttpHeaders.LastModified]?.trim()
                // Validators are published before the metadata is returned, so they are recorded
                // even if the caller later drops the result.
                publishSegmentedMetadata(
                    id,
                    eTag = eTag,
                    lastModified = lastModified,
                )
                SegmentedMetadata(
                    totalBytes = totalBytes,
                    eTag = eTag,
                    lastModified = lastModified,
                )
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown before the generic catch so it is never turned into a
            // fallback probe.
            throw ce
        } catch (t: Throwable) {
            // Any other failure, network errors included, gets one range-probe retry; a non-null
            // result there wins over the original error.
            val rangeProbe = fetchRangeProbeMetadata(id, request, responseTimeout)
            if (rangeProbe != null) {
                return rangeProbe
            }
            // Only `MaxSegments` surfaces the original throwable; `Auto` and other modes degrade
            // to null.
            if (request.segmentation is DownloadSegmentation.MaxSegments) {
                throw t
            }
            return null
        }
    }

    /**
     * Probe with a byte range request.
     * Requires: HTTP 206 + a total from Content-Range, or a Content-Length > 1.
     */
    private suspend fun fetchRangeProbeMetadata(
        id: String,
        request: DownloadRequest,
        responseTimeout: Duration,
    ): SegmentedMetadata? {
        val options = request.options
        val statement = DownloadStatement(request.url) {
            applyOptions(it, options)
            // Asks for two bytes, so a real partial response is distinguishable from a server that
            // ignores the range.
            it.header(HttpHeaders.Range, "bytes=0-1")
        }
        return try {
            executeWithResponseTimeout(statement, responseTimeout) { response ->
                if (response.status != HttpStatusCode.PartialContent || prefersSingleStream(response, request)) {
                    // Any non-206 status, or a non-HTTP/1.x connection under `Auto`, means no
                    // segmentation.
                    return@executeWithResponseTimeout null
                }
                // The total comes first from Content-Range. Failing that, a Content-Length above 1
                // is used, so "2" passes and "1" gives null.
                val total = response.headers[HttpHeaders.ContentRange]
                    ?.let(::parseTotalBytesFromContentRange)
                    ?: response.headers[HttpHeaders.ContentLength]
                        ?.toLongOrNull()
                        ?.takeIf { it > 1L }
                    ?: return@executeWithResponseTimeout null
                val eTag = response.headers[HttpHeaders.ETag]?.trim()
                val lastModified = response.headers[HttpHeaders.LastModified]?.trim()
                publishSegmentedMetadata(
                    id,
                    eTag = eTag,
                    lastModified = lastModified,
                )
                SegmentedMetadata(
                    totalBytes = total,
                    eTag = eTag,
                    lastModified = lastModified,
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Throwable) {
            // Every non-cancellation failure of the range probe is swallowed as "not segmentable";
            // only the first probe decides whether to throw.
            null
        }
    }

    private fun prefersSingleStream(
        response: HttpResponse,
        request: DownloadRequest,
    ): Boolean {
        // Only `Auto` lets the protocol version veto segmentation; explicit modes always return
        // false here.
        if (request.segmentation !is DownloadSegmentation.Auto) {
            return false
        }
        // Any version other than HTTP/1.1 or 1.0, such as HTTP/2, makes `Auto` keep a single
        // stream.
        return response.version != HttpProtocolVersion.HTTP_1_1 &&
            response.version != HttpProtocolVersion.HTTP_1_0
    }
}
