/*
 * Downloads one request into a partial file derived from the final path and id, checks it, and
 * moves it into place. runWorker drives a single job: it prepares the parent directory, calls
 * writeDownloadToPath, checks the checksum and size, finalizes the file and reports one outcome
 * event. writeDownloadToPath chooses between a segmented write and streaming, and decides whether
 * an existing partial file can be resumed. streamToPartial waits out the origin's back-off and
 * streams the response under the configured idle timeout. Paused, cancelled and failed jobs each
 * map to their own event, and coroutine cancellation is rethrown after it is reported.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.client.request.HttpRequestBuilder
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okio.FileSystem
import okio.Path

class DefaultDownloadManager(
    private val fileSystem: FileSystem = FileSystem.SYSTEM,
    private val config: DownloadManagerConfig = DownloadManagerConfig(),
) : DownloadManager {

    /**
     * Pairs the URL with a builder lambda that runs when the request is built, so headers such as
     * the resume offset come from the values captured when the statement was created.
     */
    private class DownloadStatement(
        val url: String,
        val configure: HttpRequestBuilder.() -> Unit,
    )

    /**
     * Sends exactly one of Succeeded, Paused, Cancelled or Failed for id. Only coroutine
     * cancellation propagates to the caller.
     */
    private suspend fun runWorker(
        id: String,
        request: DownloadRequest,
        finalPath: Path,
        knownMetadata: ServerMetadata?,
        segmentProgress: SegmentProgress,
    ) {
        val partialPath = partialPathFor(finalPath, id)

        try {
            // Checked before any disk work, so a job that is already cancelled creates no
            // directory or file.
            currentCoroutineContext().ensureActive()

            try {
                ensureParentDirectory(finalPath)
            } catch (cause: IOException) {
                throw LocalFileException(cause)
            }

            val streamedHashes = writeDownloadToPath(id, request, partialPath, knownMetadata, segmentProgress)

            val expectedChecksum = request.expectedChecksum
            if (expectedChecksum != null) {
                // A checksum already validated while streaming is not checked again.
                if (!streamedHashes) {
                    try {
                        validateChecksum(partialPath, expectedChecksum)
                    } catch (cause: IOException) {
                        throw LocalFileException(cause)
                    }
                }
            }

            val bytesDownloaded = try {
                // A null size counts as 0, so a request with expectedBytes set then fails the size
                // check instead of succeeding.
                fileSystem.metadata(partialPath).size ?: 0L
            } catch (cause: IOException) {
                throw LocalFileException(cause)
            }
            val expectedSize = request.expectedBytes
            // For example, with expectedBytes 1000 and a 998-byte file, SizeMismatchException
            // reaches the generic branch and a Failed event is sent. The partial file is left in
            // place.
            expectedSize?.let { size ->
                if (size != bytesDownloaded) {
                    throw SizeMismatchException(size, bytesDownloaded)
                }
            }

            try {
                // The file is finalized only after the checksum and size checks pass, so
                // unverified content never reaches finalPath here.
                finalizePartialFile(partialPath, finalPath, effectiveOverwritePolicy(request), id)
            } catch (cause: IOException) {
                throw LocalFileException(cause)
            }
            // Recorded only once the file is in its final place, so failed attempts never count as
            // origin successes.
            recordOriginSuccess(originKey(request.url))

            sendEvent(InternalEvent.Succeeded(id, DownloadedFile(finalPath, bytesDownloaded)))
        } catch (failure: Throwable) {
            when (failure) {
                is DownloadPausedException -> sendEvent(InternalEvent.Paused(id))
                is DownloadCancelledException -> {
                    // A cancelled job removes both the partial and the segments file. A paused job
                    // keeps them, so a later run can resume from them.
                    cleanupPartial(listOf(partialPath, segmentsPathFor(partialPath)), onCancel = true)
                    sendEvent(InternalEvent.Cancelled(id))
                }
                is CancellationException -> {
                    // The failure is reported and then rethrown, so the surrounding coroutine
                    // scope still sees the cancellation.
                    sendEvent(InternalEvent.Failed(id, DownloadFailure.Unexpected(failure.toString())))
                    throw failure
                }
                else -> sendEvent(InternalEvent.Failed(
                    id,
                    mapThrowable(failure, finalPath),
                    failure is TruncatedBodyException,
                ))
            }
        }
    }

    /**
     * Fills [partialPath] with the body of [request]. A fresh segmented download goes through
     * [writeSegmentedDownloadToPath] first; otherwise the body is streamed, resuming from the
     * existing partial file when possible.
     *
     * Returns true when the checksum was already validated while streaming, so the caller
     * does not need to re-read the partial file; a completed segmented download returns false.
     */
    private suspend fun writeDownloadToPath(
        id: String,
        request: DownloadRequest,
        partialPath: Path,
        knownMetadata: ServerMetadata?,
        segmentProgress: SegmentProgress,
    ): Boolean {
        // resumeBytes is the size of any existing partial file, and 0 when there is none.
        var resumeBytes = try {
            if (fileSystem.exists(partialPath)) fileSystem.metadata(partialPath).size ?: 0L else 0L
        } catch (cause: IOException) {
            throw LocalFileException(cause)
        }

        // A resumed prefix is only trustworthy if a server validator (ETag/Last-Modified)
        // is known. Without one the partial file may belong to another version of the
        // resource, so it is discarded and the download restarts from scratch.
        if (resumeBytes > 0L && knownMetadata?.eTag == null && knownMetadata?.lastModified == null) {
            try {
                fileSystem.delete(partialPath, mustExist = false)
                resumeBytes = 0L
            } catch (cause: IOException) {
                throw LocalFileException(cause)
            }
        }

        // A segmented write runs only from a fresh start. If it returns false, the code falls
        // through to a plain stream from offset 0.
        val isSegmented = request.segmentation !is DownloadSegmentation.Single
        if (isSegmented && resumeBytes == 0L) {
            if (writeSegmentedDownloadToPath(id, request, partialPath, segmentProgress)) return false
        }

        return try {
            streamToPartial(id, request, partialPath, knownMetadata, resumeBytes)
        } catch (cause: ResumeRefusedException) {
            // The server refused to resume - discard the partial file and restart from scratch.
            try {
                fileSystem.delete(partialPath, mustExist = false)
            } catch (ioCause: IOException) {
                throw LocalFileException(ioCause)
            }
            // The retry starts at offset 0, and the ResumeRefusedException is caught only once.
            streamToPartial(id, request, partialPath, knownMetadata, resumeBytes = 0L)
        }
    }

    /**
     * Streams [request] into [partialPath], resuming after [resumeBytes] bytes when it is not 0.
     *
     * Returns true when the checksum was validated while streaming.
     */
    private suspend fun streamToPartial(
        id: String,
        request: DownloadRequest,
        partialPath: Path,
        knownMetadata: ServerMetadata?,
        resumeBytes: Long,
    ): Boolean {
        val origin = originKey(request.url)
        // Wait out any back-off penalty for this origin before requesting.
        awaitOriginPenalty(origin)

        // The lambda captures resumeBytes and knownMetadata and passes the builder as this to
        // configureStreamRequest.
        val statement = DownloadStatement(url = request.url) {
            configureStreamRequest(request, resumeBytes, knownMetadata, this)
        }
        val idleTimeout = config.idleTimeout
        return executeWithResponseTimeout(statement, idleTimeout) { response ->
            streamResponseToPartial(response, knownMetadata, resumeBytes, id, partialPath, request)
        }
    }

}
