/*
 * Runs a registry of downloads where user commands arrive as InternalMessage.UserCommand, are sent
 * by kind to per-command methods, and each answer goes back through the message's reply. Each
 * download is a DownloadSnapshot keyed by id. pendingByPriority holds ids waiting to start, active
 * holds running jobs, and terminalOrder and terminalWaiters track finished ids and callers
 * awaiting outcomes. Pause and cancel on a running download only set an intermediate state and
 * cancel its job, while queued or paused ones change at once. settleAfterTeardown ends the
 * lifecycle, and once it sets draining every later user command is rejected.
 */
package io.github.telsaza.yukitoki.manager

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.joinAll
import okio.FileSystem
import okio.IOException

internal class DefaultDownloadManager : DownloadManager {

    override val state: StateFlow<DownloadManagerState>

    private val fileSystem: FileSystem
    private val inbox: Channel<InternalMessage>
    /**
     * Changed only by SetMaxConcurrentDownloads, which stores the given value as is.
     */
    private var maxConcurrentDownloads: Int

    /**
     * One queue of waiting ids per priority; ids enter through enqueueIdByPriority and leave
     * through removeFromPending when paused or cancelled before starting.
     */
    private val pendingByPriority: Map<DownloadPriority, ArrayDeque<DownloadId>>
    /**
     * Pause and cancel reach a running download only through the Job stored here.
     */
    private val active = linkedMapOf<DownloadId, Job>()
    /**
     * Keeps every known download in insertion order, finished ones included until removal, which
     * is why enqueue rejects a reused id.
     */
    private val snapshots = linkedMapOf<DownloadId, DownloadSnapshot>()
    private val terminalOrder = ArrayDeque<DownloadId>()
    /**
     * After teardown, any deferreds still listed here are completed with null, so null means the
     * manager closed before an outcome.
     */
    private val terminalWaiters =
        mutableMapOf<DownloadId, MutableList<CompletableDeferred<DownloadResult?>>>()
    /**
     * Holds ids whose resume arrived while still Pausing; cancel removes the id so a cancelled
     * download is not restarted.
     */
    private val resumeAfterPause = mutableSetOf<DownloadId>()
    private val serverMetadata = mutableMapOf<DownloadId, ServerMetadata>()
    private val segmentProgress = mutableMapOf<DownloadId, SegmentProgress>()

    private var draining = false
    private var shutdownReply: CompletableDeferred<Unit>? = null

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
            downloadedBytes = 0,
            totalBytes = null,
            destination = destination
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
        // downloadedBytes restarts at zero while totalBytes and request carry over from the
        // earlier attempt.
        snapshots[id] = snapshot.copy(
            state = DownloadState.Queued,
            downloadedBytes = 0,
            destination = destination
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
            // plain exception used by cancel.
            DownloadState.Starting, DownloadState.Downloading -> {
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
            DownloadState.Downloading -> CommandResult.Accepted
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
            DownloadState.Starting, DownloadState.Downloading,
            DownloadState.Pausing -> {
                snapshots[id] = snapshot.copy(state = DownloadState.Cancelling)
                resumeAfterPause.remove(id)
                active[id]?.cancel(CancellationException("cancel"))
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

}
