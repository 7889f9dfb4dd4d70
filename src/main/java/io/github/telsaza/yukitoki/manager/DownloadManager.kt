/*
 * Defines the download-manager contract: queueing, observing, per-download and bulk commands,
 * concurrency limits and shutdown, with overall state published as a StateFlow. The companion
 * builds DefaultDownloadManager in two ways. The first creates its own HttpClient and a
 * SupervisorJob scope on Dispatchers.Default and wraps the result in OwnedDownloadManager. The
 * second uses a client and scope supplied by the caller. Both refuse to build where
 * DownloadLocations reports no support.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface DownloadManager : AutoCloseable {
    val state: StateFlow<DownloadManagerState>

    suspend fun enqueue(request: DownloadRequest): DownloadTask

    /**
     * Convenience overload that wraps its arguments in a DownloadRequest, so implementations need
     * only override the request-based enqueue.
     */
    suspend fun enqueue(
        url: String,
        destination: DownloadDestination = DownloadDestination.Default,
        priority: DownloadPriority = DownloadPriority.NORMAL,
    ): DownloadTask = enqueue(
        DownloadRequest(
            url = url,
            destination = destination,
            priority = priority,
        )
    )

    suspend fun download(request: DownloadRequest): DownloadResult

    fun observe(downloadId: DownloadId): Flow<DownloadSnapshot>

    suspend fun await(downloadId: DownloadId): DownloadResult

    suspend fun pause(downloadId: DownloadId): CommandResult

    suspend fun resume(downloadId: DownloadId): CommandResult

    suspend fun cancel(downloadId: DownloadId): CommandResult

    suspend fun retry(downloadId: DownloadId): CommandResult

    suspend fun moveWithinPriority(downloadId: DownloadId, newPosition: Int): CommandResult

    suspend fun pauseAll(): CommandResult

    suspend fun resumeAll(): CommandResult

    suspend fun cancelAll(): CommandResult

    suspend fun retryAllFailed(): CommandResult

    suspend fun setMaxConcurrentDownloads(max: Int): CommandResult

    suspend fun remove(downloadId: DownloadId, deleteFile: Boolean = false): CommandResult

    suspend fun clearFinished(): CommandResult

    suspend fun shutdown(cancelActive: Boolean = true)

    override fun close()

    companion object {
        fun create(
            config: DownloadManagerConfig = DownloadManagerConfig(),
            configureClient: HttpClientConfig<*>.() -> Unit = {},
        ): DownloadManager {
            // Throws IllegalStateException before any client or scope is created, pointing callers
            // to DownloadIntents.
            check(DownloadLocations.isSupported()) {
                "Managed filesystem downloads are unavailable on this platform. Use DownloadIntents."
            }
            val initialClient = createOwnedHttpClient(configureClient)
            // SupervisorJob keeps one failed child coroutine from cancelling the rest of the
            // scope.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            // newClient reapplies the same configureClient block, so any later client is
            // configured like the initial one.
            val delegate = DefaultDownloadManager(
                httpClient = initialClient,
                scope = scope,
                config = config,
                newClient = { createOwnedHttpClient(configureClient) },
            )
            // OwnedDownloadManager receives the scope created here along with the delegate that
            // runs in it.
            return OwnedDownloadManager(delegate = delegate, scope = scope)
        }

        // Uses the caller's client and scope directly; no newClient is passed, and the result
        // is not wrapped in OwnedDownloadManager.
        fun create(
            httpClient: HttpClient,
            scope: CoroutineScope,
            config: DownloadManagerConfig = DownloadManagerConfig(),
        ): DownloadManager {
            check(DownloadLocations.isSupported()) {
                "Managed filesystem downloads are unavailable on this platform. Use DownloadIntents."
            }
            return DefaultDownloadManager(
                httpClient = httpClient,
                scope = scope,
                config = config,
            )
        }
    }
}
