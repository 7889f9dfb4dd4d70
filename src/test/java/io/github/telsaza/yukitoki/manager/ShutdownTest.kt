/*
 * Checks that cancel and shutdown stop a running download, delete what it wrote and leave a closed
 * manager refusing new work. Both tests serve 1,000,000 bytes in 16 KiB chunks 20 ms apart, so the
 * download is still in progress when the command arrives. runningPast(0) waits until some bytes
 * have been written before acting.
 */
package io.github.telsaza.yukitoki.manager

import okio.FileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Cancel and shutdown of running downloads. */
class ShutdownTest {
    @Test
    fun `shutdown cancels running and queued downloads and closes the manager`() = runTest {
        TestServer().use { server ->
            server.file("/slow.bin", randomBytes(1_000_000), chunkSize = 16 * 1024, chunkDelayMillis = 20)
            val dir = tempDir()
            // One concurrent slot keeps the second enqueue waiting in the queue while the first
            // runs.
            val manager = DownloadManager.create(DownloadManagerConfig(maxConcurrentDownloads = 1))
            val running = manager.enqueue(server.url("/slow.bin"), DownloadDestination.Directory(dir))
            val queued = manager.enqueue(server.url("/slow.bin"), DownloadDestination.Directory(dir))
            running.runningPast(0)
            manager.shutdown(cancelActive = true)
            assertEquals(DownloadResult.Cancelled, running.await())
            assertEquals(DownloadResult.Cancelled, queued.await())
            // No .part file may survive a cancelled shutdown.
            assertTrue(partialFiles(dir).isEmpty())
            val rejected = assertThrows<DownloadRejectedException> {
                // assertThrows takes a plain lambda, so the suspending enqueue is wrapped in
                // runBlocking. It must throw DownloadRejectedException carrying ManagerClosed.
                kotlinx.coroutines.runBlocking { manager.enqueue(server.url("/slow.bin")) }
            }
            assertEquals(DownloadFailure.ManagerClosed, rejected.failure)
        }
    }

    @Test
    fun `cancel stops a running download and deletes its partial file`() = runTest {
        TestServer().use { server ->
            server.file("/slow.bin", randomBytes(1_000_000), chunkSize = 16 * 1024, chunkDelayMillis = 20)
            val dir = tempDir()
            val manager = DownloadManager.create()
            val task = manager.enqueue(server.url("/slow.bin"), DownloadDestination.Directory(dir))
            task.runningPast(0)
            assertEquals(CommandResult.Accepted, task.cancel())
            assertEquals(DownloadResult.Cancelled, task.await())
            // The directory must be completely empty, with neither a partial file nor a finished
            // one.
            assertTrue(FileSystem.SYSTEM.list(dir).isEmpty())
            manager.shutdown()
        }
    }
}
