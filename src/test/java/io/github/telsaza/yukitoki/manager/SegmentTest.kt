/*
 * Exercises how DownloadManager splits one download into byte ranges, checking the exact Range
 * headers a local TestServer recorded. Most tests go through the download helper, which runs one
 * request to completion and reads the saved file back. The If-Range test drives a task by hand
 * instead: it pauses it, swaps the served body and ETag, then resumes. Each assertion compares the
 * saved bytes with the served body, or inspects server.requests, so every test starts a fresh
 * server.
 */
package io.github.telsaza.yukitoki.manager

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.first
import io.ktor.http.headersOf
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Segmented downloads, range fallbacks, rate limits, server changes and caller headers. */
class SegmentTest {
    /**
     * Keeps the Range header of each GET to path in arrival order. mapNotNull drops GETs without
     * one, so a plain GET leaves no entry.
     */
    private fun ranges(server: TestServer, path: String) = server.gets(path).mapNotNull { it.headers["range"] }

    /**
     * Each call builds its own manager and shuts it down in finally, even when the result is not a
     * Success.
     */
    private suspend fun download(server: TestServer, path: String, segmentation: DownloadSegmentation): ByteArray {
        val manager = DownloadManager.create()
        try {
            val result = manager.download(
                DownloadRequest(server.url(path), DownloadDestination.Directory(tempDir()), segmentation = segmentation),
            )
            // A Failure or Cancelled result fails the test through error, and its message is the
            // result's text.
            return readBytes((result as? DownloadResult.Success ?: error("$result")).file.path)
        } finally {
            manager.shutdown()
        }
    }

    @Test
    fun `a large file is fetched as parallel ranges into one file`() = runTest {
        TestServer().use { server ->
            val body = randomBytes(16 * 1024 * 1024)
            val inFlight = AtomicInteger()
            val maxInFlight = AtomicInteger()
            server.handle("/big") {
                // incrementAndGet returns the count that includes this request, and
                // accumulateAndGet with maxOf keeps the highest count seen so far.
                maxInFlight.accumulateAndGet(inFlight.incrementAndGet(), ::maxOf)
                try {
                    // A 1 ms pause after each 64 KiB chunk keeps responses open long enough for
                    // two of them to overlap.
                    serveBytes(it, body, chunkDelayMillis = 1)
                } finally {
                    inFlight.decrementAndGet()
                }
            }
            assertArrayEquals(body, download(server, "/big", DownloadSegmentation.Auto))
            // The 16,777,216-byte body splits at 8,388,608 into two halves. Any bytes=0-0 request
            // is excluded so that only the segment ranges are compared.
            assertEquals(setOf("bytes=0-8388607", "bytes=8388608-16777215"), ranges(server, "/big").filter { it != "bytes=0-0" }.toSet())
            // A peak of exactly two shows Auto ran the halves in parallel and never opened a third
            // request at once.
            assertEquals(2, maxInFlight.get())
        }
    }

    @Test
    fun `MaxSegments caps the ranges and Single sends one plain GET`() = runTest {
        TestServer().use { server ->
            val body = randomBytes(300_000)
            server.file("/f", body)
            assertArrayEquals(body, download(server, "/f", DownloadSegmentation.MaxSegments(3)))
            // 300,000 / 3 gives 100,000 bytes per segment, ending at 99,999, 199,999 and 299,999.
            // No other Range value may appear in the set.
            assertEquals(setOf("bytes=0-99999", "bytes=100000-199999", "bytes=200000-299999"), ranges(server, "/f").toSet())
            // Clears the recorded requests so the Single check sees only the second download's
            // traffic.
            server.requests.clear()
            assertArrayEquals(body, download(server, "/f", DownloadSegmentation.Single))
            // One GET without Range and no other request at all, not even a HEAD.
            assertEquals(listOf("GET" to null), server.requests.map { it.method to it.headers["range"] })
        }
    }

    @Test
    fun `a server that ignores ranges gets one stream`() = runTest {
        TestServer().use { server ->
            val body = randomBytes(300_000)
            // HEAD claims range support, GET ignores Range.
            server.handle("/f") {
                // Only HEAD advertises Accept-Ranges. With ranges = false, serveBytes never sets
                // it on a GET and always answers 200 with the whole body.
                if (it.requestMethod == "HEAD") it.responseHeaders["Accept-Ranges"] = "bytes"
                serveBytes(it, body, ranges = false)
            }
            assertArrayEquals(body, download(server, "/f", DownloadSegmentation.MaxSegments(2)))
            // The last GET carries no Range, so the download ended on one plain stream.
            assertEquals(null, server.gets("/f").last().headers["range"])
        }
    }

    @Test
    fun `a 429 on segments halves them and retries`() = runTest {
        TestServer().use { server ->
            val body = randomBytes(400_000)
            val limited = AtomicInteger()
            server.handle("/f") {
                val range = it.requestHeaders.getFirst("Range")
                // getAndIncrement() == 0 rejects only the first segment request. The bytes=0-0
                // request and every later one are served normally, and Retry-After 0 keeps the
                // wait short.
                if (range != null && range != "bytes=0-0" && limited.getAndIncrement() == 0) {
                    it.responseHeaders["Retry-After"] = "0"
                    // Length -1 sends the 429 with no body.
                    it.sendResponseHeaders(429, -1)
                } else {
                    serveBytes(it, body, chunkDelayMillis = 5)
                }
            }
            assertArrayEquals(body, download(server, "/f", DownloadSegmentation.MaxSegments(4)))
            val seen = ranges(server, "/f")
            // The four 100,000-byte quarters of the 400,000-byte body; for example, it = 1 gives
            // bytes=100000-199999.
            val quarters = (0 until 4).map { "bytes=${it * 100_000}-${it * 100_000 + 99_999}" }
            assertTrue(seen.first() in quarters, "$seen")
            // Apart from quarters, only the two 200,000-byte halves may appear: four segments drop
            // to two after the 429.
            assertEquals(listOf("bytes=0-199999", "bytes=200000-399999"), seen.filter { it !in quarters }.sorted())
        }
    }

    @Test
    fun `a file that changed on the server is never spliced`() = runTest {
        TestServer().use { server ->
            val old = randomBytes(1_000_000, seed = 1)
            val new = randomBytes(1_000_000, seed = 2)
            val current = AtomicReference(old to "\"v1\"")
            // The handler captures this variable, so setting it before each round changes how that
            // round's requests treat If-Range.
            var honourIfRange = true
            server.handle("/f") {
                val (body, etag) = current.get()
                // 16 KiB chunks 20 ms apart keep the transfer slow enough to pause after 100,000
                // bytes.
                serveBytes(it, body, etag = etag, chunkSize = 16 * 1024, chunkDelayMillis = 20, honourIfRange = honourIfRange)
            }
            val manager = DownloadManager.create()
            // Both rounds share one manager. The server honours If-Range in the first round and
            // ignores it in the second.
            for (honour in listOf(true, false)) {
                // Resets the body to old with ETag v1 so each round starts from the same content.
                current.set(old to "\"v1\"")
                honourIfRange = honour
                val task = manager.enqueue(server.url("/f"), DownloadDestination.Directory(tempDir()))
                task.runningPast(100_000)
                task.pause()
                task.state.first { it.state == DownloadState.Paused }
                // Swapping while paused means the resume request meets the new body and ETag v2.
                current.set(new to "\"v2\"")
                task.resume()
                val result = task.await()
                if (honour) {
                    // If-Range no longer matches, so the server sends the new file whole.
                    assertArrayEquals(new, readBytes((result as DownloadResult.Success).file.path))
                } else {
                    // Ignoring If-Range makes the server answer with a 206 slice of the new body.
                    // The test expects ServerChanged instead of a file that mixes old and new
                    // bytes.
                    assertTrue((result as DownloadResult.Failure).failure is DownloadFailure.ServerChanged, "$result")
                }
            }
            manager.shutdown()
        }
    }

    @Test
    fun `caller headers go with every request`() = runTest {
        TestServer().use { server ->
            val body = randomBytes(200_000)
            server.file("/f", body)
            val manager = DownloadManager.create()
            val request = DownloadRequest(
                server.url("/f"), DownloadDestination.Directory(tempDir()),
                headers = headersOf("X-Token", "secret"), segmentation = DownloadSegmentation.MaxSegments(2),
            )
            assertTrue(manager.download(request) is DownloadResult.Success)
            // At least three recorded requests means the header check covers more than the two
            // segment GETs.
            assertTrue(server.requests.size >= 3)
            // handle lowercases header names. A request without X-Token would add null, so a
            // single distinct value of secret shows that every request carried it.
            assertEquals(listOf("secret"), server.requests.map { it.headers["x-token"] }.distinct())
            manager.shutdown()
        }
    }
}
