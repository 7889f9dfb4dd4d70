/*
 * Runs a download manager as one coordinator coroutine that owns every queue and map and takes
 * messages from a bounded channel, so public calls only post commands and wait for replies. The
 * loop handles messages in batches, starts queued work after each one, then publishes state and
 * only afterwards completes the replies held back for that batch. Shutdown drains the queues,
 * cancels work that is not running, and ends the loop once no active jobs remain.
 */
package io.github.telsaza.yukitoki.manager

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

// Queues, runs and tracks downloads. All state is owned by a single coordinator coroutine
// that reads messages from the inbox.
public class DefaultDownloadManager(
    config: DownloadManagerConfig,
    httpClient: HttpClient,
) : DownloadManager {
    /**
     * Normalized once here, and every later read goes through this property rather than the raw
     * constructor argument.
     */
    private val config: DownloadManagerConfig = config.normalized()
    private val clients: ReplaceableHttpClient =
        FrozenHttpClientTransport.fromSeedClient(
            seedClient = httpClient,
            config = this.config,
        )
    private val rootJob: CompletableJob = SupervisorJob()
    /**
     * Its capacity bounds how many messages can wait, and shutdown posts with trySend, so a full
     * inbox skips the graceful path.
     */
    private val inbox = Channel<InternalMessage>(this.config.inboxCapacity)

    /**
     * Written from caller threads in shutdown and close, so the write must be visible across
     * threads.
     */
    @Volatile
    private var closed: Boolean = false

    /**
     * One FIFO per priority is created up front, so a lookup by any DownloadPriority always finds
     * a queue.
     */
    private val pendingByPriority: Map<DownloadPriority, ArrayDeque<DownloadId>> =
        DownloadPriority.entries.associateWith { ArrayDeque() }

    /**
     * These maps are not synchronized and must only be touched from the coordinator coroutine.
     */
    private val active = LinkedHashMap<DownloadId, Job>()
    private val snapshots = LinkedHashMap<DownloadId, DownloadSnapshot>()
    private val terminalWaiters = mutableMapOf<DownloadId, MutableList<CompletableDeferred<DownloadResult>>>()

    /**
     * Once set, no new work is dispatched, and the loop ends once active is empty.
     */
    private var draining = false
    private var shutdownReply: CompletableDeferred<Unit>? = null

    /** User command replies waiting on the next published snapshot. */
    private val repliesAfterPublish = ArrayList<() -> Unit>()

    /** Finished downloads the coordinator has seen since the last full snapshot publish. */
    private var finishedSincePublish = 0

    init {
        // The loop runs under rootJob, so cancelling rootJob stops the coordinator.
        CoroutineScope(rootJob + Dispatchers.Default + CoroutineName("yukitoki-manager")).launch {
            coordinatorLoop()
        }
    }

    /**
     * Gets a fresh id and a deferred for the final result; an immediate rejection becomes a
     * Failure, otherwise the call waits for the terminal result.
     */
    override suspend fun download(request: DownloadRequest): DownloadResult {
        val terminal = CompletableDeferred<DownloadResult>()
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
            var prioritizedInbox = 0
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
                    ++prioritizedInbox >= MAX_BATCH_BEFORE_PUBLISH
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
                snapshots[id] = snap.copy(state = DownloadState.Cancelled, failure = null)
                completeWaiters(id, DownloadResult.Cancelled)
                markTerminal(id)
            }
        // Without cancelActive, running jobs finish on their own and the loop exits once active
        // empties.
        if (message.cancelActive) {
            active.values.forEach { job ->
                job.cancel(kotlinx.coroutines.CancellationException("shutdown"))
            }
        }
    }

}

/**
 * Caps how many messages are handled between publishes, so a busy inbox still publishes at least
 * every 256 messages.
 */
private const val MAX_BATCH_BEFORE_PUBLISH = 256
