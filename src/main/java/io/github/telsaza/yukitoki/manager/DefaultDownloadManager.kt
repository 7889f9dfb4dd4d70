/*
 * Holds tuning limits and a wrapper turning local IOExceptions into LocalFileException.
 */
package io.github.telsaza.yukitoki.manager

import java.io.IOException

private const val SPEED_WINDOW_MILLIS = 500L

private const val MAX_PARALLEL_REQUESTS_PER_ORIGIN = 4

private const val DISK_SPACE_SAFETY_MARGIN_BYTES = 10L * 1024L * 1024L

private const val MAX_MESSAGES_PER_PUBLISH = 256

/**
 * Only IOException is rewrapped, keeping the cause; other exceptions pass unchanged.
 */
private inline fun <T> localFile(block: () -> T): T {
    return try {
        block()
    } catch (cause: IOException) {
        throw LocalFileException(cause)
    }
}
