/*
 * Waits out the retry delay in the calling coroutine, then posts RetryReady for the id back to the
 * manager's inbox.
 */
package io.github.telsaza.yukitoki.manager

import kotlinx.coroutines.delay
import kotlin.time.Duration

/**
 * Schedule a delayed retry by sending a RetryReady message back
 * to the inbox after the delay elapses.
 */
internal suspend fun DefaultDownloadManager.scheduleRetry(
    retryDelay: Duration,
    id: DownloadId,
) {
    delay(retryDelay)
    // trySend never suspends, so a full or closed inbox drops this message.
    inbox.trySend(DefaultDownloadManager.InternalMessage.RetryReady(id))
}
