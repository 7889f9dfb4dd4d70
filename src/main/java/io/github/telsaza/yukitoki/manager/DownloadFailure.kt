/*
 * Models every way a download can fail as a closed set of immutable cases, so a `when` over
 * DownloadFailure must handle each one. Each case carries only what is needed to report or react:
 * an HTTP code and retry delay, the affected path, expected versus actual values, or a message.
 */
package io.github.telsaza.yukitoki.manager

import kotlin.time.Duration

import okio.Path

public sealed interface DownloadFailure {
    /**
     * retryAfter stays null when no delay was given, so callers must treat null as no retry hint.
     */
    public data class HttpStatus(
        val code: Int,
        val message: String? = null,
        val retryAfter: Duration? = null,
    ) : DownloadFailure

    public data class Network(
        val message: String,
    ) : DownloadFailure

    public data class Timeout(
        val message: String,
    ) : DownloadFailure

    public data class PermissionDenied(
        val path: Path,
        val message: String,
    ) : DownloadFailure

    public data class NoSpace(
        val path: Path,
        val message: String,
    ) : DownloadFailure

    public data class AlreadyExists(val path: Path) : DownloadFailure

    public data class FileSystem(
        val message: String,
    ) : DownloadFailure

    public data class SizeMismatch(
        val expectedBytes: Long,
        val actualBytes: Long,
    ) : DownloadFailure

    public data class ChecksumMismatch(
        val expectedHex: String,
        val actualHex: String,
    ) : DownloadFailure

    public data class ServerChanged(
        val message: String,
    ) : DownloadFailure

    /**
     * Holds no data, so one shared instance compares equal everywhere.
     */
    public data object ManagerClosed : DownloadFailure

    public data class Unexpected(
        val message: String,
    ) : DownloadFailure
}
