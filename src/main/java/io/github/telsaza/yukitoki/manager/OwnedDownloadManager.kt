/*
 * Adds ownership of an HTTP client and a coroutine scope on top of a DefaultDownloadManager. Every
 * query and command is passed straight to the delegate. Only shutdown and close do more: after the
 * delegate's call returns or throws, they close the delegate's HTTP client and cancel the scope.
 * Callers may use either method or both, in any order, and the release still happens only once.
 */
package io.github.telsaza.yukitoki.manager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

internal class OwnedDownloadManager(
    private val delegate: DefaultDownloadManager,
    private val scope: CoroutineScope,
) : DownloadManager {
    /**
     * Set by the first releaseResources call, so a later shutdown or close still runs the
     * delegate's own call but does not close the client or cancel the scope again.
     */
    private var resourcesClosed = false

    /**
     * Reads the delegate's flow on every access, so collectors always see the delegate's state.
     */
    override val state: StateFlow<DownloadManagerState>
        get() = delegate.state

    override fun observe(downloadId: DownloadId): Flow<DownloadSnapshot> = delegate.observe(downloadId)

    override suspend fun await(downloadId: DownloadId): DownloadResult {
        return delegate.await(downloadId)
    }

    override suspend fun enqueue(request: DownloadRequest): DownloadTask {
        return delegate.enqueue(request)
    }

    override suspend fun enqueue(
        url: String,
        destination: DownloadDestination,
        priority: DownloadPriority,
    ): DownloadTask {
        return delegate.enqueue(
            url = url,
            destination = destination,
            priority = priority,
        )
    }

    override suspend fun download(request: DownloadRequest): DownloadResult {
        return delegate.download(request)
    }

    override suspend fun pause(downloadId: DownloadId): CommandResult {
        return delegate.pause(downloadId)
    }

    override suspend fun resume(downloadId: DownloadId): CommandResult {
        return delegate.resume(downloadId)
    }

    override suspend fun cancel(downloadId: DownloadId): CommandResult {
        return delegate.cancel(downloadId)
    }

    override suspend fun retry(downloadId: DownloadId): CommandResult {
        return delegate.retry(downloadId)
    }

    override suspend fun moveWithinPriority(downloadId: DownloadId, newPosition: Int): CommandResult {
        return delegate.moveWithinPriority(downloadId, newPosition)
    }

    override suspend fun pauseAll(): CommandResult = delegate.pauseAll()

    override suspend fun resumeAll(): CommandResult = delegate.resumeAll()

    override suspend fun cancelAll(): CommandResult = delegate.cancelAll()

    override suspend fun retryAllFailed(): CommandResult = delegate.retryAllFailed()

    override suspend fun setMaxConcurrentDownloads(max: Int): CommandResult {
        return delegate.setMaxConcurrentDownloads(max)
    }

    override suspend fun remove(downloadId: DownloadId, deleteFile: Boolean): CommandResult {
        return delegate.remove(downloadId, deleteFile)
    }

    override suspend fun clearFinished(): CommandResult = delegate.clearFinished()

    /**
     * The finally block releases the resources even when the delegate's shutdown throws. The
     * exception still reaches the caller after the client is closed and the scope is cancelled.
     */
    override suspend fun shutdown(cancelActive: Boolean) {
        try {
            delegate.shutdown(cancelActive)
        } finally {
            releaseResources()
        }
    }

    /**
     * Uses the same try/finally as shutdown. Calling close after shutdown repeats only the
     * delegate's close, because the release step is guarded by the flag.
     */
    override fun close() {
        try {
            delegate.close()
        } finally {
            releaseResources()
        }
    }

    // Releases the owned HTTP client and scope only once, whichever of shutdown/close runs first.
    private fun releaseResources() {
        // The flag is set before the client is closed and the scope is cancelled, so repeat calls
        // return at once.
        if (resourcesClosed) return
        resourcesClosed = true
        delegate.closeHttpClient()
        scope.cancel()
    }
}
