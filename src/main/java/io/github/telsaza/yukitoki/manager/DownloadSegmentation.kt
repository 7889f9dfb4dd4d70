/*
 * Lets each request choose how its transfer is split: defer to the manager, force one connection,
 * or cap the number of ranged segments.
 */
package io.github.telsaza.yukitoki.manager

/** Per-download segmentation policy for multi-connection downloads. */
public sealed interface DownloadSegmentation {
    /** Use the manager default. */
    public data object Auto : DownloadSegmentation

    /** Force a single connection. */
    public data object Single : DownloadSegmentation

    /** Hint an upper bound on ranged segments. */
    public data class MaxSegments(val count: Int) : DownloadSegmentation {
        init {
            // A count of 1 is accepted; zero or a negative count throws IllegalArgumentException.
            require(count >= 1) { "count must be >= 1" }
        }
    }
}
