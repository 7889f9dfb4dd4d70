/*
 * Marks download intents as unsupported: isSupported is false, and dispatch always returns
 * Rejected without reading the request.
 */
package io.github.telsaza.yukitoki.manager

public object PlatformDownloadIntentDispatcher {
    public val isSupported: Boolean = false

    public suspend fun dispatch(request: DownloadIntentRequest): DownloadIntentResult {
        return DownloadIntentResult.Rejected("Download intents are not supported on this platform.")
    }
}
