/*
 * Forwards support checks and suspending intent dispatch unchanged to
 * PlatformDownloadIntentDispatcher.
 */
package io.github.telsaza.yukitoki.manager

object DownloadIntents {
    fun isSupported(): Boolean = PlatformDownloadIntentDispatcher.isSupported

    suspend fun dispatch(request: DownloadIntentRequest): DownloadIntentResult {
        return PlatformDownloadIntentDispatcher.dispatch(request)
    }
}
