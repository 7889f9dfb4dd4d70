/*
 * Models one download's lifecycle as a sealed set of states, where only Running, Succeeded and
 * Failed carry data (progress, finished file, failure) and the rest are singleton objects.
 */
package io.github.telsaza.yukitoki.manager

public sealed interface DownloadState {
    public data object Queued : DownloadState
    public data object Starting : DownloadState
    public data class Running(val progress: DownloadProgress) : DownloadState
    public data object Pausing : DownloadState
    public data object Paused : DownloadState
    public data object Cancelling : DownloadState
    public data object Cancelled : DownloadState
    public data class Succeeded(val file: DownloadedFile) : DownloadState
    public data class Failed(val failure: DownloadFailure) : DownloadState
}
