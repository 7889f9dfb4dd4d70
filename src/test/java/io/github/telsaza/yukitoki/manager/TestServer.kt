/*
 * Provides a local HTTP server and the helpers the manager tests share. TestServer wraps the JDK
 * HttpServer on a free loopback port with a cached thread pool, so requests are served
 * concurrently. handle registers a handler for a path prefix and records every request into
 * requests before that handler runs. serveBytes builds the responses used by file, gated and tests
 * directly: ETag, single ranges, If-Range, HEAD and paced chunks. The remaining functions make
 * seeded bodies, temp directories and timeouts, and wait on task or manager state flows.
 */
package io.github.telsaza.yukitoki.manager

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** One request as the test server saw it. */
data class SeenRequest(val method: String, val path: String, val headers: Map<String, String?>)

/**
 * The JDK's own HTTP server on 127.0.0.1 with a free port. Each path maps to a handler; every
 * request is recorded in [requests].
 */
class TestServer : AutoCloseable {
    /**
     * Port 0 lets the OS pick a free port, and a backlog of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * A synchronized list, because pool threads append to it while the test thread reads it.
     */
    val requests: MutableList<SeenRequest> = Collections.synchronizedList(mutableListOf())

    init {
        // The executor must be set before start. Without one, the server handles exchanges on its
        // own thread, so parallel segment requests would not overlap.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
    }

    /**
     * The port is read from the bound address, which holds the one the OS assigned.
     */
    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun handle(path: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { exchange ->
            requests += SeenRequest(
                exchange.requestMethod,
                exchange.requestURI.path,
                exchange.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.firstOrNull() },
            )
            try {
                handler(exchange)
            } catch (_: Exception) {
            } finally {
                exchange.close()
            }
        }
    }

    /**
     * Serves [body] with an ETag; honours `Range: bytes=a-b` / `bytes=a-` with 206 when [ranges]
     * is true, answers HEAD with the length, and sends the body in chunks with [chunkDelayMillis]
     * between them.
     */
    fun file(
        path: String,
        body: ByteArray,
        ranges: Boolean = true,
        etag: String = "\"v1\"",
        chunkSize: Int = 64 * 1024,
        chunkDelayMillis: Long = 0,
    ) = handle(path) { exchange -> serveBytes(exchange, body, ranges, etag, chunkSize, chunkDelayMillis) }

    /** Holds every request to [path] until the returned latch is released, then serves [body]. */
    fun gated(path: String, body: ByteArray = randomBytes(1_000)): CountDownLatch {
        val gate = CountDownLatch(1)
        // await blocks only the pool thread serving this exchange, so other paths keep working
        // until the latch is counted down.
        handle(path) { gate.await(); serveBytes(it, body) }
        return gate
    }

    /**
     * Only GETs are returned, so HEAD requests never show up in range checks.
     */
    fun gets(path: String) = requests.filter { it.path == path && it.method == "GET" }

    /**
     * A delay of 0 stops the server without waiting for open exchanges.
     */
    override fun close() = server.stop(0)
}

fun serveBytes(
    exchange: HttpExchange,
    body: ByteArray,
    ranges: Boolean = true,
    etag: String = "\"v1\"",
    chunkSize: Int = 64 * 1024,
    chunkDelayMillis: Long = 0,
    honourIfRange: Boolean = true,
) {
    val headers = exchange.responseHeaders
    headers["ETag"] = etag
    if (ranges) headers["Accept-Ranges"] = "bytes"
    // bytes=100-199 splits into 100 and 199, and bytes=100- into 100 and an empty string. Only one
    // range is understood.
    val range = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')
    val ifRange = exchange.requestHeaders.getFirst("If-Range")
    var start = 0
    var end = body.size - 1
    var status = 200
    // A range is served only when the If-Range header is absent, matches the current ETag or is
    // ignored. Otherwise the whole body goes out with 200, which is how a changed file is resent
    // whole.
    if (ranges && range != null && (ifRange == null || ifRange == etag || !honourIfRange)) {
        start = range[0].toInt()
        // An open-ended range keeps the last byte as its end, and an end past the body is clipped:
        // with 300,000 bytes, bytes=200000-399999 ends at 299,999.
        if (range[1].isNotEmpty()) end = minOf(range[1].toInt(), body.size - 1)
        status = 206
        headers["Content-Range"] = "bytes $start-$end/${body.size}"
    }
    // Inclusive bounds, so 0-8388607 gives 8,388,608 bytes.
    val length = end - start + 1
    if (exchange.requestMethod == "HEAD") {
        // Length -1 tells the JDK server there is no body, so the size is advertised through an
        // explicit Content-Length.
        headers["Content-Length"] = length.toString()
        exchange.sendResponseHeaders(status, -1)
        return
    }
    exchange.sendResponseHeaders(status, length.toLong())
    val out = exchange.responseBody
    var offset = start
    // Flushes after every chunk so the client sees bytes arrive progressively, then sleeps if a
    // delay is set.
    while (offset <= end) {
        val n = minOf(chunkSize, end - offset + 1)
        out.write(body, offset, n)
        out.flush()
        offset += n
        if (chunkDelayMillis > 0) Thread.sleep(chunkDelayMillis)
    }
}

/**
 * The seed defaults to the size, so equal sizes give identical bytes unless a seed is passed, as
 * the changed-file test does.
 */
fun randomBytes(size: Int, seed: Int = size): ByteArray = Random(seed).nextBytes(size)

fun tempDir(): Path = Files.createTempDirectory("yukitoki-test").toOkioPath()

/**
 * Wrapping the body in withTimeout makes a hung test fail after 30 seconds rather than block the
 * run.
 */
fun runTest(timeout: Duration = 30.seconds, block: suspend kotlinx.coroutines.CoroutineScope.() -> Unit) =
    runBlocking { withTimeout(timeout) { block() } }

fun partialFiles(dir: Path): List<Path> = FileSystem.SYSTEM.list(dir).filter { it.name.endsWith(".part") }

fun readBytes(path: Path): ByteArray = FileSystem.SYSTEM.read(path) { readByteArray() }

/** Waits until the task is Running with more than [bytes] bytes written. */
suspend fun DownloadTask.runningPast(bytes: Long): DownloadSnapshot =
    state.first { ((it.state as? DownloadState.Running)?.progress?.bytesDownloaded ?: 0L) > bytes }

fun request(url: String, dir: Path, priority: DownloadPriority = DownloadPriority.NORMAL) =
    DownloadRequest(url, DownloadDestination.Directory(dir), priority = priority, segmentation = DownloadSegmentation.Single)

suspend fun DownloadManager.awaitState(predicate: (DownloadManagerState) -> Boolean): DownloadManagerState =
    state.first(predicate)
