/*
 * Runs a bounded download queue. Pending ids wait in per-priority deques, and dispatchIfPossible
 * turns them into coroutine jobs up to a concurrency limit. Worker outcomes come back as
 * InternalEvent values to handleWorkerEvent, which updates each snapshot, cleans partial and
 * segment files, and settles waiters. Failed downloads may re-enter through a delayed coroutine
 * that calls handleRetryReady. All bookkeeping lives in plain mutable collections, and nothing
 * here synchronises access to them.
 */
package io.github.telsaza.yukitoki.manager

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okio.FileSystem

internal class DefaultDownloadManager(
    private val fileSystem: FileSystem,
    private val config: DownloadManagerConfig,
    private val ioDispatcher: CoroutineDispatcher,
    private val internalScope: CoroutineScope
) : DownloadManager {

    /**
     * A var seeded from config. It caps how many entries active may hold while dispatchIfPossible
     * runs.
     */
    private var maxConcurrentDownloads: Int = config.maxConcurrentDownloads
    /**
     * Holds one deque for every DownloadPriority entry, built eagerly so getValue never throws for
     * any request priority.
     */
    private val pendingByPriority: Map<DownloadPriority, ArrayDeque<DownloadId>> =
        DownloadPriority.entries.associateWith { ArrayDeque<DownloadId>() }
    /**
     * Maps each id to its running job. Every worker outcome removes the entry, so size counts the
     * slots in use.
     */
    private val active = LinkedHashMap<DownloadId, Job>()
    /**
     * Holds the state of each download in insertion order. Terminal entries stay here until
     * clearFinishedDownloads removes them.
     */
    private val snapshots = LinkedHashMap<DownloadId, DownloadSnapshot>()
    /**
     * Ids that should go back to the queue instead of resting as Paused once their pause settles.
     */
    private val resumeAfterPause = mutableSetOf<DownloadId>()
    /**
     * Passed to the next worker launch for the same id. It is dropped on success, final failure or
     * cancel.
     */
    private val serverMetadata = mutableMapOf<DownloadId, ServerMetadata>()
    private val segmentProgress = mutableMapOf<DownloadId, SegmentProgress>()
    /**
     * While true, failures are not retried, and retries already waiting out their delay are not
     * re-queued.
     */
    private var draining = false

    /**
     * Terminal ids are copied into a list before forgetDownload runs, so the loop never walks
     * snapshots.values while entries are being forgotten.
     */
    private fun clearFinishedDownloads(): CommandResult {
        snapshots.values
            .filter { it.state.isTerminal() }
            .map { it.id }
            .forEach(::forgetDownload)
        return CommandResult.Accepted
    }

    /**
     * Only ids still waiting in their own priority deque can move. newPosition is checked against
     * the deque before removal. For example, in [a,b,c], moving c to 0 removes it to give [a,b],
     * then inserts it to give [c,a,b].
     */
    private fun moveWithinPriorityDownload(id: DownloadId, newPosition: Int): CommandResult {
        val snapshot = snapshots[id]
            ?: return CommandResult.Rejected.NotFound
        val priority = snapshot.request.priority
        val queue = pendingByPriority.getValue(priority)
        if (id !in queue) return CommandResult.Rejected.InvalidState(snapshot.state)
        if (newPosition !in queue.indices) return CommandResult.Rejected.InvalidPosition(newPosition)
        queue.remove(id)
        queue.add(newPosition, id)
        return CommandResult.Accepted
    }

    private fun handleWorkerEvent(event: InternalEvent) {
        when (event) {
            is InternalEvent.Progress -> {
                val snapshot = snapshots[event.id] ?: return
                // Progress that arrives after a pause or cancel has changed the state is ignored,
                // so a stale event cannot revive Running.
                if (snapshot.state !is DownloadState.Starting && snapshot.state !is DownloadState.Running) return
                snapshots[event.id] = snapshot.copy(
                    state = DownloadState.Running(event.progress)
                )
            }

            is InternalEvent.MetadataLearned ->
                serverMetadata[event.id] = event.meta

            is InternalEvent.SegmentsStarted ->
                segmentProgress[event.id] = event.segments

            is InternalEvent.Succeeded -> {
                // The slot is freed even when no snapshot exists, so a success for a forgotten id
                // still releases capacity.
                active.remove(event.id)
                resumeAfterPause.remove(event.id)
                serverMetadata.remove(event.id)
                val snapshot = snapshots[event.id] ?: return
                // The segment file is deleted only if segment progress had been recorded for this
                // id.
                if (segmentProgress.remove(event.id) != null) {
                    deleteSegments(event.id, snapshot)
                }
                snapshots[event.id] = snapshot.copy(
                    state = DownloadState.Succeeded(event.file),
                    resolvedDestination = null
                )
                completeWaiters(event.id, DownloadResult.Success(event.file))
                markTerminal(event.id)
            }

            is InternalEvent.Failed -> {
                active.remove(event.id)
                val snapshot = snapshots[event.id] ?: return
                // The state at the moment of failure decides the outcome. A user cancel or pause
                // turns the worker's failure into that outcome.
                when (snapshot.state) {
                    is DownloadState.Cancelling -> {
                        resumeAfterPause.remove(event.id)
                        deletePartialAfterCancel(event.id, snapshot)
                        finishCancelled(event.id, snapshot)
                    }

                    is DownloadState.Paused ->
                        settlePaused(event.id, snapshot)

                    // Retry a transient or policy-retryable failure while attempts remain; otherwise fail.
                    else -> {
                        resumeAfterPause.remove(event.id)
                        // attempts was raised at dispatch, so it counts launches. With maxAttempts
                        // 3, a third failure has attempts 3, and 3 < 3 is false, so the download
                        // fails.
                        val canRetry = !draining &&
                            snapshot.attempts < snapshot.request.retryPolicy.maxAttempts &&
                            (event.transient || shouldRetry(event.failure, snapshot.request.retryPolicy))
                        if (canRetry) {
                            // Marked Queued but not put into a deque. handleRetryReady enqueues it
                            // after the delay.
                            snapshots[event.id] = snapshot.copy(state = DownloadState.Queued)
                            scheduleRetry(event.id, snapshot.attempts, snapshot.request.retryPolicy, event.failure)
                        } else {
                            deletePartialAfterFailure(event.id, snapshot)
                            serverMetadata.remove(event.id)
                            segmentProgress.remove(event.id)
                            snapshots[event.id] = snapshot.copy(
                                state = DownloadState.Failed(event.failure),
                                resolvedDestination = null
                            )
                            completeWaiters(event.id, DownloadResult.Failure(event.failure))
                            markTerminal(event.id)
                        }
                    }
                }
            }

            is InternalEvent.Paused -> {
                // A pause that lands while Cancelling is finished as a cancel, and the partial
                // file is cleaned up as for a cancel.
                active.remove(event.id)
                val snapshot = snapshots[event.id] ?: return
                if (snapshot.state is DownloadState.Cancelling) {
                    resumeAfterPause.remove(event.id)
                    deletePartialAfterCancel(event.id, snapshot)
                    finishCancelled(event.id, snapshot)
                } else {
                    settlePaused(event.id, snapshot)
                }
            }

            is InternalEvent.Cancelled -> {
                active.remove(event.id)
                resumeAfterPause.remove(event.id)
                val snapshot = snapshots[event.id] ?: return
                finishCancelled(event.id, snapshot)
            }
        }
    }

    private fun settlePaused(id: DownloadId, snapshot: DownloadSnapshot) {
        // A paused run does not use up an attempt. Attempts 2 becomes 1, and 0 stays 0.
        val consumed = (snapshot.attempts - 1).coerceAtLeast(0)
        // remove both tests and clears the resume request, so it is honoured at most once.
        if (resumeAfterPause.remove(id)) {
            snapshots[id] = snapshot.copy(state = DownloadState.Queued, attempts = consumed)
            enqueueIdByPriority(id, snapshot.request.priority)
        } else {
            snapshots[id] = snapshot.copy(
                state = DownloadState.Paused,
                attempts = consumed,
                resolvedDestination = null
            )
        }
    }

    private fun finishCancelled(id: DownloadId, snapshot: DownloadSnapshot) {
        serverMetadata.remove(id)
        segmentProgress.remove(id)
        snapshots[id] = snapshot.copy(state = DownloadState.Cancelled, resolvedDestination = null)
        completeWaiters(id, DownloadResult.Cancelled)
        markTerminal(id)
    }

    private fun deletePartialAfterCancel(id: DownloadId, snapshot: DownloadSnapshot) {
        val destination = snapshot.resolvedDestination ?: return
        // Deletes only when a destination was resolved and config allows it. Segment state is
        // removed along with the partial file.
        if (config.deletePartialOnCancel) {
            // Best-effort cleanup: a failed delete is ignored.
            runCatching { fileSystem.delete(partialPathFor(destination, id), mustExist = false) }
            deleteSegments(id, snapshot)
        }
    }

    private fun deletePartialAfterFailure(id: DownloadId, snapshot: DownloadSnapshot) {
        val destination = snapshot.resolvedDestination ?: return
        if (config.deletePartialOnFailure) {
            runCatching { fileSystem.delete(partialPathFor(destination, id), mustExist = false) }
            deleteSegments(id, snapshot)
        }
    }

    // Best-effort removal of the segment state file kept beside the partial file.
    private fun deleteSegments(id: DownloadId, snapshot: DownloadSnapshot) {
        val destination = snapshot.resolvedDestination ?: return
        runCatching { fileSystem.delete(segmentsPathFor(partialPathFor(destination, id)), mustExist = false) }
    }

    private fun handleRetryReady(id: DownloadId) {
        // During the delay the download may have been cancelled, forgotten, resumed or queued
        // again. These checks stop a second enqueue and stop a revival.
        if (draining) return
        val snapshot = snapshots[id] ?: return
        if (snapshot.state is DownloadState.Queued &&
            id !in active &&
            id !in currentPendingList()
        ) {
            enqueueIdByPriority(id, snapshot.request.priority)
        }
    }

    // Schedules a retry after the server's Retry-After delay or the computed backoff.
    private fun scheduleRetry(id: DownloadId, failedAttempt: Int, policy: RetryPolicy, failure: DownloadFailure) {
        val retryAfter = (failure as? DownloadFailure.HttpStatus)?.retryAfter
        // A server Retry-After on an HTTP status failure takes precedence over the computed
        // backoff.
        val retryDelay = retryAfter ?: computeBackoffDelay(failedAttempt, policy)
        internalScope.launch {
            delay(retryDelay)
            handleRetryReady(id)
        }
    }

    private fun dispatchIfPossible() {
        while (active.size < maxConcurrentDownloads) {
            // A null from dequeueNext ends the loop. Stale ids that are missing or no longer
            // Queued are skipped without using a slot.
            val id = dequeueNext() ?: break
            val snapshot = snapshots[id] ?: continue
            if (snapshot.state !is DownloadState.Queued) continue

            // Read before launch, so the worker receives the values as they were at dispatch.
            val metadata = serverMetadata[id]
            val segments = segmentProgress[id]
            snapshots[id] = snapshot.copy(
                state = DownloadState.Starting,
                attempts = snapshot.attempts + 1
            )
            // With ATOMIC start, the job cannot be cancelled before its body begins, so runWorker
            // is always entered once launched.
            val job = internalScope.launch(ioDispatcher, start = CoroutineStart.ATOMIC) {
                val request = snapshot.request
                // A destination must already be set on the snapshot. Without one, the coroutine
                // throws instead of starting the worker.
                val destination = snapshot.resolvedDestination
                    ?: error("Reserved destination missing for $id")
                runWorker(id, request, destination, metadata, segments)
            }
            // Recorded right after launch, so the loop's size check counts this job at once.
            active[id] = job
        }
    }
}
