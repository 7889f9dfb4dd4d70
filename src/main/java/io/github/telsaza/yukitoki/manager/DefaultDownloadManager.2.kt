/*
 * Coordinates downloads by turning user commands and await requests into messages on an unbounded
 * inbox channel, which one coroutine drains on a single-threaded view of the IO dispatcher. The
 * maps, queues and counters below have no locking and depend on that single-threaded coordinator.
 * A caller sends a message carrying a CompletableDeferred and suspends on it, racing it against
 * completion of the root job so that a finished manager yields a rejection or a snapshot-based
 * result. State reaches callers through a StateFlow, and observe narrows it to one download.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.client.HttpClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import okio.FileSystem
import okio.Path
import kotlin.concurrent.Volatile
import kotlin.random.Random
import kotlin.time.TimeSource

internal class DefaultDownloadManager(
    private val httpClient: HttpClient,
    scope: CoroutineScope,
    private val fileSystem: FileSystem = PlatformDownloadFileSystem.default,
    private val config: DownloadManagerConfig = DownloadManagerConfig(),
    private val ioDispatcher: CoroutineDispatcher = platformIoDispatcher,
    private val timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic,
    private val random: Random = Random.Default,
    newClient: (() -> HttpClient)? = null,
) : DownloadManager {
    private val clients = ReplaceableHttpClient(httpClient, newClient)
    /**
     * The supervisor is parented to the given scope's Job, if it has one, so cancelling that scope
     * ends the manager, while a failing child does not cancel its siblings. Completion of this job
     * is also the "manager finished" signal used by awaitUnlessClosed.
     */
    private val rootJob = SupervisorJob(scope.coroutineContext[Job])
    private val internalScope = CoroutineScope(scope.coroutineContext + rootJob)
    /**
     * With unlimited capacity, trySend fails only once the channel is closed, never for lack of
     * room, and callers treat that failure as the manager being closed.
     */
    private val inbox = Channel<InternalMessage>(Channel.UNLIMITED)

    /**
     * Volatile so callers on any thread see the flag on the fast path before they touch the inbox.
     */
    @Volatile
    private var closed = false
    private var maxConcurrentDownloads = config.maxConcurrentDownloads
    /**
     * Built for every priority entry up front, so looking up a queue by priority never misses a
     * key.
     */
    private val pendingByPriority = DownloadPriority.entries.associateWith { ArrayDeque<DownloadId>() }
    private val active = linkedMapOf<DownloadId, Job>()
    private val snapshots = linkedMapOf<DownloadId, DownloadSnapshot>()
    private val resolvedDestinations = mutableMapOf<DownloadId, Path>()
    private val destinationReservations = mutableMapOf<Path, DownloadId>()
    private val terminalOrder = ArrayDeque<DownloadId>()
    private val terminalWaiters =
        mutableMapOf<DownloadId, MutableList<CompletableDeferred<DownloadResult>>>()
    private val resumeAfterPause = mutableSetOf<DownloadId>()
    private val originMutex = Mutex()
    private val originProfiles = mutableMapOf<String, OriginProfile>()
    private val serverMetadata = mutableMapOf<DownloadId, ServerMetadata>()
    private val segmentProgress = mutableMapOf<DownloadId, SegmentProgress>()
    private var draining = false
    private var shutdownReply: CompletableDeferred<Unit>? = null
    private val repliesAfterPublish = ArrayList<() -> Unit>()
    private var finishedSincePublish = 0
    private val _state = MutableStateFlow(
        DownloadManagerState(
            snapshots = emptyMap(),
            queue = emptyList(),
            active = emptySet(),
            maxConcurrentDownloads = maxConcurrentDownloads,
        ),
    )

    init {
        // The coordinator runs on a single-threaded view of the IO dispatcher.
        internalScope.launch(ioDispatcher.limitedParallelism(1)) {
            try {
                coordinatorLoop()
            } finally {
                // NonCancellable lets cleanup suspend even when the loop ended through
                // cancellation; otherwise the first suspending call in finishCoordinator would
                // throw.
                withContext(NonCancellable) { finishCoordinator() }
            }
        }
    }

    override val state: StateFlow<DownloadManagerState> = _state.asStateFlow()

    internal suspend fun submitCommand(command: DownloadCommand): CommandResult {
        if (closed) return CommandResult.Rejected.ManagerClosed
        val reply = CompletableDeferred<CommandResult>()
        // Checking closed first only saves work; this send can still fail if shutdown wins the
        // race.
        if (!inbox.trySend(InternalMessage.UserCommand(command, reply)).isSuccess) {
            return CommandResult.Rejected.ManagerClosed
        }
        return awaitUnlessClosed(reply) ?: CommandResult.Rejected.ManagerClosed
    }

    // Yields null when the manager finishes before the reply arrives.
    private suspend fun <T> awaitUnlessClosed(reply: Deferred<T>): T? =
        select {
            reply.onAwait { value -> value }
            // Fires once the root job completes, so a reply that will never come cannot leave the
            // caller suspended forever.
            rootJob.onJoin { null }
        }

    override fun observe(downloadId: DownloadId): Flow<DownloadSnapshot?> =
        _state.map { state -> state.snapshots[downloadId] }.distinctUntilChanged()

    override suspend fun await(downloadId: DownloadId): DownloadResult? {
        if (!closed) {
            val reply = CompletableDeferred<DownloadResult>()
            if (inbox.trySend(InternalMessage.AwaitTerminal(downloadId, reply)).isSuccess) {
                awaitUnlessClosed(reply)?.let { return it }
                if (!closed && rootJob.isActive) return null
            }
        }
        // Once the inbox is unusable, wait for the coordinator to finish and derive the result
        // from the last published snapshot for this id.
        rootJob.join()
        return terminalResultFromSnapshot(_state.value.snapshots[downloadId])
    }

    override suspend fun enqueue(request: DownloadRequest): DownloadTask {
        // The id is made on the caller side, so the task can be returned straight after the
        // coordinator accepts the Enqueue.
        val id = DownloadId.new()
        return when (val ack = submitCommand(DownloadCommand.Enqueue(request, id))) {
            CommandResult.Accepted -> ManagedDownloadTask(id)
            is CommandResult.Rejected -> throw DownloadRejectedException(ack.toFailure())
        }
    }
}
