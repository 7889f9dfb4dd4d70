/*
 * Describes one download as an immutable value whose constructor validates it. Any instance that
 * exists has already passed the URL, file name, size and header checks. Defaults cover every
 * setting except the URL.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

/**
 * An immutable download request.
 *
 * URL and filename constraints are rejected up front (fail-fast).
 */
public data class DownloadRequest(
    val url: String,
    val destination: DownloadDestination = DownloadDestination.Default,
    val headers: Headers = Headers.Empty,
    val overwritePolicy: OverwritePolicy = OverwritePolicy.DEFAULT,
    val retryPolicy: RetryPolicy = RetryPolicy.Default,
    val expectedBytes: Long? = null,
    val progressGranularity: ProgressGranularity = ProgressGranularity(),
    val priority: DownloadPriority = DownloadPriority.NORMAL,
    val segmentation: DownloadSegmentation = DownloadSegmentation.Auto,
    val expectedChecksum: ChecksumSpec? = null,
) {
    init {
        // The blank check runs before validateDownloadUrl, so an empty or whitespace-only URL
        // fails with this message.
        require(url.isNotBlank()) { "url must not be blank" }
        validateDownloadUrl(url)
        if (destination is DownloadDestination.Directory) {
            // Only a Directory destination that names a file is checked; a null file name is
            // skipped.
            destination.fileName?.let(::validateDownloadFileName)
        }
        // A null size skips the check, and zero is accepted.
        require(expectedBytes == null || expectedBytes >= 0) { "expectedBytes must be >= 0" }
        require(!headers.contains(HttpHeaders.Range)) {
            "Range is managed by the download manager and cannot be set by callers"
        }
    }
}
