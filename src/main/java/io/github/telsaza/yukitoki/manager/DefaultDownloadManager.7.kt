/*
 * Fetches a request as parallel byte ranges written into a sibling segments file, then moves that
 * file over the partial path and checks its size. The segment count comes from the fetched
 * metadata total and a per-origin recommendation. Saved SegmentProgress is reused only when it
 * still matches that metadata and count and the segments file exists. Local I/O errors are
 * rethrown as LocalFileException, and a 429 response records a limit for the origin, waits, and
 * retries with fewer segments.
 */
package io.github.telsaza.yukitoki.manager

import java.io.IOException
import kotlin.io.use
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import okio.FileSystem
import okio.Path

internal class DefaultDownloadManager(
    internal val fileSystem: FileSystem,
    private val config: DownloadManagerConfig,
) : DownloadManager {

    /**
     * Downloads the request as parallel byte ranges into a segments file and moves it over
     * [partialPath]. Returns false when a segmented download is not possible.
     */
    private suspend fun writeSegmentedDownloadToPath(
        id: String,
        request: DownloadRequest,
        partialPath: Path,
        knownSegments: SegmentProgress?,
    ): Boolean {
        val segmentation = request.segmentation
        // With Auto segmentation, a known expected size that yields at most one segment returns
        // false before any metadata request.
        if (segmentation is DownloadSegmentation.Auto && request.expectedBytes?.let { autoSegmentCount(it) <= 1 } == true) return false
        val metadata = fetchSegmentedMetadata(id, request, config.idleTimeout) ?: return false
        val origin = originKey(request.url)
        // After a 429 the loop runs again with half the segments.
        var desiredSegments = resolveSegmentCount(request.segmentation, metadata.totalBytes).coerceAtMost(metadata.totalBytes).toInt().coerceAtLeast(1)
        while (desiredSegments > 1) {
            // The origin's recorded rate limits can lower the count, and a result of one ends the
            // segmented attempt.
            val segmentCount = recommendedSegmentCount(origin, desiredSegments)
            if (segmentCount <= 1) return false
            val segmentedPath = segmentsPathFor(partialPath)
            val segments = knownSegments?.takeIf {
                it.canContinue(metadata, segmentCount) && try {
                    fileSystem.exists(segmentedPath)
                } catch (e: IOException) {
                    throw LocalFileException(e)
                }
            } ?: SegmentProgress(metadata, buildSegmentRanges(metadata.totalBytes, segmentCount)).also {
                try {
                    fileSystem.delete(segmentedPath, false)
                } catch (e: IOException) {
                    throw LocalFileException(e)
                }
                sendEvent(InternalEvent.SegmentsStarted(id, it, null))
            }
            // Only the bytes not yet written need free space.
            requireDiskSpace(partialPath, metadata.totalBytes - segments.bytes.sum())
            try {
                val progressMutex = Mutex()
                val progressReporter = ProgressReporter(request.progressGranularity, metadata.totalBytes)
                val handle = try {
                    fileSystem.openReadWrite(segmentedPath)
                } catch (e: IOException) {
                    throw LocalFileException(e)
                }
                handle.use { fileHandle ->
                    coroutineScope { writeSegmentRanges(segments, this, request, metadata, fileHandle, progressMutex, progressReporter, id) }
                }
                val actualSize = try {
                    // The old partial file is removed first so the move can take its place.
                    fileSystem.delete(partialPath, false)
                    fileSystem.atomicMove(segmentedPath, partialPath)
                    fileSystem.metadata(partialPath).size ?: 0L
                } catch (e: IOException) {
                    throw LocalFileException(e)
                }
                if (actualSize != metadata.totalBytes) {
                    try {
                        fileSystem.delete(partialPath, false)
                    } catch (e: IOException) {
                        throw LocalFileException(e)
                    }
                    throw SizeMismatchException(metadata.totalBytes, actualSize)
                }
                return true
            } catch (_: RangesRefusedException) {
                // Deletion failures are ignored here, and returning false leaves the caller to use
                // a non-segmented download.
                listOf(segmentedPath, partialPath).forEach { runCatching { fileSystem.delete(it, false) } }; return false
            } catch (error: Throwable) {
                val httpError = error.findDownloadHttpException()
                if (httpError?.code == 429 && segmentCount > 1) {
                    // A server Retry-After value wins over the computed delay, and for example 8
                    // segments drop to 4 for the next pass.
                    val retryDelay = httpError.retryAfter ?: computeAdaptiveRateLimitDelay(segmentCount)
                    recordOriginRateLimit(origin, segmentCount, retryDelay); delay(retryDelay)
                    desiredSegments = (segmentCount / 2).coerceAtLeast(1); continue
                }
                throw error
            }
        }
        // Reached once halving has brought the count down to one.
        return false
    }

}
