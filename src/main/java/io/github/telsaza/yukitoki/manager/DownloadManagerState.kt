/*
 * An immutable view of the manager: snapshots by id, queued and running ids, and the concurrency
 * cap.
 */
package io.github.telsaza.yukitoki.manager

data class DownloadManagerState(
    val snapshots: Map<DownloadId, DownloadSnapshot>,
    val pending: List<DownloadId>,
    val active: Set<DownloadId>,
    val maxConcurrentDownloads: Int,
)
