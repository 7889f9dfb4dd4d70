/*
 * Checks how downloads react to trouble: HTTP statuses retried or not according to RetryPolicy,
 * backoff timing and Retry-After, idle timeouts on a stalled or silent server, a local file error,
 * and an error that arrives while a pause is in progress. Segmentation is fixed to Single, so the
 * server's request counts can be compared with attempts. The positional RetryPolicy arguments
 * follow the pattern shown by the backoff comment: tries, initial delay, cap, multiplier, then a
 * last value kept at zero.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.client.plugins.api.createClientPlugin
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import okio.FileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/** Retries, timeouts, local errors and failures that meet a pause. */
class FailureTest {
    private val single = DownloadSegmentation.Single

    @Test
    fun `a 503 is retried on its own until the file arrives`() = runTest(10.seconds) {
        TestServer().use { server ->
            val calls = AtomicInteger()
            val body = randomBytes(2_000)
            server.handle("/flaky") {
                // The first two calls answer 503 with no body, and the third serves the file.
                if (calls.incrementAndGet() <= 2) it.sendResponseHeaders(503, -1) else serveBytes(it, body)
            }
            val manager = DownloadManager.create()
            // A first argument of 3 allows three tries in all, which reaches the successful third
            // call. The snapshot's attempts counts every try.
            val policy = RetryPolicy(3, 10.milliseconds, 50.milliseconds, 2.0, 0.0)
            val task = manager.enqueue(
                DownloadRequest(server.url("/flaky"), DownloadDestination.Directory(tempDir()), retryPolicy = policy, segmentation = single),
            )
            assertTrue(task.await() is DownloadResult.Success)
            assertEquals(3, manager.state.value.snapshots.getValue(task.id).attempts)
            assertEquals(3, calls.get())
            manager.shutdown()
        }
    }

    @Test
    fun `HTTP errors retry only as the policy says`() = runTest {
        TestServer().use { server ->
            for (code in listOf(404, 500, 408, 429)) server.handle("/$code") { it.sendResponseHeaders(code, -1) }
            val manager = DownloadManager.create()
            val quick = RetryPolicy(2, 1.milliseconds, 1.milliseconds, 1.0, 0.0)
            val cases = listOf(
                404 to quick,
                500 to quick.copy(retryOnHttp5xx = false),
                408 to quick.copy(retryOnHttp408 = false),
                429 to quick.copy(retryOnHttp429 = false),
                500 to quick,
                408 to quick,
                429 to quick,
            )
            for ((code, policy) in cases) {
                server.requests.clear()
                val result = manager.download(
                    DownloadRequest(server.url("/$code"), DownloadDestination.Directory(tempDir()), retryPolicy = policy, segmentation = single),
                )
                assertEquals(code, ((result as DownloadResult.Failure).failure as DownloadFailure.HttpStatus).code)
                // 404 is never retried, and each copy turns off retry for its own status. So only
                // the unmodified quick policy with 500, 408 or 429 makes a second request, which
                // is its limit of 2.
                val retried = code != 404 && policy == quick
                assertEquals(if (retried) 2 else 1, server.requests.size, "$code $policy")
            }
            manager.shutdown()
        }
    }

    @Test
    fun `backoff grows to its cap and Retry-After wins`() = runTest {
        TestServer().use { server ->
            val times = java.util.Collections.synchronizedList(mutableListOf<Long>())
            server.handle("/busy") {
                // Records each arrival in milliseconds, so the gap between neighbours measures the
                // delay before a retry.
                times += System.nanoTime() / 1_000_000
                it.sendResponseHeaders(503, -1)
            }
            server.handle("/later") {
                times += System.nanoTime() / 1_000_000
                // Only the first response carries Retry-After: 1. The single retry must therefore
                // wait about a second instead of the 10 ms backoff.
                if (times.size == 1) it.responseHeaders["Retry-After"] = "1"
                it.sendResponseHeaders(503, -1)
            }
            val manager = DownloadManager.create()
            suspend fun gaps(path: String, policy: RetryPolicy): List<Long> {
                times.clear()
                manager.download(DownloadRequest(server.url(path), DownloadDestination.Directory(tempDir()), retryPolicy = policy, segmentation = single))
                return times.zipWithNext { a, b -> b - a }
            }
            // 300 ms, then 300 ms * 10 capped at 400 ms.
            val (first, second) = gaps("/busy", RetryPolicy(3, 300.milliseconds, 400.milliseconds, 10.0, 0.0))
            // Lower bounds allow 10 ms of slack. Upper bounds are loose to absorb scheduling
            // delays.
            assertTrue(first in 290..1_000 && second in 390..1_500, "$first $second")
            val (afterHint) = gaps("/later", RetryPolicy(2, 10.milliseconds, 10.milliseconds, 1.0, 0.0))
            assertTrue(afterHint >= 990, "$afterHint")
            manager.shutdown()
        }
    }

    @Test
    fun `a stalled body and a silent server both fail as timeouts`() = runTest {
        TestServer().use { server ->
            server.handle("/stall") {
                it.sendResponseHeaders(200, 200_000)
                it.responseBody.write(ByteArray(100_000))
                it.responseBody.flush()
                Thread.sleep(3_000)
            }
            server.handle("/silent") { Thread.sleep(3_000) }
            val closedClients = AtomicInteger()
            // A 300 ms idle timeout is far below the 3 s sleeps. /stall goes quiet after 100 000
            // of its 200 000 bytes, and /silent never sends headers. The config block installs a
            // plugin that counts client closes.
            val manager = DownloadManager.create(DownloadManagerConfig(idleTimeout = 300.milliseconds)) {
                install(createClientPlugin("CountCloses") { onClose { closedClients.incrementAndGet() } })
            }
            for ((index, path) in listOf("/stall", "/silent").withIndex()) {
                val result = manager.download(
                    DownloadRequest(server.url(path), DownloadDestination.Directory(tempDir()), retryPolicy = RetryPolicy.None, segmentation = single),
                )
                val failure = (result as DownloadResult.Failure).failure
                assertTrue(failure is DownloadFailure.Timeout, "$path: $failure")
                // The owned client that timed out was swapped for a fresh one and closed.
                assertEquals(index + 1, closedClients.get())
            }
            manager.shutdown()
            // Shutdown closes the current client as well, giving three closes: the two swapped-out
            // clients plus the last one.
            assertEquals(3, closedClients.get())
        }
    }

    @Test
    fun `a local file error fails at once as a file-system failure`() = runTest {
        TestServer().use { server ->
            server.file("/f.bin", randomBytes(1_000))
            // A plain file stands where a directory is needed, so creating blocker/sub fails on
            // the local side.
            val blocker = tempDir() / "plain-file"
            FileSystem.SYSTEM.write(blocker) { writeUtf8("x") }
            val manager = DownloadManager.create()
            val task = manager.enqueue(server.url("/f.bin"), DownloadDestination.Directory(blocker / "sub"))
            val failure = (task.await() as DownloadResult.Failure).failure
            // Which local failure appears can depend on the platform, so any of these three is
            // accepted. attempts stays 1, so this error is not retried under the default policy.
            assertTrue(
                failure is DownloadFailure.FileSystem || failure is DownloadFailure.PermissionDenied ||
                    failure is DownloadFailure.NoSpace,
                "$failure",
            )
            assertEquals(1, manager.state.value.snapshots.getValue(task.id).attempts)
            manager.shutdown()
        }
    }

    @Test
    fun `a worker failure that arrives while pausing settles as paused`() = runTest {
        TestServer().use { server ->
            server.file("/f.bin", randomBytes(1_000))
            val entered = CountDownLatch(1)
            val release = CountDownLatch(1)
            // The caller's client fails the request only after the pause reached the worker.
            val manager = DownloadManager.create {
                install(
                    createClientPlugin("FailAfterPause") {
                        onRequest { _, _ ->
                            entered.countDown()
                            // Blocks the request thread until the test has issued the pause, so
                            // the IOException only arrives after pause was accepted.
                            release.await()
                            throw IOException("connection reset")
                        }
                    },
                )
            }
            val task = manager.enqueue(
                DownloadRequest(server.url("/f.bin"), DownloadDestination.Directory(tempDir()), retryPolicy = RetryPolicy.None, segmentation = single),
            )
            // Polls until the request has really reached the client, so the pause hits a running
            // download, not a queued one.
            while (entered.count > 0) delay(10)
            assertEquals(CommandResult.Accepted, task.pause())
            release.countDown()
            task.state.first { it.state == DownloadState.Paused }
            // Gives the late IOException time to arrive, then checks that it did not turn the
            // settled Paused state into Failed.
            delay(200)
            assertEquals(DownloadState.Paused, manager.state.value.snapshots.getValue(task.id).state)
            manager.shutdown()
        }
    }
}
