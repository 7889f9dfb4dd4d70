/*
 * Drives the manager end to end against a local test server. It covers an owned manager saving
 * into a directory, a manager built on a caller's HTTP client and coroutine scope, and the
 * sequence of state snapshots one task publishes. The snapshot test caps the manager at one
 * concurrent download and enqueues a gated request first. That keeps the observed task Queued
 * until the gate opens, and the test then checks that Running updates are thinned by a byte
 * granularity.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.client.request.get
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.isActive
import okio.FileSystem
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.time.Duration.Companion.milliseconds

class DownloadManagerTest {
    @Test
    fun `an owned manager downloads two files into a directory`() = runTest {
        TestServer().use { server ->
            val first = randomBytes(100_000)
            val second = randomBytes(3_000)
            server.file("/a.bin", first)
            server.file("/b.txt", second)
            val dir = tempDir()
            val manager = DownloadManager.create()
            try {
                // download suspends until its result, so the two files are fetched one after the
                // other. The returned names show that the URL's last segment is kept.
                val results = listOf("/a.bin" to first, "/b.txt" to second).map { (path, bytes) ->
                    val result = manager.download(
                        DownloadRequest(server.url(path), DownloadDestination.Directory(dir)),
                    )
                    assertTrue(result is DownloadResult.Success, "$path: $result")
                    val file = (result as DownloadResult.Success).file
                    assertEquals(dir, file.path.parent)
                    assertEquals(bytes.size.toLong(), file.sizeBytes)
                    assertArrayEquals(bytes, FileSystem.SYSTEM.read(file.path) { readByteArray() })
                    file.path.name
                }
                assertEquals(listOf("a.bin", "b.txt"), results)
            } finally {
                manager.shutdown()
            }
        }
    }

    @Test
    fun `a manager on the caller's client and scope leaves both open`() = runTest {
        TestServer().use { server ->
            val body = randomBytes(10_000)
            server.file("/f", body)
            val client = io.ktor.client.HttpClient(io.ktor.client.engine.java.Java)
            val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob())
            val manager = DownloadManager.create(client, scope)
            val result = manager.download(DownloadRequest(server.url("/f"), DownloadDestination.Directory(tempDir())))
            assertArrayEquals(body, FileSystem.SYSTEM.read((result as DownloadResult.Success).file.path) { readByteArray() })
            // shutdown must not close a client or cancel a scope the manager did not create. The
            // client still answers and the scope stays active, so the test closes the client
            // itself.
            manager.shutdown()
            assertEquals(200, client.get(server.url("/f")).status.value)
            assertTrue(scope.isActive)
            client.close()
        }
    }

    @Test
    fun `a task reports Queued, Starting, thinned Running and Succeeded snapshots`() = runTest {
        TestServer().use { server ->
            val gate = server.gated("/gate")
            // 1 000 000 bytes are sent in 16 KiB chunks with 5 ms pauses, so the download spans
            // many reads and produces many progress points to thin.
            server.file("/f", randomBytes(1_000_000), chunkSize = 16 * 1024, chunkDelayMillis = 5)
            val dir = tempDir()
            val manager = DownloadManager.create(DownloadManagerConfig(maxConcurrentDownloads = 1))
            manager.enqueue(request(server.url("/gate"), dir))
            val task = manager.enqueue(
                request(server.url("/f"), dir).copy(progressGranularity = ProgressGranularity(200_000, 0.milliseconds)),
            )
            // UNDISPATCHED subscribes before the gate opens, so the Queued snapshot cannot be
            // missed. takeWhile stops at Succeeded and leaves it out of the list.
            val seen = async(start = CoroutineStart.UNDISPATCHED) {
                manager.observe(task.id).takeWhile { it.state !is DownloadState.Succeeded }.toList()
            }
            val queued = task.state.first()
            // The first snapshot is Queued with both numeric fields zero, and the target path is
            // already dir/f before any byte arrives.
            assertEquals(DownloadSnapshot(task.id, queued.request, DownloadState.Queued, 0, 0, dir / "f"), queued)
            gate.countDown()
            val done = (task.await() as DownloadResult.Success).file
            // The manager-wide state holds Succeeded with the same file that await returned, after
            // exactly one attempt.
            assertEquals(DownloadState.Succeeded(done) to 1, manager.state.value.snapshots.getValue(task.id).let { it.state to it.attempts })
            val states = seen.await().map { it.state }
            val kinds = states.map { it::class.simpleName }.distinct()
            // Starting may be replaced by the first Running snapshot before a collector sees it.
            assertTrue(kinds == listOf("Queued", "Starting", "Running") || kinds == listOf("Queued", "Running"), "$kinds")
            // Only Running states carry byte counts. The last one is dropped before the pairwise
            // check because it is the final 100 % update.
            val bytes = states.filterIsInstance<DownloadState.Running>().map { it.progress.bytesDownloaded }
            // Each update moved at least 200 000 bytes, except the final 100 % one.
            assertTrue(bytes.dropLast(1).zipWithNext().all { (a, b) -> b - a >= 200_000 }, "$bytes")
            manager.shutdown()
        }
    }
}
