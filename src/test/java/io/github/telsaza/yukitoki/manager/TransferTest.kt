/*
 * Checks a single download's streaming into its .part file, and pause and resume against
 * TestServer. The first test records every state until the download finishes and checks that
 * progress only rose. The second pauses part-way, compares the partial file with the body's
 * prefix, then checks that the resume request asks for the rest and sends If-Range.
 */
package io.github.telsaza.yukitoki.manager

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Streaming, pause and resume of one download. */
class TransferTest {
    @Test
    fun `a body is written to the partial file as it arrives`() = runTest {
        TestServer().use { server ->
            val body = randomBytes(5 * 1024 * 1024)
            server.file("/big.bin", body, chunkDelayMillis = 10)
            val dir = tempDir()
            val manager = DownloadManager.create()
            val task = manager.enqueue(server.url("/big.bin"), DownloadDestination.Directory(dir))
            // UNDISPATCHED starts collecting before runningPast suspends, so the earliest Running
            // states are captured too.
            val seen = async(start = CoroutineStart.UNDISPATCHED) {
                task.state.map { it.state }
                    .takeWhile { it !is DownloadState.Succeeded && it !is DownloadState.Failed }
                    .toList()
            }
            task.runningPast(0)
            // Exactly one partial file exists while bytes are still arriving.
            assertEquals(1, partialFiles(dir).size, "partial file while the body is coming")
            val result = task.await() as DownloadResult.Success
            val progress = seen.await().filterIsInstance<DownloadState.Running>().map { it.progress.bytesDownloaded }
            // More than two Running samples, the first below the full size, and a sequence equal
            // to its own sorted copy, so progress never went backwards.
            assertTrue(progress.size > 2 && progress.first() < body.size && progress == progress.sorted(), "$progress")
            assertArrayEquals(body, readBytes(result.file.path))
            assertTrue(partialFiles(dir).isEmpty())
            manager.shutdown()
        }
    }

    @Test
    fun `a paused download keeps its partial file and resumes with a validated range`() = runTest {
        TestServer().use { server ->
            val body = randomBytes(1_000_000)
            server.file("/file.bin", body, chunkSize = 16 * 1024, chunkDelayMillis = 20)
            val dir = tempDir()
            val manager = DownloadManager.create()
            val task = manager.enqueue(server.url("/file.bin"), DownloadDestination.Directory(dir))
            task.runningPast(100_000)
            assertEquals(CommandResult.Accepted, task.pause())
            task.state.first { it.state == DownloadState.Paused }
            val partial = readBytes(partialFiles(dir).single())
            // Paused after more than 100,000 bytes but before the end of the 1,000,000-byte body.
            assertTrue(partial.size in 100_001 until body.size)
            // copyOf truncates the body to the partial length, so this checks that the partial
            // file is an exact prefix.
            assertArrayEquals(body.copyOf(partial.size), partial)

            assertEquals(CommandResult.Accepted, task.resume())
            val result = task.await() as DownloadResult.Success
            assertArrayEquals(body, readBytes(result.file.path))
            val resumed = server.gets("/file.bin").last().headers
            // The resume asks for an open range starting at the partial length, validated by the
            // ETag v1 from the first response.
            assertEquals("bytes=${partial.size}-", resumed["range"])
            assertEquals("\"v1\"", resumed["if-range"])
            manager.shutdown()
        }
    }
}
