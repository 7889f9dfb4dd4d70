/*
 * Keeps the bookkeeping for a download queue: per-priority pending queues, snapshots of each
 * download, reserved destination paths, waiters for final results and per-download server
 * metadata, with worker events posted to one unbounded inbox. A destination is resolved from the
 * request and its overwrite policy, then reserved per id so that two downloads do not claim the
 * same path. Data is written to a partial file named after the id and moved into place at the end.
 * Thrown exceptions are mapped to DownloadFailure values, which decide whether to retry and how
 * long to back off. A download that reaches a terminal state releases its reservation and joins a
 * bounded retention list, and the oldest entries beyond that limit are forgotten entirely.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.collections.ArrayDeque
import kotlin.math.pow
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

internal class DefaultDownloadManager(
    private val fileSystem: FileSystem,
    private val config: DownloadManagerConfig,
    private val random: Random,
) : DownloadManager {
    /**
     * Unlimited capacity means trySend in sendEvent does not have to suspend or drop an event for
     * lack of room.
     */
    private val inbox = Channel<InternalMessage>(Channel.UNLIMITED)
    /**
     * One FIFO deque per priority, keyed in the enum's declaration order; dequeueNext scans in
     * that order, so priorities declared earlier are served first.
     */
    private val pendingByPriority = DownloadPriority.entries.associateWith { ArrayDeque<DownloadId>() }
    /**
     * A linked map keeps insertion order, so iteration follows the order in which downloads were
     * first added.
     */
    private val snapshots = linkedMapOf<DownloadId, DownloadSnapshot>()
    private val resolvedDestinations = mutableMapOf<DownloadId, Path>()
    /**
     * Reverse index of resolvedDestinations: path to owning id. An entry is only removed while it
     * still points at the id being released.
     */
    private val destinationReservations = mutableMapOf<Path, DownloadId>()
    /**
     * Terminal ids, oldest first, trimmed by markTerminal to config.maxRetainedFinished.
     */
    private val terminalOrder = ArrayDeque<DownloadId>()
    private val terminalWaiters = mutableMapOf<DownloadId, MutableList<CompletableDeferred<DownloadResult?>>>()
    private val serverMetadata = mutableMapOf<DownloadId, ServerMetadata>()
    private var finishedSincePublish = 0

    private fun reserveDestination(
        request: DownloadRequest,
        id: DownloadId,
        discardStalePartial: Boolean = false,
    ): Path {
        // Drop any earlier reservation of this id first, so a download that is resolved again does
        // not keep holding a path it no longer uses.
        resolvedDestinations.remove(id)?.let { previous ->
            if (destinationReservations[previous] == id) destinationReservations.remove(previous)
        }
        val destination = resolveDestinationPath(
            basePath = destinationPathFor(request, id),
            overwritePolicy = request.effectiveOverwritePolicy(),
            id = id,
        )
        // Both maps are filled before the delete below, so releaseDestination in the catch can
        // undo them if the delete throws.
        destinationReservations[destination] = id
        resolvedDestinations[id] = destination
        try {
            // The false argument means a missing partial file is not an error; only a stale one
            // left by this same id is removed.
            if (discardStalePartial) fileSystem.delete(partialPathFor(destination, id), false)
            return destination
        } catch (t: Throwable) {
            releaseDestination(id)
            throw t
        }
    }

    private fun resolveDestinationPath(basePath: Path, overwritePolicy: OverwritePolicy, id: DownloadId): Path {
        // A reservation held by this same id does not count as a conflict.
        val reservedByOther = destinationReservations[basePath]?.takeIf { it != id }
        return when (overwritePolicy) {
            OverwritePolicy.REPLACE -> {
                // REPLACE accepts an existing file on disk but still refuses a path that another
                // download has reserved.
                if (reservedByOther != null) throw DownloadFileExistsException(basePath)
                basePath
            }
            OverwritePolicy.FAIL_IF_EXISTS -> {
                if (fileSystem.exists(basePath) || reservedByOther != null) throw DownloadFileExistsException(basePath)
                basePath
            }
            else -> {
                // Example: if "video.mp4" is taken, baseName is "video" and ext is ".mp4", so
                // "video(1).mp4", "video(2).mp4" and so on are tried. Because dotIndex must be
                // above 0, ".bashrc" is not split and becomes ".bashrc(1)".
                if (!fileSystem.exists(basePath) && reservedByOther == null) return basePath
                // A path without a parent is treated as relative to ".".
                val parent = basePath.parent ?: ".".toPath(false)
                val name = basePath.name
                val dotIndex = name.lastIndexOf('.')
                val baseName = if (dotIndex > 0) name.substring(0, dotIndex) else name
                val ext = if (dotIndex > 0) name.substring(dotIndex) else ""
                // Try name(1).ext, name(2).ext, ... until a free, unreserved path is found.
                var index = 1
                // The loop only ends when a candidate is free on disk and unreserved; there is no
                // upper bound on index.
                while (true) {
                    val candidate = "${parent.toString().trimEnd('/')}/$baseName($index)$ext".toPath(false)
                    if (!fileSystem.exists(candidate) && destinationReservations[candidate] == null) return candidate
                    index++
                }
            }
        }
    }

    private fun ensureParentDirectory(path: Path) {
        val parent = path.parent ?: return
        fileSystem.createDirectories(parent)
    }

    private fun finalizePartialFile(partialPath: Path, finalPath: Path, overwritePolicy: OverwritePolicy, id: DownloadId) {
        // Any policy other than REPLACE refuses to finish if a file has appeared at the final path
        // since it was reserved.
        if (overwritePolicy != OverwritePolicy.REPLACE && fileSystem.exists(finalPath)) {
            throw DownloadFileExistsException(finalPath)
        }
        if (overwritePolicy == OverwritePolicy.REPLACE && fileSystem.exists(finalPath)) {
            // Keep the existing file as a backup until the partial file is in place, and restore it on failure.
            val backup = "${finalPath}.yukitoki-${id.value}.backup".toPath(false)
            // Clears a backup left by an earlier attempt of this id, so the move below has a free
            // target.
            fileSystem.delete(backup, false)
            fileSystem.atomicMove(finalPath, backup)
            try {
                fileSystem.atomicMove(partialPath, finalPath)
            } catch (t: Throwable) {
                // The backup is restored only if the partial never landed, so a completed move is
                // not overwritten.
                if (!fileSystem.exists(finalPath) && fileSystem.exists(backup)) fileSystem.atomicMove(backup, finalPath)
                throw t
            }
            // A failure to delete the backup is ignored, because the final file is already in
            // place.
            runCatching { fileSystem.delete(backup, false) }
            return
        }
        fileSystem.atomicMove(partialPath, finalPath)
    }

    private fun cleanupPartial(paths: List<Path>, onCancel: Boolean) {
        // Which flag applies depends on whether the download was cancelled or failed. Each
        // delete's error is swallowed, so one failure does not stop the remaining paths.
        if (if (onCancel) config.deletePartialOnCancel else config.deletePartialOnFailure) {
            paths.forEach { path -> runCatching { fileSystem.delete(path, false) } }
        }
    }

    // -1 means the usable space is unknown; otherwise keep a 10 MiB margin.
    private fun requireDiskSpace(path: Path, requiredBytes: Long) {
        val available = PlatformSpaceChecker.getUsableSpace(path)
        // Example: requiredBytes of 5 MiB needs at least 15 MiB usable.
        if (available != -1L && available < (requiredBytes + 10L * 1024 * 1024)) {
            throw DiskNoSpaceException(requiredBytes, available)
        }
    }

    private fun shouldRetry(failure: DownloadFailure, policy: RetryPolicy): Boolean {
        return when (failure) {
            is DownloadFailure.Network -> true
            is DownloadFailure.Timeout -> true
            is DownloadFailure.HttpStatus -> when {
                // Every code from 500 upward is governed by the single 5xx flag.
                failure.code >= 500 -> policy.retryOnHttp5xx
                failure.code == 408 -> policy.retryOnHttp408
                failure.code == 429 -> policy.retryOnHttp429
                else -> false
            }
            else -> false
        }
    }

    private fun computeBackoffDelay(attempt: Int, policy: RetryPolicy): Duration {
        // Example: initialDelay 1000 ms, multiplier 2, attempt 3 gives 1000 × 2² = 4000 ms.
        // Attempt 1 gives initialDelay itself, and maxDelay caps the result on the next line.
        val exponential = policy.initialDelay.inWholeMilliseconds.toDouble() * policy.multiplier.pow(attempt - 1)
        val baseMillis = minOf(exponential.toLong(), policy.maxDelay.inWholeMilliseconds)
        // Example: jitterRatio 0.1 on 4000 ms gives ±400 ms. The upper bound of nextLong is
        // exclusive, hence the +1 so that +400 itself can be drawn.
        val jitter = (baseMillis * policy.jitterRatio).toLong()
        if (jitter <= 0) return baseMillis.milliseconds
        val delta = random.nextLong(-jitter, jitter + 1)
        // Clamped so that a negative jitter larger than the base cannot produce a negative delay.
        return (baseMillis + delta).coerceAtLeast(0L).milliseconds
    }

    private fun mapThrowable(throwable: Throwable, path: Path): DownloadFailure {
        // when takes the first matching branch, so subclass cases such as FileNotFoundException
        // must stay above the general IOException branch.
        return when (throwable) {
            is DownloadHttpException -> DownloadFailure.HttpStatus(throwable.code, throwable.message, throwable.retryAfter)
            is HttpRequestTimeoutException -> DownloadFailure.Timeout(throwable.message ?: "Request timeout")
            is StalledDownloadException -> DownloadFailure.Timeout(throwable.message ?: "Download stalled")
            is TimeoutCancellationException -> DownloadFailure.Timeout(throwable.message ?: "Response timed out")
            is ConnectTimeoutException -> DownloadFailure.Timeout(throwable.message ?: "Connection timed out")
            is SocketTimeoutException -> DownloadFailure.Timeout(throwable.message ?: "Socket timed out")
            is SizeMismatchException -> DownloadFailure.SizeMismatch(throwable.expected, throwable.actual)
            is DownloadFileExistsException -> DownloadFailure.AlreadyExists(throwable.path)
            is DiskNoSpaceException -> DownloadFailure.NoSpace(path, throwable.message ?: "Not enough disk space")
            is ChecksumMismatchException -> DownloadFailure.ChecksumMismatch(throwable.expected, throwable.actual)
            is ServerChangedException -> DownloadFailure.ServerChanged(throwable.message ?: "Server file changed mid-download")
            is FileNotFoundException -> {
                val msg = throwable.message.orEmpty()
                // The message text is inspected to tell permission and disk-full cases apart;
                // anything else becomes FileSystem, with a generated message when the text is
                // blank.
                if (msg.contains("permission", ignoreCase = true)) DownloadFailure.PermissionDenied(path, msg)
                else if (msg.contains("space", ignoreCase = true) ||
                    msg.contains("disk full", ignoreCase = true)
                ) DownloadFailure.NoSpace(path, msg)
                else DownloadFailure.FileSystem(msg.ifBlank { "File system IO error at $path" })
            }
            is IOException -> {
                val msg = throwable.message
                // A blank message falls back to the exception's class name.
                val safeMessage = if (msg.isNullOrBlank()) throwable::class.simpleName ?: "Network IO error" else msg
                DownloadFailure.Network(safeMessage)
            }
            else -> DownloadFailure.Unexpected(throwable.message ?: throwable::class.simpleName ?: "Unexpected error")
        }
    }

    private fun destinationPathFor(request: DownloadRequest, id: DownloadId): Path = when (val d = request.destination) {
        // When the URL yields no file name, a name is built from the id.
        DownloadDestination.Default -> joinPath(DownloadLocations.downloads, fileNameFromUrl(request.url) ?: "download-${id.value}.bin")
        is DownloadDestination.Directory -> joinPath(d.path, d.fileName ?: fileNameFromUrl(request.url) ?: "download-${id.value}.bin")
        is DownloadDestination.File -> d.path
    }

    /**
     * DEFAULT is resolved by destination kind: generated locations get unique renaming, while an
     * explicit file path fails if it exists.
     */
    private fun DownloadRequest.effectiveOverwritePolicy(): OverwritePolicy =
        if (overwritePolicy != OverwritePolicy.DEFAULT) {
            overwritePolicy
        } else when (destination) {
            DownloadDestination.Default,
            is DownloadDestination.Directory,
            -> OverwritePolicy.RENAME_UNIQUE
            is DownloadDestination.File -> OverwritePolicy.FAIL_IF_EXISTS
        }

    private fun joinPath(directory: Path, fileName: String): Path {
        // trimEnd avoids a doubled slash: "/downloads/" joined with "a.zip" gives
        // "/downloads/a.zip".
        return "${directory.toString().trimEnd('/')}/$fileName".toPath(false)
    }

    private fun partialPathFor(finalPath: Path, id: DownloadId): Path {
        // The partial file sits next to the final path and carries the id, for example
        // "a.zip.yukitoki-7.part" for id 7.
        return "${finalPath}.yukitoki-${id.value}.part".toPath(false)
    }

    private fun enqueueIdByPriority(id: DownloadId, priority: DownloadPriority) {
        pendingByPriority.getValue(priority).addLast(id)
    }

    private fun dequeueNext(): DownloadId? {
        // Takes the head of the first non-empty queue in priority order, or returns null when
        // every queue is empty.
        return pendingByPriority.values.firstOrNull { it.isNotEmpty() }?.removeFirst()
    }

    private fun removeFromPending(id: DownloadId): Boolean =
        pendingByPriority.values.any { it.remove(id) }

    /**
     * The result lists ids by priority, then FIFO within each priority.
     */
    private fun currentPendingList(): List<DownloadId> = pendingByPriority.values.flatten()

    private fun terminalResultFromSnapshot(snapshot: DownloadSnapshot?): DownloadResult? {
        // A missing or non-terminal snapshot yields null.
        return when (val state = snapshot?.state) {
            is DownloadState.Succeeded -> DownloadResult.Success(state.file)
            is DownloadState.Failed -> DownloadResult.Failure(state.failure)
            DownloadState.Cancelled -> DownloadResult.Cancelled
            else -> null
        }
    }

    private fun markTerminal(id: DownloadId) {
        finishedSincePublish++
        releaseDestination(id)
        // Removing before appending moves an id that ends again to the newest end instead of
        // listing it twice.
        terminalOrder.remove(id)
        terminalOrder.addLast(id)
        // Evicts the oldest terminal downloads until the retained count fits the configured
        // maximum.
        while (terminalOrder.size > config.maxRetainedFinished) {
            forgetDownload(terminalOrder.removeFirst())
        }
    }

    private fun releaseDestination(id: DownloadId) {
        resolvedDestinations.remove(id)?.let { path ->
            if (destinationReservations[path] == id) destinationReservations.remove(path)
        }
    }

    private fun forgetDownload(id: DownloadId) {
        removeFromPending(id)
        terminalOrder.remove(id)
        serverMetadata.remove(id)
        releaseDestination(id)
        snapshots.remove(id)
        // Waiters of a forgotten download receive null, since no result is kept for it.
        terminalWaiters.remove(id)?.forEach { replyAfterPublish(it, null) }
    }

    private fun DownloadState.isTerminal(): Boolean =
        this is DownloadState.Succeeded || this is DownloadState.Failed || this is DownloadState.Cancelled

    private fun sendEvent(event: InternalEvent) {
        // The result of trySend is not checked.
        inbox.trySend(InternalMessage.WorkerEvent(event))
    }

}
