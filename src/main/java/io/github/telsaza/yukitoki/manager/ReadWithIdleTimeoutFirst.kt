/*
 * Makes one suspending read into the buffer from offset zero, filling at most buffer.size bytes,
 * and returns the count read.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable

/**
 * Reads whatever data is available from the channel into the buffer
 * and returns the number of bytes read.
 */
private suspend fun readWithIdleTimeoutFirst(
    channel: ByteReadChannel,
    buffer: ByteArray,
): Int {
    return channel.readAvailable(buffer, 0, buffer.size)
}
