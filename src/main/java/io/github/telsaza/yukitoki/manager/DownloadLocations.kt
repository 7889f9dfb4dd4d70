/*
 * Reports platform support for managed downloads and the default download directory, both read
 * from PlatformDownloadPathProvider.
 */
package io.github.telsaza.yukitoki.manager

import okio.Path

object DownloadLocations {
    fun isSupported(): Boolean = PlatformDownloadPathProvider.isSupported

    val downloads: Path
        get() = PlatformDownloadPathProvider.defaultDownloadDirectory()
}
