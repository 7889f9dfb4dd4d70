/*
 * Reports usable disk space for a download path, or mockUsableSpace when one is set. It climbs to
 * the nearest existing ancestor and yields -1 when none exists or the lookup throws.
 */
package io.github.telsaza.yukitoki.manager

import java.io.File
import okio.Path

internal object PlatformSpaceChecker {
    var mockUsableSpace: Long? = null

    fun getUsableSpace(path: Path): Long {
        mockUsableSpace?.let { return it }
        return try {
            var f: File? = File(path.toString())
            while (f != null && !f.exists()) f = f.getParentFile()
            f?.getUsableSpace() ?: -1L
        } catch (t: Throwable) { -1L }
    }
}
