/*
 * Models each operation on the download manager as an immutable value of a sealed hierarchy, so a
 * consumer can match on every case exhaustively. Most commands target one download by DownloadId.
 * The ...All commands and ClearFinished act on the whole set, and SetMaxConcurrentDownloads
 * changes the concurrency limit.
 */
package io.github.telsaza.yukitoki.manager

import kotlinx.coroutines.CompletableDeferred

public sealed interface DownloadCommand {
    /**
     * The id defaults to a fresh DownloadId at construction, so the sender knows it before the
     * command is handled. When outcome is given, the sender can await the DownloadResult through
     * that deferred.
     */
    public data class Enqueue(
        val request: DownloadRequest,
        val id: DownloadId = DownloadId.new(),
        val outcome: CompletableDeferred<DownloadResult?>? = null,
    ) : DownloadCommand

    public data class Pause(
        val id: DownloadId,
    ) : DownloadCommand

    public data class Resume(
        val id: DownloadId,
    ) : DownloadCommand

    public data class Cancel(
        val id: DownloadId,
    ) : DownloadCommand

    public data object PauseAll : DownloadCommand

    public data object ResumeAll : DownloadCommand

    public data object CancelAll : DownloadCommand

    public data class Retry(
        val id: DownloadId,
    ) : DownloadCommand

    public data object RetryAllFailed : DownloadCommand

    public data class MoveWithinPriority(
        val id: DownloadId,
        val newPosition: Int,
    ) : DownloadCommand

    public data class Remove(
        val id: DownloadId,
        val deleteFile: Boolean,
    ) : DownloadCommand

    public data object ClearFinished : DownloadCommand

    public data class SetMaxConcurrentDownloads(
        val max: Int,
    ) : DownloadCommand
}
