/*
 * Picks the default download folder on the JVM as an okio Path. On Linux it tries XDG_DOWNLOAD_DIR
 * from the environment, then from user-dirs.dirs under XDG_CONFIG_HOME or ~/.config. Either source
 * has $HOME and ~ expanded. Other systems, or a Linux lookup that finds nothing, fall back to
 * Downloads under the user's home.
 */
package io.github.telsaza.yukitoki.manager

import java.io.File
import okio.Path
import okio.Path.Companion.toPath

internal object PlatformDownloadPathProvider {
    val isSupported: Boolean = true

    fun defaultDownloadDirectory(): Path {
        val home = System.getProperty("user.home") ?: "."
        val osName = System.getProperty("os.name").orEmpty()
        if (osName.contains("linux", ignoreCase = true)) {
            linuxDownloadDirectory(home)?.let { return it.toPath() }
        }
        return "$home/Downloads".toPath()
    }

    private fun linuxDownloadDirectory(home: String): String? {
        System.getenv("XDG_DOWNLOAD_DIR")?.takeIf(String::isNotBlank)?.let {
            return expandHome(it.trim().trim('"'), home)
        }

        val configDirectory = System.getenv("XDG_CONFIG_HOME")
            ?.takeIf(String::isNotBlank)
            ?: "$home/.config"
        val configFile = File(configDirectory, "user-dirs.dirs")
        if (!configFile.isFile) return null

        // Only the first line starting with the key counts: XDG_DOWNLOAD_DIR="$HOME/Dl" is cut
        // after '=', unquoted to $HOME/Dl, then expanded against home.
        return configFile.useLines { lines ->
            lines.firstOrNull { it.trimStart().startsWith("XDG_DOWNLOAD_DIR=") }
        }?.substringAfter('=')
            ?.trim()
            ?.trim('"')
            ?.let { expandHome(it, home) }
    }

    private fun expandHome(value: String, home: String): String {
        return value
            .replace("\$HOME", home)
            .let { if (it == "~") home else it.replace("~/", "$home/") }
    }
}
