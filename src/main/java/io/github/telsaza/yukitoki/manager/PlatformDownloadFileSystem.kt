/*
 * Exposes okio's FileSystem.SYSTEM, the host file system, as the default.
 */
package io.github.telsaza.yukitoki.manager

import okio.FileSystem

public object PlatformDownloadFileSystem {
    public val default: FileSystem = FileSystem.SYSTEM
}
