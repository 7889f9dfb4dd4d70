/*
 * Holds tuning limits and a wrapper turning local IOExceptions into LocalFileException.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeoutCapability
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.headers
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.Headers
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpProtocolVersion
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.availableForRead
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.readFully
import java.io.FileNotFoundException
import java.io.IOException
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.collections.ArrayDeque
import kotlin.concurrent.Volatile
import kotlin.io.use
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okio.FileHandle
import okio.FileSystem
import okio.HashingSource
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer

private const val MAX_PARALLEL_REQUESTS_PER_ORIGIN = 4

private const val DISK_SPACE_SAFETY_MARGIN_BYTES = 10L * 1024L * 1024L

/**
 * Only IOException is rewrapped, keeping the cause; other exceptions pass unchanged.
 */
private inline fun <T> localFile(block: () -> T): T {
    return try {
        block()
    } catch (cause: IOException) {
        throw LocalFileException(cause)
    }
}

/*
 * Coordinates downloads by turning user commands and await requests into messages on an unbounded
 * inbox channel, which one coroutine drains on a single-threaded view of the IO dispatcher. The
 * maps, queues and counters below have no locking and depend on that single-threaded coordinator.
 * A caller sends a message carrying a CompletableDeferred and suspends on it, racing it against
 * completion of the root job so that a finished manager yields a rejection or a snapshot-based
 * result. State reaches callers through a StateFlow, and observe narrows it to one download.
 */
/**
 * Default engine implementation of [DownloadManager].
 *
 * Default download manager backed by a single shared Ktor [HttpClient].
 *
 * - Single stream => up to [maxConcurrentDownloads] simultaneous downloads.
 * - Single segmented download => up to the origin's parallel limit of range requests.
 */
// Queues, runs and tracks downloads. All state is owned by a single coordinator coroutine
// that reads messages from the inbox.
@OptIn(ExperimentalTime::class)
internal class DefaultDownloadManager(
    private val httpClient: HttpClient,
    scope: CoroutineScope,
    internal val fileSystem: FileSystem = PlatformDownloadFileSystem.default,
    internal val config: DownloadManagerConfig = DownloadManagerConfig(),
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
    /**
     * Unlimited capacity means trySend in sendEvent does not have to suspend or drop an event for
     * lack of room.
     */
    internal val inbox = Channel<InternalMessage>(Channel.UNLIMITED)

    /**
     * Volatile so callers on any thread see the flag on the fast path before they touch the inbox.
     */
    /**
     * Written from caller threads in shutdown and close, so the write must be visible across
     * threads.
     */
    @Volatile
    private var closed = false
    /**
     * Changed only by SetMaxConcurrentDownloads, which stores the given value as is.
     */
    /**
     * A var seeded from config. It caps how many entries active may hold while dispatchIfPossible
     * runs.
     */
    private var maxConcurrentDownloads = config.maxConcurrentDownloads
    /**
     * Built for every priority entry up front, so looking up a queue by priority never misses a
     * key.
     */
    /**
     * One FIFO per priority is created up front, so a lookup by any DownloadPriority always finds
     * a queue.
     */
    /**
     * One queue of waiting ids per priority; ids enter through enqueueIdByPriority and leave
     * through removeFromPending when paused or cancelled before starting.
     */
    /**
     * Holds one deque for every DownloadPriority entry, built eagerly so getValue never throws for
     * any request priority.
     */
    /**
     * One FIFO deque per priority, keyed in the enum's declaration order; dequeueNext scans in
     * that order, so priorities declared earlier are served first.
     */
    private val pendingByPriority = DownloadPriority.entries.associateWith { ArrayDeque<DownloadId>() }
    /**
     * These maps are not synchronized and must only be touched from the coordinator coroutine.
     */
    /**
     * Pause and cancel reach a running download only through the Job stored here.
     */
    /**
     * Maps each id to its running job. Every worker outcome removes the entry, so size counts the
     * slots in use.
     */
    /**
     * Its keys are the only source of activeIds in the published state.
     */
    private val active = linkedMapOf<DownloadId, Job>()
    /**
     * Keeps every known download in insertion order, finished ones included until removal, which
     * is why enqueue rejects a reused id.
     */
    /**
     * Holds the state of each download in insertion order. Terminal entries stay here until
     * clearFinishedDownloads removes them.
     */
    /**
     * A linked map keeps insertion order, so iteration follows the order in which downloads were
     * first added.
     */
    /**
     * Insertion-ordered, and toMap keeps that order, so the published downloads map lists ids in
     * the order they were first added.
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
    /**
     * After teardown, any deferreds still listed here are completed with null, so null means the
     * manager closed before an outcome.
     */
    // Callers waiting for a download to reach a terminal result.
    private val terminalWaiters =
        mutableMapOf<DownloadId, MutableList<CompletableDeferred<DownloadResult?>>>()
    /**
     * Holds ids whose resume arrived while still Pausing; cancel removes the id so a cancelled
     * download is not restarted.
     */
    /**
     * Ids that should go back to the queue instead of resting as Paused once their pause settles.
     */
    private val resumeAfterPause = mutableSetOf<DownloadId>()
    private val originMutex = Mutex()
    private val originProfiles = mutableMapOf<String, OriginProfile>()
    /**
     * Passed to the next worker launch for the same id. It is dropped on success, final failure or
     * cancel.
     */
    private val serverMetadata = mutableMapOf<DownloadId, ServerMetadata>()
    private val segmentProgress = mutableMapOf<DownloadId, SegmentProgress>()
    /**
     * Once set, no new work is dispatched, and the loop ends once active is empty.
     */
    /**
     * While true, failures are not retried, and retries already waiting out their delay are not
     * re-queued.
     */
    private var draining = false
    private var shutdownReply: CompletableDeferred<Unit>? = null
    /** User command replies waiting on the next published snapshot. */
    private val repliesAfterPublish = ArrayList<() -> Unit>()
    /** Finished downloads the coordinator has seen since the last full snapshot publish. */
    private var finishedSincePublish = 0
    // Republished by publishState whenever the tracked downloads change.
    private val _state = MutableStateFlow(
        DownloadManagerState(
            snapshots = emptyMap(),
            pending = emptyList(),
            active = emptySet(),
            maxConcurrentDownloads = maxConcurrentDownloads,
        ),
    )

    init {
        // The loop runs under rootJob, so cancelling rootJob stops the coordinator.
        // The coordinator runs on a single-threaded view of the IO dispatcher.
        internalScope.launch(ioDispatcher.limitedParallelism(1)) {
            try {
                coordinatorLoop()
            } finally {
                // NonCancellable lets cleanup suspend even when the loop ended through
                // cancellation; otherwise the first suspending call in settleAfterTeardown would
                // throw.
                withContext(NonCancellable) { settleAfterTeardown() }
            }
        }
    }

    /**
     * Callers get a read-only view, so only _state can change the published state.
     */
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

    override fun observe(downloadId: DownloadId): Flow<DownloadSnapshot> =
        _state.mapNotNull { state -> state.snapshots[downloadId] }.distinctUntilChanged()

    override suspend fun await(downloadId: DownloadId): DownloadResult {
        if (!closed) {
            val reply = CompletableDeferred<DownloadResult?>()
            if (inbox.trySend(InternalMessage.AwaitTerminal(downloadId, reply)).isSuccess) {
                awaitUnlessClosed(reply)?.let { return it }
                if (!closed && rootJob.isActive) return DownloadResult.Failure(DownloadFailure.ManagerClosed)
            }
        }
        // Once the inbox is unusable, wait for the coordinator to finish and derive the result
        // from the last published snapshot for this id.
        rootJob.join()
        return terminalResultFromSnapshot(_state.value.snapshots[downloadId])
            ?: DownloadResult.Failure(DownloadFailure.ManagerClosed)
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

    /*
     * Runs a download manager as one coordinator coroutine that owns every queue and map and takes
     * messages from an unbounded channel, so public calls only post commands and wait for replies. The
     * loop handles messages in batches, starts queued work after each one, then publishes state and
     * only afterwards completes the replies held back for that batch. Shutdown drains the queues,
     * cancels work that is not running, and ends the loop once no active jobs remain.
     */
    /**
     * Gets a fresh id and a deferred for the final result; an immediate rejection becomes a
     * Failure, otherwise the call waits for the terminal result.
     */
    override suspend fun download(request: DownloadRequest): DownloadResult {
        val terminal = CompletableDeferred<DownloadResult?>()
        val command = DownloadCommand.Enqueue(request, DownloadId.new(), terminal)
        val ack = submitCommand(command)
        if (ack is CommandResult.Rejected) {
            return DownloadResult.Failure(ack.toFailure())
        }
        return awaitUnlessClosed(terminal)
            ?: DownloadResult.Failure(DownloadFailure.ManagerClosed)
    }

    private fun CommandResult.Rejected.toFailure(): DownloadFailure =
        when (this) {
            is CommandResult.Rejected.Failed -> failure
            CommandResult.Rejected.ManagerClosed -> DownloadFailure.ManagerClosed
            else -> DownloadFailure.Unexpected(toString())
        }

    override suspend fun pause(downloadId: DownloadId): CommandResult =
        submitCommand(DownloadCommand.Pause(downloadId))

    override suspend fun resume(downloadId: DownloadId): CommandResult =
        submitCommand(DownloadCommand.Resume(downloadId))

    override suspend fun cancel(downloadId: DownloadId): CommandResult =
        submitCommand(DownloadCommand.Cancel(downloadId))

    override suspend fun retry(downloadId: DownloadId): CommandResult =
        submitCommand(DownloadCommand.Retry(downloadId))

    override suspend fun moveWithinPriority(
        downloadId: DownloadId,
        newPosition: Int,
    ): CommandResult {
        return submitCommand(
            DownloadCommand.MoveWithinPriority(downloadId, newPosition),
        )
    }

    override suspend fun pauseAll(): CommandResult = submitCommand(DownloadCommand.PauseAll)

    override suspend fun resumeAll(): CommandResult = submitCommand(DownloadCommand.ResumeAll)

    override suspend fun cancelAll(): CommandResult = submitCommand(DownloadCommand.CancelAll)

    override suspend fun retryAllFailed(): CommandResult =
        submitCommand(DownloadCommand.RetryAllFailed)

    override suspend fun setMaxConcurrentDownloads(max: Int): CommandResult {
        // Checked before anything is queued, so a value of 0 throws and never reaches the
        // coordinator.
        require(max >= 1) { "max must be >= 1" }
        return submitCommand(DownloadCommand.SetMaxConcurrentDownloads(max))
    }

    override suspend fun remove(
        downloadId: DownloadId,
        deleteFile: Boolean,
    ): CommandResult =
        submitCommand(DownloadCommand.Remove(downloadId, deleteFile))

    override suspend fun clearFinished(): CommandResult = submitCommand(DownloadCommand.ClearFinished)

    override suspend fun shutdown(cancelActive: Boolean) {
        // Set before posting, so the flag is already up while the manager drains.
        closed = true
        val reply = CompletableDeferred<Unit>()
        val sent = inbox.trySend(InternalMessage.Shutdown(cancelActive, reply)).isSuccess
        if (sent) {
            // Returns when the coordinator replies or when rootJob finishes first, so a dead
            // coordinator cannot hang this call.
            select {
                reply.onAwait { }
                rootJob.onJoin { }
            }
        }
        // Runs whether or not the message was posted, so the scope always ends cancelled.
        rootJob.cancelAndJoin()
    }

    /**
     * Cancels at once, with no draining and no wait.
     */
    override fun close() {
        closed = true
        rootJob.cancel()
    }

    fun closeHttpClient() {
        clients.close()
    }

    private suspend fun coordinatorLoop() {
        // Each batch starts with a suspending receive, then takes more with tryReceive. With 300
        // messages queued, the counter reaches 256 on the 256th, so the first batch handles 256
        // and the second handles 44.
        for (first in inbox) {
            var message: InternalMessage? = first
            var handledInBatch = 0
            while (message != null) {
                // Publishes before Remove or ClearFinished, so finished downloads counted since
                // the last publish show up in a snapshot before they are dropped.
                if (finishedSincePublish > 0 && forgetsFinished(message)) {
                    publishAndReply()
                }
                handleMessage(message)
                if (!draining) {
                    dispatchIfPossible()
                }
                if (draining && active.isEmpty()) break
                // A retention limit below 1 means no limit.
                val retentionFull = config.maxRetainedFinished in 1..finishedSincePublish
                if (retentionFull ||
                    ++handledInBatch >= MAX_BATCH_BEFORE_PUBLISH
                ) {
                    break
                }
                message = inbox.tryReceive().getOrNull()
            }
            publishAndReply()
            // Ends only after the last publish, so pending replies are still completed.
            if (draining && active.isEmpty()) break
        }
    }

    private fun publishAndReply() {
        // Reply closures run after the publish, so a caller's command is already reflected in
        // published state when it resumes.
        publishState()
        finishedSincePublish = 0
        completeRepliesAfterPublish()
    }

    private fun forgetsFinished(message: InternalMessage): Boolean =
        message is InternalMessage.UserCommand &&
            (message.command is DownloadCommand.Remove || message.command is DownloadCommand.ClearFinished)

    private fun handleMessage(message: InternalMessage) {
        when (message) {
            is InternalMessage.UserCommand -> handleUserCommand(message)
            is InternalMessage.WorkerEvent -> handleWorkerEvent(message.event)
            is InternalMessage.AwaitTerminal -> handleAwaitTerminal(message)
            is InternalMessage.RetryReady -> handleRetryReady(message.id)
            is InternalMessage.Shutdown -> beginShutdown(message)
        }
    }

    private fun <T> replyAfterPublish(
        reply: CompletableDeferred<T>,
        value: T,
    ) {
        repliesAfterPublish.add { reply.complete(value) }
    }

    @JvmName("replyAfterPublishTo")
    private fun <T> CompletableDeferred<T>.replyAfterPublish(value: T) = replyAfterPublish(this, value)

    private fun completeRepliesAfterPublish() {
        repliesAfterPublish.forEach { it.invoke() }
        repliesAfterPublish.clear()
    }

    /**
     * An unknown id gets null and a finished one gets its result, both after the next publish;
     * otherwise the reply waits in terminalWaiters.
     */
    private fun handleAwaitTerminal(message: InternalMessage.AwaitTerminal) {
        val snap = snapshots[message.id]
        if (snap == null) {
            replyAfterPublish(message.reply, null)
            return
        }
        terminalResultFromSnapshot(snap)?.let { result ->
            replyAfterPublish(message.reply, result)
            return
        }
        terminalWaiters.getOrPut(message.id) { mutableListOf() }.add(message.reply)
    }

    private fun beginShutdown(message: InternalMessage.Shutdown) {
        draining = true
        shutdownReply = message.reply
        // Queued ids are dropped, so nothing can be dispatched while draining.
        pendingByPriority.values.forEach { it.clear() }
        // The ids are first gathered into a list, so snapshots is not being iterated while its
        // entries are rewritten. This covers downloads that are neither running nor terminal.
        snapshots.values
            .filter { it.id !in active && !isTerminal(it.state) }
            .map { it.id }
            .forEach { id ->
                val snap = snapshots[id] ?: return@forEach
                deletePartialAfterCancel(id, snap)
                snapshots[id] = snap.copy(state = DownloadState.Cancelled)
                completeWaiters(id, DownloadResult.Cancelled)
                markTerminal(id)
            }
        // Without cancelActive, running jobs finish on their own and the loop exits once active
        // empties.
        if (message.cancelActive) {
            active.values.forEach { job ->
                job.cancel(DownloadCancelledException)
            }
        }
    }


    /*
     * Runs a registry of downloads where user commands arrive as InternalMessage.UserCommand, are sent
     * by kind to per-command methods, and each answer goes back through the message's reply. Each
     * download is a DownloadSnapshot keyed by id. pendingByPriority holds ids waiting to start, active
     * holds running jobs, and terminalOrder and terminalWaiters track finished ids and callers
     * awaiting outcomes. Pause and cancel on a running download only set an intermediate state and
     * cancel its job, while queued or paused ones change at once. settleAfterTeardown ends the
     * lifecycle, and once it sets draining every later user command is rejected.
     */
    suspend fun settleAfterTeardown() {
        draining = true
        // The list copy is joined because active may change while leftover messages are handled.
        active.values.toList().joinAll()

        // Handle messages that arrived while the workers were finishing.
        while (true) {
            // tryReceive never suspends, so the loop ends as soon as the inbox is momentarily
            // empty.
            val message = inbox.tryReceive().getOrNull() ?: break
            handleMessage(message)
        }

        // Bookkeeping is cleared only after the leftover messages ran, so their handlers still saw
        // the jobs and queues.
        active.clear()
        resumeAfterPause.clear()
        pendingByPriority.values.forEach { it.clear() }

        // Downloads still not terminal, such as Queued or Paused ones, lose their partial file and
        // are finished as cancelled.
        val unfinished = unfinishedIds()
        for (id in unfinished) {
            val snapshot = snapshots[id] ?: continue
            deletePartialAfterCancel(id, snapshot)
            finishCancelled(id, snapshot)
        }

        val outstandingWaiters = terminalWaiters.values.flatten()
        for (waiter in outstandingWaiters) {
            waiter.replyAfterPublish(null)
        }
        terminalWaiters.clear()

        // The pending shutdown request is answered with Unit and cleared so it is not answered
        // again.
        val reply = shutdownReply
        if (reply != null) reply.replyAfterPublish(Unit)
        shutdownReply = null

        publishAndReply()
    }

    private fun handleUserCommand(message: InternalMessage.UserCommand) {
        if (draining) {
            message.reply.replyAfterPublish(CommandResult.Rejected.ManagerClosed)
            return
        }
        val result = when (val command = message.command) {
            is DownloadCommand.Enqueue -> enqueueDownload(command)
            is DownloadCommand.Pause -> pauseDownload(command.id)
            is DownloadCommand.Resume -> resumeDownload(command.id)
            is DownloadCommand.Cancel -> cancelDownload(command.id)
            // Bulk commands run the single-id method over each unfinished id and always answer
            // Accepted, ignoring each per-id result.
            DownloadCommand.PauseAll -> {
                unfinishedIds().forEach { pauseDownload(it) }
                CommandResult.Accepted
            }
            DownloadCommand.ResumeAll -> {
                unfinishedIds().forEach { resumeDownload(it) }
                CommandResult.Accepted
            }
            DownloadCommand.CancelAll -> {
                unfinishedIds().forEach { cancelDownload(it) }
                CommandResult.Accepted
            }
            is DownloadCommand.Retry -> retryDownload(command.id)
            // Only Failed snapshots are retried here, not Cancelled ones, although retryDownload
            // accepts both; ids are collected into a list first because retry rewrites snapshots.
            DownloadCommand.RetryAllFailed -> {
                snapshots.values
                    .filter { it.state is DownloadState.Failed }
                    .map { it.id }
                    .forEach { retryDownload(it) }
                CommandResult.Accepted
            }
            is DownloadCommand.MoveWithinPriority -> moveWithinPriorityDownload(command.id, command.newPosition)
            is DownloadCommand.SetMaxConcurrentDownloads -> {
                maxConcurrentDownloads = command.max
                CommandResult.Accepted
            }
            is DownloadCommand.Remove -> removeDownload(command.id, command.deleteFile)
            DownloadCommand.ClearFinished -> clearFinishedDownloads()
        }
        // Every branch is answered here, after its changes to the maps were made.
        message.reply.replyAfterPublish(result)
    }

    private fun enqueueDownload(command: DownloadCommand.Enqueue): CommandResult {
        if (command.id in snapshots) {
            return CommandResult.Rejected.Failed(
                DownloadFailure.Unexpected("Duplicate download id: ${command.id}")
            )
        }
        val destination = try {
            // Reserving before storing anything means a reservation error leaves no snapshot,
            // queue entry or waiter behind.
            reserveDestination(command.request, command.id, true)
        } catch (t: Throwable) {
            return CommandResult.Rejected.Failed(t.toReservationFailure())
        }
        snapshots[command.id] = DownloadSnapshot(
            id = command.id,
            request = command.request,
            state = DownloadState.Queued,
            attempts = 0,
            queuePosition = null,
            resolvedDestination = destination
        )
        enqueueIdByPriority(command.id, command.request.priority)
        // The optional outcome deferred is registered only once the download is accepted.
        command.outcome?.let { terminalWaiters.getOrPut(command.id) { mutableListOf() }.add(it) }
        return CommandResult.Accepted
    }

    /**
     * DownloadFileExistsException keeps its path, IOException and IllegalStateException become
     * FileSystem, anything else Unexpected, with fallback text when there is no message.
     */
    private fun Throwable.toReservationFailure(): DownloadFailure {
        val message = this.message ?: "Unable to reserve the download destination"
        return when (this) {
            is DownloadFileExistsException -> DownloadFailure.AlreadyExists(path)
            is IOException, is IllegalStateException -> DownloadFailure.FileSystem(message)
            else -> DownloadFailure.Unexpected(message)
        }
    }

    /**
     * Follows snapshot order, so bulk commands visit downloads in the order they were first
     * enqueued.
     */
    private fun unfinishedIds(): List<DownloadId> =
        snapshots.values
            .filterNot { isTerminal(it.state) }
            .map { it.id }

    private fun retryDownload(id: DownloadId): CommandResult {
        val snapshot = snapshots[id] ?: return CommandResult.Rejected.NotFound
        // Succeeded and every live state are rejected with their current state.
        if (snapshot.state !is DownloadState.Failed && snapshot.state !is DownloadState.Cancelled) {
            return CommandResult.Rejected.InvalidState(snapshot.state)
        }
        val destination = try {
            reserveDestination(snapshot.request, id)
        } catch (t: Throwable) {
            return CommandResult.Rejected.Failed(t.toReservationFailure())
        }
        // attempts restarts at zero while queuePosition and request carry over from the
        // earlier attempt.
        snapshots[id] = snapshot.copy(
            state = DownloadState.Queued,
            attempts = 0,
            resolvedDestination = destination
        )
        terminalOrder.remove(id)
        enqueueIdByPriority(id, snapshot.request.priority)
        return CommandResult.Accepted
    }

    private fun pauseDownload(id: DownloadId): CommandResult {
        val snapshot = snapshots[id] ?: return CommandResult.Rejected.NotFound
        return when (snapshot.state) {
            DownloadState.Queued -> {
                removeFromPending(id)
                snapshots[id] = snapshot.copy(state = DownloadState.Paused)
                CommandResult.Accepted
            }
            // The job is cancelled with PauseCancellationException, a marker distinct from the
            // DownloadCancelledException used by cancel.
            DownloadState.Starting, is DownloadState.Running -> {
                snapshots[id] = snapshot.copy(state = DownloadState.Pausing)
                active[id]?.cancel(PauseCancellationException)
                CommandResult.Accepted
            }
            // Repeated pauses change nothing and are accepted, so PauseAll can run over mixed
            // states.
            DownloadState.Pausing, DownloadState.Paused -> CommandResult.Accepted
            else -> CommandResult.Rejected.InvalidState(snapshot.state)
        }
    }

    private fun resumeDownload(id: DownloadId): CommandResult {
        val snapshot = snapshots[id] ?: return CommandResult.Rejected.NotFound
        return when (snapshot.state) {
            DownloadState.Paused -> {
                snapshots[id] = snapshot.copy(state = DownloadState.Queued)
                enqueueIdByPriority(id, snapshot.request.priority)
                CommandResult.Accepted
            }
            // A Pausing download cannot be requeued until its job ends, so the id is only
            // remembered.
            DownloadState.Pausing -> {
                resumeAfterPause += id
                CommandResult.Accepted
            }
            // Resume on an already live download is a no-op.
            DownloadState.Queued, DownloadState.Starting,
            is DownloadState.Running -> CommandResult.Accepted
            else -> CommandResult.Rejected.InvalidState(snapshot.state)
        }
    }

    private fun cancelDownload(id: DownloadId): CommandResult {
        val snapshot = snapshots[id] ?: return CommandResult.Rejected.NotFound
        return when (snapshot.state) {
            // These have no job, so they finish here directly and waiters receive Cancelled.
            DownloadState.Queued, DownloadState.Paused -> {
                removeFromPending(id)
                deletePartialAfterCancel(id, snapshot)
                snapshots[id] = snapshot.copy(state = DownloadState.Cancelled)
                serverMetadata.remove(id)
                segmentProgress.remove(id)
                completeWaiters(id, DownloadResult.Cancelled)
                markTerminal(id)
                CommandResult.Accepted
            }
            // Dropping the id from resumeAfterPause stops a pending resume from reviving a
            // download that is being cancelled.
            DownloadState.Starting, is DownloadState.Running,
            DownloadState.Pausing -> {
                snapshots[id] = snapshot.copy(state = DownloadState.Cancelling)
                resumeAfterPause.remove(id)
                active[id]?.cancel(DownloadCancelledException)
                CommandResult.Accepted
            }
            // Cancelling a finished or already cancelling download changes nothing and still
            // reports Accepted.
            DownloadState.Cancelling, is DownloadState.Succeeded,
            is DownloadState.Failed -> CommandResult.Accepted
            DownloadState.Cancelled -> CommandResult.Accepted
        }
    }

    private fun removeDownload(id: DownloadId, deleteFile: Boolean): CommandResult {
        val snapshot = snapshots[id] ?: return CommandResult.Rejected.NotFound
        // Live downloads are refused with their current state.
        if (!isTerminal(snapshot.state)) {
            return CommandResult.Rejected.InvalidState(snapshot.state)
        }

        if (deleteFile) {
            // Only a Succeeded state carries a file, so a failed or cancelled entry is forgotten
            // without touching disk; mustExist false makes an already missing file no error.
            val path = (snapshot.state as? DownloadState.Succeeded)?.file?.path
            if (path != null) {
                try {
                    fileSystem.delete(path, mustExist = false)
                } catch (t: Throwable) {
                    // Keep the entry when the file could not be deleted.
                    return CommandResult.Rejected.Failed(
                        DownloadFailure.FileSystem(t.message ?: "Unable to delete completed file")
                    )
                }
            }
        }

        forgetDownload(id)
        return CommandResult.Accepted
    }


    /*
     * Runs a bounded download queue. Pending ids wait in per-priority deques, and dispatchIfPossible
     * turns them into coroutine jobs up to a concurrency limit. Worker outcomes come back as
     * InternalEvent values to handleWorkerEvent, which updates each snapshot, cleans partial and
     * segment files, and settles waiters. Failed downloads may re-enter through a delayed RetryReady
     * message to the coordinator loop
     * that calls handleRetryReady. All bookkeeping lives in plain mutable collections, and nothing
     * here synchronises access to them.
     */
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

                    is DownloadState.Pausing ->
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
            scheduleRetry(retryDelay, id)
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

    /*
     * Downloads one request into a partial file derived from the final path and id, checks it, and
     * moves it into place. runWorker drives a single job: it prepares the parent directory, calls
     * writeDownloadToPath, checks the checksum and size, finalizes the file and reports one outcome
     * event. writeDownloadToPath chooses between a segmented write and streaming, and decides whether
     * an existing partial file can be resumed. streamToPartial waits out the origin's back-off and
     * streams the response under the configured idle timeout. Paused, cancelled and failed jobs each
     * map to their own event, and coroutine cancellation is rethrown after it is reported.
     */
    /**
     * Sends exactly one of Succeeded, Paused, Cancelled or Failed for id. Only coroutine
     * cancellation propagates to the caller.
     */
    private suspend fun runWorker(
        id: DownloadId,
        request: DownloadRequest,
        finalPath: Path,
        knownMetadata: ServerMetadata?,
        segmentProgress: SegmentProgress?,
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

            val checksumVerifiedInStream = writeDownloadToPath(id, request, partialPath, knownMetadata, segmentProgress)

            val expectedChecksum = request.expectedChecksum
            if (expectedChecksum != null) {
                // A checksum already validated while streaming is not checked again.
                if (!checksumVerifiedInStream) {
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
                finalizePartialFile(partialPath, finalPath, request.effectiveOverwritePolicy(), id)
            } catch (cause: IOException) {
                throw LocalFileException(cause)
            }
            // Recorded only once the file is in its final place, so failed attempts never count as
            // origin successes.
            recordOriginSuccess(originKey(request.url))

            sendEvent(InternalEvent.Succeeded(id, DownloadedFile(finalPath, bytesDownloaded)))
        } catch (failure: Throwable) {
            when (failure) {
                is PauseCancellationException -> sendEvent(InternalEvent.Paused(id))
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
        id: DownloadId,
        request: DownloadRequest,
        partialPath: Path,
        knownMetadata: ServerMetadata?,
        segmentProgress: SegmentProgress?,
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
        id: DownloadId,
        request: DownloadRequest,
        partialPath: Path,
        knownMetadata: ServerMetadata?,
        resumeBytes: Long,
    ): Boolean {
        val origin = originKey(request.url)
        // Wait out any back-off penalty for this origin before requesting.
        awaitOriginPenalty(origin)

        // The lambda captures resumeBytes and knownMetadata and runs streamToPartialConfigure on
        // the builder it receives as this.
        val statement = DownloadStatement(url = request.url) {
            streamToPartialConfigure(request, resumeBytes, knownMetadata)
        }
        val idleTimeout = config.idleTimeout
        return executeWithResponseTimeout(statement, idleTimeout) { response ->
            response.streamToPartial(this, knownMetadata, resumeBytes, id, partialPath, request)
        }
    }

    /*
     * Fetches a request as parallel byte ranges written into a sibling segments file, then moves that
     * file over the partial path and checks its size. The segment count comes from the fetched
     * metadata total and a per-origin recommendation. Saved SegmentProgress is reused only when it
     * still matches that metadata and count and the segments file exists. Local I/O errors are
     * rethrown as LocalFileException, and a 429 response records a limit for the origin, waits, and
     * retries with fewer segments.
     */
    /**
     * Downloads the request as parallel byte ranges into a segments file and moves it over
     * [partialPath]. Returns false when a segmented download is not possible.
     */
    private suspend fun writeSegmentedDownloadToPath(
        id: DownloadId,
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
        var desiredSegments = resolveSegmentCount(request.segmentation, metadata.totalBytes).toLong().coerceAtMost(metadata.totalBytes).toInt().coerceAtLeast(1)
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
                sendEvent(InternalEvent.SegmentsStarted(id, it))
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

    /**
     * Starts one child of [scope] per range that still has bytes to fetch. Each child resumes after
     * the bytes already counted for its range in [segments] and reports its progress through
     * reportSegmentProgress.
     */
    private fun writeSegmentRanges(
        segments: SegmentProgress,
        scope: CoroutineScope,
        request: DownloadRequest,
        metadata: SegmentedMetadata,
        fileHandle: FileHandle,
        progressMutex: Mutex,
        progressReporter: ProgressReporter,
        id: DownloadId,
    ) {
        segments.ranges.forEachIndexed { index, range ->
            val alreadyWritten = segments.bytes[index]
            if (alreadyWritten >= range.length) return@forEachIndexed
            val remaining = SegmentRange(range.start + alreadyWritten, range.endInclusive)
            scope.launch {
                downloadSegment(request, metadata, remaining, fileHandle) { bytesThisAttempt ->
                    reportSegmentProgress(
                        bytesThisAttempt, progressMutex, segments, index, alreadyWritten,
                        progressReporter, this@DefaultDownloadManager, id,
                    )
                }
            }
        }
    }


    /*
     * Per-origin throttling profiles sit behind a separate mutex. A permit is granted only while the
     * origin is below its parallel limit and outside any penalty window. A rate limit halves the limit
     * and extends the penalty, while a success raises the limit by one, up to four. Time and jitter
     * come from the injected time source and Random, so tests can control both.
     */
    // Walks the cause chain looking for an HTTP failure.
    private fun Throwable.findDownloadHttpException(): DownloadHttpException? {
        var current: Throwable? = this
        while (current != null) {
            // Returns the first match walking outward from this throwable, so an outer HTTP
            // exception wins over one nested deeper.
            if (current is DownloadHttpException) return current
            current = current.cause
        }
        return null
    }

    private fun computeAdaptiveRateLimitDelay(segmentCount: Int): Duration {
        // For example, 3 segments give 2250 ms plus 0 to 749 ms of jitter. With 20 or more
        // segments the total hits the 15000 ms cap.
        val baseDelayMillis = 750L * segmentCount
        val jitterMillis = random.nextLong(0, 750)
        return (baseDelayMillis + jitterMillis).coerceAtMost(15_000L).milliseconds
    }

    private fun segmentsPathFor(partialPath: Path): Path = (partialPath.toString() + ".seg").toPath()

    /**
     * Each pass decides under the lock, but the delay runs outside it, so other origins and
     * callers are not blocked while this one waits.
     */
    private suspend fun acquireOriginPermit(origin: String): OriginPermit {
        while (true) {
            val waitDuration =
                originMutex.withLock {
                    val currentTime = timeSource.markNow()
                    val profile = originProfiles.getOrPut(origin) { OriginProfile() }
                    val penalty = profile.penaltyUntil
                    when {
                        // The wait is the time left in the penalty window.
                        penalty != null && penalty > currentTime -> penalty - currentTime
                        // At the limit, this polls every 50 ms until a slot frees up.
                        profile.activeRequests >= profile.maxParallelRequests -> 50.milliseconds
                        else -> {
                            profile.activeRequests++
                            return OriginPermit(origin)
                        }
                    }
                }
            // The 1 ms floor keeps a zero wait from spinning the loop without yielding.
            delay(waitDuration.coerceAtLeast(1.milliseconds))
        }
    }

    /**
     * For example, 8 desired with a limit of 2 gives 2. Under a penalty it gives 1, and a request
     * for 0 is raised to 1.
     */
    private suspend fun recommendedSegmentCount(
        origin: String,
        desiredSegments: Int,
    ): Int =
        originMutex.withLock {
            val currentTime = timeSource.markNow()
            val profile = originProfiles.getOrPut(origin) { OriginProfile() }
            val underPenalty = profile.penaltyUntil?.let { it > currentTime } ?: false
            val pressureCap = if (underPenalty) 1 else profile.maxParallelRequests
            minOf(desiredSegments, pressureCap).coerceAtLeast(1)
        }

    private suspend fun recordOriginRateLimit(
        origin: String,
        segmentCount: Int,
        retryDelay: Duration,
    ) = originMutex.withLock {
        val profile = originProfiles.getOrPut(origin) { OriginProfile() }
        // For example, a limit of 4 with 3 segments gives a baseline of 3, which halves to 1. The
        // floor keeps the limit at least 1.
        val baseline = minOf(profile.maxParallelRequests, segmentCount)
        profile.maxParallelRequests = (baseline / 2).coerceAtLeast(1)
        val candidate = timeSource.markNow() + retryDelay
        // Keeps the later of the existing and new penalty ends, so a shorter retry delay never
        // cuts an active penalty short.
        profile.penaltyUntil =
            profile.penaltyUntil?.let { existing ->
                if (candidate > existing) candidate else existing
            } ?: candidate
    }

    /**
     * Only known origins are raised, since no profile is created here.
     */
    private suspend fun recordOriginSuccess(origin: String) {
        originMutex.withLock {
            originProfiles[origin]?.let { profile ->
                profile.maxParallelRequests = min(profile.maxParallelRequests + 1, MAX_PARALLEL_REQUESTS_PER_ORIGIN)
            }
        }
    }

    /**
     * Returns once the origin has no profile, no penalty, or a penalty that has already passed.
     */
    private suspend fun awaitOriginPenalty(origin: String) {
        while (true) {
            val wait =
                originMutex.withLock {
                    val currentTime = timeSource.markNow()
                    val penalty = originProfiles[origin]?.penaltyUntil
                    val pending = penalty?.takeIf { it > currentTime }
                    pending?.let { it - currentTime }
                } ?: return
            delay(wait.coerceAtLeast(1.milliseconds))
        }
    }

    /**
     * Releasing in NonCancellable lets releaseOriginPermit run even when the caller's coroutine is
     * cancelled.
     */
    /**
     * Ties a permit to the origin it was taken for, so that releaseOriginPermit gets back the same
     * origin.
     */
    private inner class OriginPermit(
        private val origin: String,
    ) {
        suspend fun release() {
            // Runs even when the caller is cancelled so the permit is always handed back.
            // NonCancellable lets the release finish even when the calling coroutine is already
            // cancelled, so the origin is not left counted as held.
            withContext(NonCancellable) {
                releaseOriginPermit(origin)
            }
        }
    }

    // Gives the origin's permit back under originMutex, freeing one of its parallel slots.
    private suspend fun releaseOriginPermit(origin: String) {
        originMutex.withLock {
            originProfiles[origin]?.let { it.activeRequests-- }
        }
    }

    /*
     * Decides whether a URL can be downloaded as parallel byte-range segments and, if so, learns its
     * total size and validators. `fetchSegmentedMetadata` sends a HEAD request and reads the
     * status and headers. Where that answer is unusable, it falls back to `fetchRangeProbeMetadata`,
     * which sends a one-byte range request and demands a 206. Both probes reject the response when
     * `prefersSingleStream` says so, and both report the eTag and Last-Modified through
     * `publishSegmentedMetadata` before returning them. A null result means segmentation is not
     * possible; under `MaxSegments` some failures throw instead.
     */

    /**
     * Probe a URL for segmentation support.
     * Accepts a 2xx response that advertises byte ranges and a positive Content-Length;
     * otherwise falls back to a range probe.
     */
    private suspend fun fetchSegmentedMetadata(
        id: DownloadId,
        request: DownloadRequest,
        responseTimeout: Duration,
    ): SegmentedMetadata? {
        // `fetchSegmentedMetadataConfigure` sends a HEAD without a range, so Content-Length is the
        // size of the whole file.
        val statement = DownloadStatement(request.url) {
            fetchSegmentedMetadataConfigure(request)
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
        id: DownloadId,
        request: DownloadRequest,
        responseTimeout: Duration,
    ): SegmentedMetadata? {
        val statement = DownloadStatement(request.url) {
            // Asks for the first byte, so a real partial response is distinguishable from a server
            // that ignores the range.
            fetchRangeProbeMetadataConfigure(request)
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

    /*
     * Downloads one byte range of a remote file into a shared file handle while holding a per-origin
     * permit. downloadSegment builds a ranged GET with conditional headers, checks that the 206
     * response still matches the known validators, length and range, then streams the body to the file
     * at the segment's offset, reporting cumulative progress. The permit from acquireOriginPermit is
     * handed back through OriginPermit.release in a finally block. Small helpers publish learned
     * validators and read the total size out of a Content-Range header.
     */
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
            headers { appendCallerHeaders(request) }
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
                        code = response.status.value,
                        message = response.status.description,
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

    /**
     * Only the overall request deadline is raised to an infinite timeout, so a long transfer is not
     * cut off by it. Other timeouts are left untouched.
     */
    private fun HttpRequestBuilder.disableTotalRequestTimeout() {
        // Engines that lack timeout support are left unchanged.
        if (HttpTimeoutCapability !in httpClient.engine.supportedCapabilities) return
        timeout {
            requestTimeoutMillis = HttpTimeoutConfig.INFINITE_TIMEOUT_MS
        }
    }


    /*
     * Holds the request, body-reading and verification helpers of a download manager built on Ktor and
     * Okio. Each request borrows a client generation from `clients`, runs under an optional response
     * timeout, and on a header timeout or stall swaps that generation out before rethrowing. A
     * generation is always released after use. Bodies are read in buffer-sized chunks with an idle
     * timeout. Byte ranges split a known total size, ranged responses are checked against
     * Content-Range, and finished files are hashed and compared with the expected digest.
     */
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
                        // When it fires, its exception fails this scope, which cancels the waiting
                        // `execute`.
                        val responseTimer =
                            launch {
                                delay(timeout)
                                throw ResponseHeadTimeoutException(timeout)
                            }
                        try {
                            // `block` runs inside `execute`, so the body streams as it arrives.
                            statement.execute { response ->
                                // Cancelling here, before `block`, keeps the header timer from cutting
                                // into the body read that `block` performs.
                                responseTimer.cancel()
                                block(response)
                            }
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

    @JvmName("executeStatementWithResponseTimeout")
    private suspend fun <T> executeWithResponseTimeout(
        statement: DownloadStatement,
        timeout: Duration,
        block: suspend (HttpResponse) -> T,
    ): T = statement.executeWithResponseTimeout(timeout, block)

    /**
     * Returns the byte count placed at the start of `buffer`, or a non-positive value from the
     * first read, which the caller treats as end of stream.
     */
    internal suspend fun readWithIdleTimeout(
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
                expected = range.length,
                actual = (actualEndInclusive ?: -1L) - (actualStart ?: 0L) + 1L,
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
                expected = checksum.expectedHex,
                actual = actualHex,
            )
        }
    }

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
        when (overwritePolicy) {
            OverwritePolicy.REPLACE -> {
                // REPLACE accepts an existing file on disk but still refuses a path that another
                // download has reserved.
                if (reservedByOther != null) throw DownloadFileExistsException(basePath)
                return basePath
            }
            OverwritePolicy.FAIL_IF_EXISTS -> {
                if (fileSystem.exists(basePath) || reservedByOther != null) throw DownloadFileExistsException(basePath)
                return basePath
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
    internal fun requireDiskSpace(path: Path, requiredBytes: Long) {
        val available = PlatformSpaceChecker.getUsableSpace(path)
        // Example: requiredBytes of 5 MiB needs at least 15 MiB usable.
        if (available != -1L && available < (requiredBytes + DISK_SPACE_SAFETY_MARGIN_BYTES)) {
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
        // LocalFileException wraps local file errors, so it is read like FileNotFoundException.
        return when (throwable) {
            is DownloadHttpException -> DownloadFailure.HttpStatus(throwable.code, throwable.message, throwable.retryAfter)
            is HttpRequestTimeoutException -> DownloadFailure.Timeout(throwable.message ?: "Request timeout")
            is DownloadStallException -> DownloadFailure.Timeout(throwable.message ?: "Download stalled")
            is ResponseHeadTimeoutException -> DownloadFailure.Timeout(throwable.message ?: "Response timed out")
            is TimeoutCancellationException -> DownloadFailure.Timeout(throwable.message ?: "Response timed out")
            is ConnectTimeoutException -> DownloadFailure.Timeout(throwable.message ?: "Connection timed out")
            is SocketTimeoutException -> DownloadFailure.Timeout(throwable.message ?: "Socket timed out")
            is SizeMismatchException -> DownloadFailure.SizeMismatch(throwable.expected, throwable.actual)
            is DownloadFileExistsException -> DownloadFailure.AlreadyExists(throwable.path)
            is DiskNoSpaceException -> DownloadFailure.NoSpace(path, throwable.message ?: "Not enough disk space")
            is ChecksumMismatchException -> DownloadFailure.ChecksumMismatch(throwable.expected, throwable.actual)
            is ServerFileChangedException -> DownloadFailure.ServerChanged(throwable.message ?: "Server file changed mid-download")
            is FileNotFoundException, is LocalFileException -> {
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

    @JvmName("isTerminalState")
    private fun isTerminal(state: DownloadState): Boolean = state.isTerminal()

    internal fun sendEvent(event: InternalEvent) {
        // The result of trySend is not checked.
        inbox.trySend(InternalMessage.WorkerEvent(event))
    }


    /*
     * Tracks downloads under a concurrency cap and builds the Ktor requests their transfers send.
     * Snapshots, active jobs and waiters for a terminal result live in mutable maps, and publishState
     * folds them into one state value after rewriting each snapshot's queue position from the pending
     * list. The request helpers pair an HTTP method with headers: a HEAD or a one-byte ranged GET for
     * metadata, a ranged GET per segment, and a GET that resumes after bytes already written. Every
     * header set starts with appendCallerHeaders and appendIdentityEncodingIfAbsent, and the two
     * transfer requests also lift the total request timeout.
     */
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
        val pendingIndexById = HashMap<DownloadId, Int>(pending.size)
        // Maps each pending id to its zero-based index, so with pending [a, b] id b gets position
        // 1, and each snapshot then costs one lookup.
        pending.forEachIndexed { index, item -> pendingIndexById[item] = index }
        // Loops over a copy of the keys because entries are replaced inside the loop.
        for (id in snapshots.keys.toList()) {
            val snapshot = snapshots[id] ?: continue
            val newPosition = pendingIndexById[id]
            // Snapshots whose position is unchanged are left as they are.
            if (snapshot.queuePosition != newPosition) {
                snapshots[id] = snapshot.copy(queuePosition = newPosition)
            }
        }
        // toMap and toSet build new collections, so later changes to the internal maps do not
        // alter a state already published.
        _state.value =
            DownloadManagerState(
                snapshots = snapshots.toMap(),
                pending = pending,
                active = active.keys.toSet(),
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

    internal fun retryAfter(headers: Headers): Duration? = headers.retryAfter()

    /**
     * A request URL paired with the configuration applied to its request.
     */
    /**
     * Pairs the URL with a builder lambda that runs when the request is built, so headers such as
     * the resume offset come from the values captured when the statement was created.
     */
    /**
     * Bundles the URL with a builder callback so each probe can add its own Range header on top of
     * the request options.
     */
    // Groups the URL and request builder so they can be passed around as a single parameter.
    // A request target together with the builder block applied to each request for it.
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

    /*
     * Implements DownloadManager with its own types: a closed set of events keyed by DownloadId for
     * progress, server metadata, started segments and each outcome. The URL paired with its request
     * configuration block is the DownloadStatement declared with the request helpers above.
     */
    /**
     * Sealed, so a when over InternalEvent can cover every kind exhaustively without an else
     * branch.
     */
    internal sealed interface InternalEvent {

        data class Progress(
            val id: DownloadId,
            val progress: DownloadProgress,
        ) : InternalEvent

        data class MetadataLearned(
            val id: DownloadId,
            val meta: ServerMetadata,
        ) : InternalEvent

        data class SegmentsStarted(
            val id: DownloadId,
            val segments: SegmentProgress,
        ) : InternalEvent

        data class Succeeded(val id: DownloadId, val file: DownloadedFile) : InternalEvent
        /**
         * transient is false unless the creator passes true.
         */
        data class Failed(
            val id: DownloadId,
            val failure: DownloadFailure,
            val transient: Boolean = false,
        ) : InternalEvent
        data class Paused(val id: DownloadId) : InternalEvent
        data class Cancelled(val id: DownloadId) : InternalEvent
    }

    /*
     * Sits beside the mutable state flow that callers see read-only, and defines the messages,
     * task handle, origin profile and segment bookkeeping used around it. A task handle holds only an
     * id and forwards every call to its enclosing manager. Segment progress pairs remote metadata with
     * per-range byte counters that may be reused only while the remote file still matches.
     */
    /**
     * Messages that carry a CompletableDeferred reply let the sender suspend until whoever handles
     * the message completes it.
     */
    internal sealed interface InternalMessage {
        data class UserCommand(
            val command: DownloadCommand,
            val reply: CompletableDeferred<CommandResult>,
        ) : InternalMessage

        data class WorkerEvent(
            val event: InternalEvent,
        ) : InternalMessage

        data class AwaitTerminal(
            val id: DownloadId,
            val reply: CompletableDeferred<DownloadResult?>,
        ) : InternalMessage

        data class RetryReady(
            val id: DownloadId,
        ) : InternalMessage

        data class Shutdown(
            val cancelActive: Boolean,
            val reply: CompletableDeferred<Unit>,
        ) : InternalMessage
    }

    public inner class ManagedDownloadTask internal constructor(
        override val id: DownloadId,
    ) : DownloadTask {
        override val state: Flow<DownloadSnapshot> = observe(id)

        /**
         * A missing result already comes back as Failure(ManagerClosed), so a task's await never
         * returns null.
         */
        override suspend fun await(): DownloadResult = this@DefaultDownloadManager.await(id)

        override suspend fun pause(): CommandResult = this@DefaultDownloadManager.pause(id)

        override suspend fun resume(): CommandResult = this@DefaultDownloadManager.resume(id)

        override suspend fun cancel(): CommandResult = this@DefaultDownloadManager.cancel(id)

        override suspend fun retry(): CommandResult = this@DefaultDownloadManager.retry(id)
    }

    /**
     * `totalBytes` is always positive when built by either probe.
     */
    internal data class SegmentedMetadata(
        val totalBytes: Long,
        val eTag: String?,
        val lastModified: String?,
    )

    internal class SegmentProgress(
        val metadata: SegmentedMetadata,
        val ranges: List<SegmentRange>,
    ) {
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
        var maxParallelRequests: Int = MAX_PARALLEL_REQUESTS_PER_ORIGIN,
        var penaltyUntil: ComparableTimeMark? = null,
    )

    /*
     * Declares a download manager whose shown body holds private helpers: a pair of optional header
     * strings, and a linkage cache that runs method-handle bootstraps, checks their results and maps
     * reflective failures to linkage errors. A cell is filled once through keep and read through get,
     * which rethrows any stored error.
     */
    internal data class ServerMetadata(
        val eTag: String?,
        val lastModified: String?
    )

    // Caches the outcome of resolving a linkage cell: either the linked value or the error to rethrow.
    private class CallSiteLinkage(
        private val value: Any?,
        private val error: LinkageError?
    ) {
        fun get(): Any? {
            error?.let { throw it }
            return value
        }

        companion object {
            /**
             * Holds twelve slots, so a cell outside 0..11 throws IndexOutOfBoundsException.
             */
            private val cells = AtomicReferenceArray<CallSiteLinkage>(12)

            fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
                // Only the first store into a cell wins, so every racing caller returns the same
                // entry.
                cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
                return cells.get(cell)!!
            }

            fun site(bootstrap: MethodHandle, vararg arguments: Any?): CallSite = try {
                val value = bootstrap.invokeWithArguments(*arguments)
                if (value !is CallSite) throw ClassCastException()
                // arguments[2] is the expected method type, and a site whose target type differs
                // is rejected.
                if (value.target.type() != arguments[2]) throw WrongMethodTypeException()
                value
            } catch (error: Error) {
                // Errors pass through unchanged, while any other throwable is wrapped in
                // BootstrapMethodError.
                throw error
            } catch (error: Throwable) {
                throw BootstrapMethodError(error)
            }

            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
                // The bootstrap must take a Lookup first and at least two parameters, or it fails
                // before being invoked.
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                ) throw BootstrapMethodError()
                // The identity handle over arguments[2] casts the bootstrap result to that class.
                MethodHandles.identity(arguments[2] as Class<*>)
                    .invoke(bootstrap.invokeWithArguments(*arguments))
            } catch (error: Error) {
                throw error
            } catch (error: Throwable) {
                throw BootstrapMethodError(error)
            }

            fun failure(error: ReflectiveOperationException): LinkageError {
                (error.cause as? LinkageError)?.let { return it }
                // NoSuchFieldException, for example, becomes NoSuchFieldError.
                val linkage = when (error) {
                    is IllegalAccessException -> IllegalAccessError(error.message)
                    is NoSuchMethodException -> NoSuchMethodError(error.message)
                    is NoSuchFieldException -> NoSuchFieldError(error.message)
                    else -> IncompatibleClassChangeError(error.message)
                }
                linkage.initCause(error.cause ?: error)
                return linkage
            }

            /**
             * The cast to T is erased, so error is thrown whatever its type and nothing is ever
             * returned.
             */
            @Suppress("UNCHECKED_CAST")
            fun <T : Throwable> pass(error: Throwable): RuntimeException = throw error as T
        }
    }
}

/**
 * Caps how many messages are handled between publishes, so a busy inbox still publishes at least
 * every 256 messages.
 */
private const val MAX_BATCH_BEFORE_PUBLISH = 256
