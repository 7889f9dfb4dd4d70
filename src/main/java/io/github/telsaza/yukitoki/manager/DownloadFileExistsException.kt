/*
 * A failure signalling that the download target already exists, with the path in its message.
 */
package io.github.telsaza.yukitoki.manager

import okio.Path

internal class DownloadFileExistsException(
    val path: Path,
) : RuntimeException("File already exists: $path")
