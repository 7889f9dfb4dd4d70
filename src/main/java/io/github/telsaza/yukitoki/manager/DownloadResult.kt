/*
 * Models how a download ended as exactly one of three outcomes: a file, a cancellation, or a
 * failure.
 */
package io.github.telsaza.yukitoki.manager

/** Terminal result of a download. */
public sealed interface DownloadResult {
    public data class Success(val file: DownloadedFile) : DownloadResult
    public data object Cancelled : DownloadResult
    public data class Failure(val failure: DownloadFailure) : DownloadResult
}
