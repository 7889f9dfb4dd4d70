/*
 * Keeps a read-only view of a mutable state flow that starts as Stopped, and defines the messages,
 * task handle, origin permit and segment bookkeeping used around it. A task handle holds only an
 * id and forwards every call to its enclosing manager. Segment progress pairs remote metadata with
 * per-range byte counters that may be reused only while the remote file still matches.
 */
package io.github.telsaza.yukitoki.manager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.time.ComparableTimeMark

public class DefaultDownloadManager internal constructor() : DownloadManager {
    internal val internalState = MutableStateFlow<DownloadManagerState>(DownloadManagerState.Stopped)

    /**
     * Callers get a read-only view, so only internalState can change the published state.
     */
    override val state: StateFlow<DownloadManagerState> = internalState.asStateFlow()

    /**
     * Messages that carry a CompletableDeferred reply let the sender suspend until whoever handles
     * the message completes it.
     */
    internal sealed interface InternalMessage {
        internal data class UserCommand(
            val command: DownloadCommand,
            val reply: CompletableDeferred<CommandResult>,
        ) : InternalMessage

        internal data class WorkerEvent(
            val event: InternalEvent,
        ) : InternalMessage

        internal data class AwaitTerminal(
            val id: DownloadId,
            val reply: CompletableDeferred<DownloadResult>,
        ) : InternalMessage

        internal data class RetryReady(
            val id: DownloadId,
        ) : InternalMessage

        internal data class Shutdown(
            val cancelActive: Boolean,
            val reply: CompletableDeferred<Unit>,
        ) : InternalMessage
    }

    public inner class ManagedDownloadTask internal constructor(
        override val id: DownloadId,
    ) : DownloadTask {
        override val state: Flow<DownloadSnapshot> = observe(id)

        /**
         * A null result from the manager becomes Failure(ManagerClosed), so a task's await never
         * returns null.
         */
        override suspend fun await(): DownloadResult = this@DefaultDownloadManager.await(id)
            ?: DownloadResult.Failure(DownloadFailure.ManagerClosed)

        override suspend fun pause(): CommandResult = this@DefaultDownloadManager.pause(id)

        override suspend fun resume(): CommandResult = this@DefaultDownloadManager.resume(id)

        override suspend fun cancel(): CommandResult = this@DefaultDownloadManager.cancel(id)

        override suspend fun retry(): CommandResult = this@DefaultDownloadManager.retry(id)
    }

    public inner class OriginPermit internal constructor(
        public val origin: String,
    ) {
        public suspend fun release() {
            // NonCancellable lets the release finish even when the calling coroutine is already
            // cancelled, so the origin is not left counted as held.
            withContext(NonCancellable) {
                releaseOrigin(origin)
            }
        }
    }

    internal data class SegmentedMetadata(
        val totalBytes: Long,
        val eTag: String?,
        val lastModified: String?,
    )

    internal class SegmentProgress(
        metadata: SegmentedMetadata,
        val ranges: List<SegmentRange>,
    ) {
        val metadata: SegmentedMetadata = metadata
        /**
         * One counter per range, matched by index with ranges.
         */
        val bytes: LongArray = LongArray(ranges.size)

        // Progress can only be reused when a validator exists and the remote file and segment layout are unchanged.
        fun canContinue(
            current: SegmentedMetadata,
            segmentCount: Int,
        ): Boolean {
            if (current.eTag == null && current.lastModified == null) {
                return false
            }
            // For example, stored (100, "a", null) with current (100, "a", null) and the same
            // segment count gives true, while a current totalBytes of 120 gives false.
            return current.eTag == metadata.eTag &&
                current.lastModified == metadata.lastModified &&
                current.totalBytes == metadata.totalBytes &&
                segmentCount == ranges.size
        }
    }

    internal data class SegmentRange(
        val start: Long,
        val endInclusive: Long,
    ) {
        /**
         * The end is inclusive, so start 0 and endInclusive 99 give a length of 100.
         */
        val length: Long = endInclusive - start + 1L
    }

    /**
     * The fields are var so a profile can be updated in place, starting with no active requests, a
     * limit of 4 and no penalty.
     */
    private data class OriginProfile(
        var activeRequests: Int = 0,
        var maxParallelRequests: Int = 4,
        var penaltyUntil: ComparableTimeMark? = null,
    )
}
