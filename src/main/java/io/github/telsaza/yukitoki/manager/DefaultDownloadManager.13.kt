/*
 * Tracks downloads under a concurrency cap and builds the Ktor requests their transfers send.
 * Snapshots, active jobs and waiters for a terminal result live in mutable maps, and publishState
 * folds them into one state value after rewriting each snapshot's queue position from the pending
 * list. The request helpers pair an HTTP method with headers: a HEAD or a one-byte ranged GET for
 * metadata, a ranged GET per segment, and a GET that resumes after bytes already written. Every
 * header set starts with appendCallerHeaders and appendIdentityEncodingIfAbsent, and the two
 * transfer requests also lift the total request timeout.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.http.Headers
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Default engine implementation of [DownloadManager].
 */
internal class DefaultDownloadManager(
    private var maxConcurrentDownloads: Int,
) : DownloadManager {
    // Republished by publishState whenever the tracked downloads change.
    private val _state =
        MutableStateFlow(DownloadManagerState(maxConcurrentDownloads = maxConcurrentDownloads))

    /**
     * Insertion-ordered, and toMap keeps that order, so the published downloads map lists ids in
     * the order they were first added.
     */
    private val snapshots = linkedMapOf<DownloadId, DownloadSnapshot>()
    /**
     * Its keys are the only source of activeIds in the published state.
     */
    private val active = linkedMapOf<DownloadId, Job>()

    // Callers waiting for a download to reach a terminal result.
    private val terminalWaiters = mutableMapOf<DownloadId, MutableList<CompletableDeferred<DownloadResult>>>()

    private fun completeWaiters(
        id: DownloadId,
        result: DownloadResult,
    ) {
        // The list is removed before replying, so a later call for the same id finds nothing and
        // each waiter is answered at most once.
        terminalWaiters.remove(id)?.forEach { waiter -> replyAfterPublish(waiter, result) }
    }

    // Refreshes each snapshot's queue position and publishes a new manager state.
    private fun publishState() {
        // Ids absent from the pending list end up with a null queue position.
        val pending = currentPendingList()
        val poolIndexById = HashMap<DownloadId, Int>(pending.size)
        // Maps each pending id to its zero-based index, so with pending [a, b] id b gets position
        // 1, and each snapshot then costs one lookup.
        pending.forEachIndexed { index, item -> poolIndexById[item] = index }
        // Loops over a copy of the keys because entries are replaced inside the loop.
        for (id in snapshots.keys.toList()) {
            val snapshot = snapshots[id] ?: continue
            val newPosition = poolIndexById[id]
            // Snapshots whose position is unchanged are left as they are.
            if (snapshot.queuePosition != newPosition) {
                snapshots[id] = snapshot.copy(queuePosition = newPosition)
            }
        }
        // toMap and toSet build new collections, so later changes to the internal maps do not
        // alter a state already published.
        _state.value =
            DownloadManagerState(
                downloads = snapshots.toMap(),
                pendingQueue = pending,
                activeIds = active.keys.toSet(),
                maxConcurrentDownloads = maxConcurrentDownloads,
            )
    }

    private fun resolveSegmentCount(
        segmentation: DownloadSegmentation,
        totalBytes: Long,
    ): Int =
        when (segmentation) {
            // For example, 100 MiB gives 2 segments.
            DownloadSegmentation.Auto -> autoSegmentCount(totalBytes)
            DownloadSegmentation.Single -> 1
            is DownloadSegmentation.MaxSegments -> segmentation.count
        }

    // Picks 1, 2 or 4 segments depending on the total size.
    private fun autoSegmentCount(totalBytes: Long): Int {
        val mib = 1024L * 1024L
        return when {
            // Bounds are exclusive: exactly 16 MiB gives 2 segments, and 200 MiB gives 4.
            totalBytes < 16L * mib -> 1
            totalBytes < 128L * mib -> 2
            else -> 4
        }
    }

    /**
     * Origin key: scheme + host + port. Falls back to the text before the first `/`
     * (after dropping query and fragment) if Ktor's URL parser rejects the input.
     */
    private fun originKey(url: String): String =
        runCatching {
            val parsed = Url(url)
            val port = parsed.port.takeIf { it > 0 } ?: parsed.protocol.defaultPort
            "${parsed.protocol.name}://${parsed.host}:$port"
        }.getOrElse { url.substringBefore('?').substringBefore('#').substringBefore('/', url) }

    /**
     * Parses an HTTP `Retry-After` header into a [Duration]. Supports the
     * delta-seconds form (an integer count of seconds); other forms return null.
     */
    private fun Headers.retryAfter(): Duration? {
        val raw = this["Retry-After"]?.trim() ?: return null
        // A non-integer value, such as the date form, yields null. A negative count is clamped, so
        // "-5" becomes zero seconds.
        val seconds = raw.toLongOrNull() ?: return null
        return seconds.coerceAtLeast(0L).toDuration(DurationUnit.SECONDS)
    }

    /**
     * A request URL paired with the configuration applied to its request.
     */
    private class DownloadStatement(
        val url: String,
        val configure: HttpRequestBuilder.() -> Unit,
    )

    /**
     * Delegates to the default implementation in DownloadManager.
     */
    override suspend fun enqueue(
        url: String,
        destination: DownloadDestination,
        priority: DownloadPriority,
    ): DownloadTask = super.enqueue(url, destination, priority)

    private fun HttpRequestBuilder.disableTotalRequestTimeout() {
        /**
         * Only the overall request deadline is raised to Long.MAX_VALUE, so a long transfer is not
         * cut off by it. Other timeouts are left untouched.
         */
        timeout { requestTimeoutMillis = Long.MAX_VALUE }
    }

    private fun HeadersBuilder.streamToPartialHeaders(
        request: DownloadRequest,
        downloadedBytes: Long,
        knownMetadata: ServerMetadata?,
    ) {
        appendCallerHeaders(request)
        appendIdentityEncodingIfAbsent(request)
        if (downloadedBytes > 0L) {
            // Open-ended range: with 1000 bytes already written, this asks for "bytes=1000-".
            append(HttpHeaders.Range, "bytes=$downloadedBytes-")
            // Resume only if the resource still matches the known validator.
            knownMetadata?.let { metadata ->
                val ifRange = metadata.eTag ?: metadata.lastModified
                if (ifRange != null) {
                    append(HttpHeaders.IfRange, ifRange)
                }
            }
        }
    }

    private fun HttpRequestBuilder.streamToPartialConfigure(
        request: DownloadRequest,
        downloadedBytes: Long,
        knownMetadata: ServerMetadata?,
    ) {
        method = HttpMethod.Get
        disableTotalRequestTimeout()
        headers { streamToPartialHeaders(request, downloadedBytes, knownMetadata) }
    }

    private fun HeadersBuilder.fetchSegmentedMetadataHeaders(request: DownloadRequest) {
        appendCallerHeaders(request)
        appendIdentityEncodingIfAbsent(request)
    }

    private fun HttpRequestBuilder.fetchSegmentedMetadataConfigure(request: DownloadRequest) {
        // HEAD asks only for response headers, so no body is transferred.
        method = HttpMethod.Head
        headers { fetchSegmentedMetadataHeaders(request) }
    }

    private fun HeadersBuilder.fetchRangeProbeMetadataHeaders(request: DownloadRequest) {
        appendCallerHeaders(request)
        appendIdentityEncodingIfAbsent(request)
        // Asks for the first byte only, so the reply's status and headers show whether ranges are
        // honoured without fetching the body.
        append(HttpHeaders.Range, "bytes=0-0")
    }

    private fun HttpRequestBuilder.fetchRangeProbeMetadataConfigure(request: DownloadRequest) {
        method = HttpMethod.Get
        headers { fetchRangeProbeMetadataHeaders(request) }
    }

    private fun HeadersBuilder.downloadSegmentHeaders(
        request: DownloadRequest,
        range: SegmentRange,
        metadata: SegmentedMetadata,
    ) {
        appendCallerHeaders(request)
        appendIdentityEncodingIfAbsent(request)
        // The end is inclusive: a range from 0 to 1023 becomes "bytes=0-1023", which is 1024
        // bytes.
        append(HttpHeaders.Range, "bytes=${range.start}-${range.endInclusive}")
        // Validate that the resource did not change between the metadata probe and this
        // segment's network read.
        val ifRange = metadata.eTag ?: metadata.lastModified
        if (ifRange != null) {
            append(HttpHeaders.IfRange, ifRange)
        }
    }

    private fun HttpRequestBuilder.downloadSegmentConfigure(
        request: DownloadRequest,
        range: SegmentRange,
        metadata: SegmentedMetadata,
    ) {
        method = HttpMethod.Get
        // Disables the total timeout here as well, because a single segment can still be large.
        disableTotalRequestTimeout()
        headers { downloadSegmentHeaders(request, range, metadata) }
    }
}
