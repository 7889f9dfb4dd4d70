package io.github.telsaza.yukitoki.manager

import okio.Path

/** Metadata describing one submitted download and its state. */
public data class DownloadSnapshot(
    public val id: DownloadId,
    public val request: DownloadRequest,
    public val state: DownloadState,
    public val attempts: Int,
    /** Position in the queue, or null when not queued. */
    public val queuePosition: Int?,
    /** Concrete output path once resolved, otherwise null. */
    public val resolvedDestination: Path?,
)
