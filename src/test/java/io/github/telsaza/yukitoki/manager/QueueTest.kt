/*
 * Covers the queue and its commands: priority order and a concurrency cap that can change at run
 * time, moving within a priority, pausing and resuming a queued download, bulk commands, retry,
 * removal and retention of finished entries, and the answers after shutdown or close. Most tests
 * cap the manager at one download and start with a request to a gated path. That holds the only
 * slot, so later downloads stay pending until countDown opens the gate.
 */
package io.github.telsaza.yukitoki.manager

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Priorities, the concurrency cap and the queue commands. */
class QueueTest {
    @Test
    fun `waiting downloads start by priority under the cap, which can change at run time`() = runTest {
        TestServer().use { server ->
            val gate = server.gated("/gate")
            listOf("/low", "/normal", "/high").forEach { server.file(it, randomBytes(500)) }
            val dir = tempDir()
            val manager = DownloadManager.create(DownloadManagerConfig(maxConcurrentDownloads = 1))
            val first = manager.enqueue(request(server.url("/gate"), dir))
            val low = manager.enqueue(request(server.url("/low"), dir, DownloadPriority.LOW))
            val normal = manager.enqueue(request(server.url("/normal"), dir))
            val high = manager.enqueue(request(server.url("/high"), dir, DownloadPriority.HIGH))
            val state = manager.state.value
            // pending is ordered HIGH, NORMAL, LOW whatever the enqueue order, and queuePosition
            // counts from 0 in that same order.
            assertEquals(listOf(high.id, normal.id, low.id), state.pending)
            assertEquals(setOf(first.id), state.active)
            assertEquals(listOf(0, 1, 2), state.pending.map { state.snapshots.getValue(it).queuePosition })
            assertEquals(DownloadState.Queued, state.snapshots.getValue(low.id).state)

            gate.countDown()
            listOf(first, low, normal, high).forEach { assertTrue(it.await() is DownloadResult.Success) }
            // distinct() collapses repeated requests to one path. The request order on the server
            // shows that, once the gate opened, starts followed priority.
            assertEquals(listOf("/gate", "/high", "/normal", "/low"), server.requests.map { it.path }.distinct())

            val held = server.gated("/held")
            // Both target the held path. With the cap still at 1, only a becomes active.
            val (a, b) = List(2) { manager.enqueue(request(server.url("/held"), dir)) }
            assertEquals(setOf(a.id), manager.awaitState { a.id in it.active }.active)
            // A cap of 0 throws instead of returning a Rejected result. runBlocking is needed
            // because assertThrows takes a plain lambda.
            assertThrows<IllegalArgumentException> { kotlinx.coroutines.runBlocking { manager.setMaxConcurrentDownloads(0) } }
            assertEquals(CommandResult.Accepted, manager.setMaxConcurrentDownloads(2))
            // The new cap has taken effect by the time the command returns, so b is already
            // active.
            assertEquals(setOf(a.id, b.id), manager.state.value.active)
            assertEquals(2, manager.state.value.maxConcurrentDownloads)
            held.countDown()
            manager.shutdown()
        }
    }

    @Test
    fun `moveWithinPriority reorders a waiting download and rejects the rest`() = runTest {
        TestServer().use { server ->
            val gate = server.gated("/gate")
            val dir = tempDir()
            val manager = DownloadManager.create(DownloadManagerConfig(maxConcurrentDownloads = 1))
            val running = manager.enqueue(request(server.url("/gate"), dir))
            val (a, b, c) = List(3) { manager.enqueue(request(server.url("/gate"), dir)) }
            // Position 0 moves c to the front of its priority group.
            assertEquals(CommandResult.Accepted, manager.moveWithinPriority(c.id, 0))
            assertEquals(listOf(c.id, a.id, b.id), manager.state.value.pending)
            // With three waiting, index 3 is past the last valid index (2), so it is refused with
            // the position echoed back. A running download is refused as InvalidState, and an
            // unknown id as NotFound.
            assertEquals(CommandResult.Rejected.InvalidPosition(3), manager.moveWithinPriority(a.id, 3))
            val result = manager.moveWithinPriority(running.id, 0)
            assertTrue(result is CommandResult.Rejected.InvalidState, "$result")
            assertEquals(CommandResult.Rejected.NotFound, manager.moveWithinPriority(DownloadId.new(), 0))
            gate.countDown()
            // cancelActive = false lets the gated download finish normally instead of cancelling
            // it.
            manager.shutdown(cancelActive = false)
        }
    }

    @Test
    fun `a queued download pauses out of the queue and resumes back into it`() = runTest {
        TestServer().use { server ->
            val gate = server.gated("/gate")
            val dir = tempDir()
            val manager = DownloadManager.create(DownloadManagerConfig(maxConcurrentDownloads = 1))
            manager.enqueue(request(server.url("/gate"), dir))
            val queued = manager.enqueue(request(server.url("/gate"), dir))
            // Pausing a queued download takes it out of pending and clears its position. Resuming
            // puts it back as Queued, at position 0 because it is the only waiter.
            assertEquals(CommandResult.Accepted, queued.pause())
            var snapshot = manager.state.value.snapshots.getValue(queued.id)
            assertEquals(DownloadState.Paused to null, snapshot.state to snapshot.queuePosition)
            assertEquals(emptyList<DownloadId>(), manager.state.value.pending)
            assertEquals(CommandResult.Accepted, queued.resume())
            snapshot = manager.state.value.snapshots.getValue(queued.id)
            assertEquals(DownloadState.Queued to 0, snapshot.state to snapshot.queuePosition)
            gate.countDown()
            assertTrue(queued.await() is DownloadResult.Success)
            manager.shutdown()
        }
    }

    @Test
    fun `bulk commands pause, resume, cancel and retry every download`() = runTest {
        TestServer().use { server ->
            val gate = server.gated("/gate")
            // Read by the server handler on each request. Flipping it to false makes the next
            // request to /missing succeed.
            var missing = true
            server.handle("/missing") { if (missing) it.sendResponseHeaders(404, -1) else serveBytes(it, randomBytes(100)) }
            val dir = tempDir()
            val manager = DownloadManager.create(DownloadManagerConfig(maxConcurrentDownloads = 1))
            val failed = manager.enqueue(request(server.url("/missing"), dir))
            // This download fails first, so retryAllFailed later has exactly one failed entry to
            // rerun.
            assertTrue(failed.await() is DownloadResult.Failure)
            val tasks = List(3) { manager.enqueue(request(server.url("/gate"), dir)) }
            fun states() = tasks.map { manager.state.value.snapshots.getValue(it.id).state }

            assertEquals(CommandResult.Accepted, manager.pauseAll())
            // pauseAll returns before every task has settled, so the test waits until all three
            // show Paused.
            manager.awaitState { s -> tasks.all { s.snapshots.getValue(it.id).state == DownloadState.Paused } }
            assertEquals(CommandResult.Accepted, manager.resumeAll())
            // After resumeAll each task is Queued again, or already Starting once it took the free
            // slot.
            assertTrue(states().all { it == DownloadState.Queued || it == DownloadState.Starting }, "${states()}")
            assertEquals(CommandResult.Accepted, manager.cancelAll())
            // cancelAll ends every live download, each with DownloadResult.Cancelled.
            tasks.forEach { assertEquals(DownloadResult.Cancelled, it.await()) }

            missing = false
            // retryAllFailed reruns only Failed entries. The earlier 404 download now succeeds,
            // while the three cancelled tasks stay Cancelled.
            assertEquals(CommandResult.Accepted, manager.retryAllFailed())
            assertTrue(failed.await() is DownloadResult.Success)
            assertEquals(listOf(DownloadState.Cancelled), states().distinct())
            gate.countDown()
            manager.shutdown()
        }
    }

    @Test
    fun `retry runs a failed or cancelled download again and rejects other states`() = runTest {
        TestServer().use { server ->
            var missing = true
            server.handle("/file") { if (missing) it.sendResponseHeaders(404, -1) else serveBytes(it, randomBytes(100)) }
            val dir = tempDir()
            val manager = DownloadManager.create()
            val task = manager.enqueue(request(server.url("/file"), dir))
            // HttpStatus carries both the code and the server's reason phrase.
            assertEquals(DownloadFailure.HttpStatus(404, "Not Found"), (task.await() as DownloadResult.Failure).failure)
            missing = false
            // The retry reruns under the same task, so await on the same handle yields the new
            // result.
            assertEquals(CommandResult.Accepted, task.retry())
            val success = task.await()
            assertTrue(success is DownloadResult.Success)
            // A succeeded download cannot be retried, and the rejection carries its current state.
            assertEquals(CommandResult.Rejected.InvalidState(DownloadState.Succeeded((success as DownloadResult.Success).file)), task.retry())
            assertEquals(CommandResult.Rejected.NotFound, manager.retry(DownloadId.new()))
            manager.shutdown()
        }
    }

    @Test
    fun `remove forgets a finished download, clearFinished and retention forget the oldest`() = runTest {
        TestServer().use { server ->
            val gate = server.gated("/gate")
            server.file("/file", randomBytes(100))
            val dir = tempDir()
            // At most two finished entries are kept. The live gated download does not count
            // towards that limit.
            val manager = DownloadManager.create(DownloadManagerConfig(maxRetainedFinished = 2))
            val live = manager.enqueue(request(server.url("/gate"), dir))
            // Each task is awaited before the next one is enqueued, so done[0] is the oldest
            // finished entry and is dropped once done[2] finishes.
            val done = List(3) { manager.enqueue(request(server.url("/file"), dir)).also { it.await() } }
            // Only the two newest finished downloads are retained.
            assertEquals(setOf(live.id, done[1].id, done[2].id), manager.state.value.snapshots.keys)

            val path = (done[2].await() as DownloadResult.Success).file.path
            // remove accepts only finished downloads. deleteFile = true also deletes the saved
            // file, and a second remove of the same id finds nothing.
            assertTrue(manager.remove(live.id) is CommandResult.Rejected.InvalidState)
            assertEquals(CommandResult.Accepted, manager.remove(done[2].id, deleteFile = true))
            assertTrue(!okio.FileSystem.SYSTEM.exists(path))
            assertEquals(CommandResult.Rejected.NotFound, manager.remove(done[2].id))
            // clearFinished forgets the remaining finished entry, done[1], and leaves only the
            // live one.
            assertEquals(CommandResult.Accepted, manager.clearFinished())
            assertEquals(setOf(live.id), manager.state.value.snapshots.keys)
            gate.countDown()
            manager.shutdown()
        }
    }

    @Test
    fun `after shutdown or close every command answers ManagerClosed`() = runTest {
        TestServer().use { server ->
            val gate = server.gated("/gate")
            server.file("/file", randomBytes(100))
            val dir = tempDir()
            val graceful = DownloadManager.create(DownloadManagerConfig(maxConcurrentDownloads = 1))
            val running = graceful.enqueue(request(server.url("/gate"), dir))
            val queued = graceful.enqueue(request(server.url("/file"), dir))
            // Waits until the gated download holds the only slot, so the second task is still
            // queued when shutdown begins.
            graceful.awaitState { running.id in it.active }
            gate.countDown()
            // A graceful shutdown lets the running download finish but ends the queued one as
            // Cancelled.
            graceful.shutdown(cancelActive = false)
            assertTrue(running.await() is DownloadResult.Success)
            assertEquals(DownloadResult.Cancelled, queued.await())

            val closed = DownloadManager.create()
            closed.close()
            // Shut down or closed, the manager answers every command with ManagerClosed, and
            // download and await return a ManagerClosed failure, even for an id it never issued.
            for (manager in listOf(graceful, closed)) {
                assertEquals(CommandResult.Rejected.ManagerClosed, manager.pause(running.id))
                assertEquals(CommandResult.Rejected.ManagerClosed, manager.clearFinished())
                assertEquals(DownloadResult.Failure(DownloadFailure.ManagerClosed), manager.download(request(server.url("/file"), dir)))
                assertEquals(DownloadResult.Failure(DownloadFailure.ManagerClosed), manager.await(DownloadId.new()))
            }
        }
    }
}
