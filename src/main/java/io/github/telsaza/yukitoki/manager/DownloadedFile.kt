/*
 * Pairs a finished download's okio path with its size in bytes.
 */
package io.github.telsaza.yukitoki.manager

import okio.Path

public data class DownloadedFile(val path: Path, val sizeBytes: Long)
