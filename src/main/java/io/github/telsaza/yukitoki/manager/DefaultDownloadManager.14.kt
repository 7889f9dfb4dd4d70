/*
 * Implements DownloadManager with private types: a URL paired with its request configuration
 * block, and a closed set of events keyed by DownloadId for progress, server metadata, started
 * segments and each outcome.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.client.request.HttpRequestBuilder

public class DefaultDownloadManager : DownloadManager {

    // A request target together with the builder block applied to each request for it.
    private class DownloadStatement(
        val url: String,
        val configure: HttpRequestBuilder.() -> Unit,
    )

    /**
     * Sealed, so a when over InternalEvent can cover every kind exhaustively without an else
     * branch.
     */
    private sealed interface InternalEvent {

        data class Progress(
            val id: DownloadId,
            val progress: DownloadProgress,
        ) : InternalEvent

        data class MetadataLearned(
            val id: DownloadId,
            val meta: ServerMetadata,
        ) : InternalEvent

        data class SegmentsStarted(
            val id: DownloadId,
            val segments: SegmentProgress,
        ) : InternalEvent

        data class Succeeded(val id: DownloadId, val file: DownloadedFile) : InternalEvent
        /**
         * transient is false unless the creator passes true.
         */
        data class Failed(
            val id: DownloadId,
            val failure: DownloadFailure,
            val transient: Boolean = false,
        ) : InternalEvent
        data class Paused(val id: DownloadId) : InternalEvent
        data class Cancelled(val id: DownloadId) : InternalEvent
    }
}
