/*
 * Selects where a download is written: a default location, a directory with an optional file name,
 * or an exact file path.
 */
package io.github.telsaza.yukitoki.manager

import okio.Path

public sealed interface DownloadDestination {
    public data object Default : DownloadDestination

    public data class Directory(
        val path: Path,
        val fileName: String? = null,
    ) : DownloadDestination {
        /**
         * Because this runs in init, copy() also validates a new file name.
         */
        init {
            fileName?.let { validateDownloadFileName(it) }
        }
    }

    public data class File(
        val path: Path,
    ) : DownloadDestination
}
