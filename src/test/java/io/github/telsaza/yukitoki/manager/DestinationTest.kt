/*
 * Covers where a finished download lands: the platform default folder, directory and exact-file
 * destinations, the name used when the URL has none, overwrite policies, path reservation between
 * live downloads, and the JVM side of download intents with its URL-to-file-name rules. withHome
 * points user.home at a temporary folder for the tests that depend on it and restores it
 * afterwards. It skips the test unless it runs on Linux with neither XDG variable set in the
 * environment.
 */
package io.github.telsaza.yukitoki.manager

import okio.FileSystem
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Where files land, overwrite policies, the default folder and download intents. */
class DestinationTest {
    private val fs = FileSystem.SYSTEM

    private fun withHome(block: (okio.Path) -> Unit) {
        // assumeTrue aborts the test as skipped, not failed, when either XDG variable is set or
        // the OS is not Linux.
        assumeTrue(System.getenv("XDG_DOWNLOAD_DIR") == null && System.getenv("XDG_CONFIG_HOME") == null)
        assumeTrue(System.getProperty("os.name").contains("linux", ignoreCase = true))
        val saved = System.getProperty("user.home")
        val home = tempDir()
        // System properties are process-wide. The saved value must go back in finally, or later
        // tests would resolve paths under this temporary home.
        System.setProperty("user.home", home.toString())
        try {
            block(home)
        } finally {
            System.setProperty("user.home", saved)
        }
    }

    @Test
    fun `the default folder comes from user-dirs, else Downloads under home`() = withHome { home ->
        assertTrue(DownloadLocations.isSupported())
        // With no config file present, the default is home/Downloads. After user-dirs.dirs is
        // written with XDG_DOWNLOAD_DIR="$HOME/Dl", the same property yields home/Dl. So the value
        // is not fixed at first access, and $HOME is expanded to the current home.
        assertEquals(home / "Downloads", DownloadLocations.downloads)
        fs.createDirectories(home / ".config")
        fs.write(home / ".config" / "user-dirs.dirs") { writeUtf8("# dirs\nXDG_DOWNLOAD_DIR=\"\$HOME/Dl\"\n") }
        assertEquals(home / "Dl", DownloadLocations.downloads)
    }

    @Test
    fun `each destination kind resolves its path`() = withHome { home ->
        runTest {
            TestServer().use { server ->
                server.file("/", randomBytes(10))
                server.file("/report.pdf", randomBytes(10))
                val dir = tempDir()
                val manager = DownloadManager.create()
                suspend fun pathOf(url: String, destination: DownloadDestination) =
                    (manager.download(DownloadRequest(url, destination)) as DownloadResult.Success).file.path
                // Default keeps the URL's file name under the fake home's Downloads. Directory
                // with a name overrides that name, and File uses its path exactly.
                assertEquals(home / "Downloads" / "report.pdf", pathOf(server.url("/report.pdf"), DownloadDestination.Default))
                assertEquals(dir / "x.bin", pathOf(server.url("/report.pdf"), DownloadDestination.Directory(dir, "x.bin")))
                assertEquals(dir / "exact.dat", pathOf(server.url("/report.pdf"), DownloadDestination.File(dir / "exact.dat")))
                // The root URL has no last segment, so the name is built from the task id as
                // download-<id>.bin.
                val task = manager.enqueue(server.url("/"), DownloadDestination.Directory(dir))
                val unnamed = (task.await() as DownloadResult.Success).file.path
                assertEquals(dir / "download-${task.id.value}.bin", unnamed)
                manager.shutdown()
            }
        }
    }

    @Test
    fun `overwrite policies rename, fail or replace`() = runTest {
        TestServer().use { server ->
            val body = randomBytes(2_000)
            server.file("/a.txt", body)
            val dir = tempDir()
            val existing = dir / "a.txt"
            fs.write(existing) { writeUtf8("old") }
            val manager = DownloadManager.create()
            suspend fun download(destination: DownloadDestination, policy: OverwritePolicy = OverwritePolicy.DEFAULT) =
                manager.download(DownloadRequest(server.url("/a.txt"), destination, overwritePolicy = policy))

            // The default policy leaves the existing a.txt alone and saves as a(1).txt. An
            // explicit RENAME_UNIQUE then takes the next free name, a(2).txt.
            val renamed = download(DownloadDestination.Directory(dir)) as DownloadResult.Success
            assertEquals(dir / "a(1).txt", renamed.file.path)
            assertEquals(dir / "a(2).txt", (download(DownloadDestination.Directory(dir), OverwritePolicy.RENAME_UNIQUE) as DownloadResult.Success).file.path)
            // A File destination under the default policy and a Directory under FAIL_IF_EXISTS
            // both fail with AlreadyExists on the existing path. The old contents survive both.
            val exists = DownloadResult.Failure(DownloadFailure.AlreadyExists(existing))
            assertEquals(exists, download(DownloadDestination.File(existing)))
            assertEquals(exists, download(DownloadDestination.Directory(dir), OverwritePolicy.FAIL_IF_EXISTS))
            assertEquals("old", fs.read(existing) { readUtf8() })

            // Only REPLACE writes over the existing file. Afterwards the folder holds exactly
            // these three names, so no extra files remain.
            assertEquals(existing, (download(DownloadDestination.File(existing), OverwritePolicy.REPLACE) as DownloadResult.Success).file.path)
            assertArrayEquals(body, readBytes(existing))
            assertEquals(listOf("a(1).txt", "a(2).txt", "a.txt"), fs.list(dir).map { it.name }.sorted())
            manager.shutdown()
        }
    }

    @Test
    fun `two live downloads never share a path`() = runTest {
        TestServer().use { server ->
            val gate = server.gated("/same.bin")
            val dir = tempDir()
            val manager = DownloadManager.create()
            val first = manager.enqueue(server.url("/same.bin"), DownloadDestination.Directory(dir))
            val second = manager.enqueue(server.url("/same.bin"), DownloadDestination.Directory(dir))
            // While both downloads are held at the gate, a third request for the same path is
            // refused at enqueue, even with REPLACE. runBlocking is needed because assertThrows
            // takes a plain, non-suspending lambda.
            val rejected = assertThrows<DownloadRejectedException> {
                kotlinx.coroutines.runBlocking {
                    manager.enqueue(DownloadRequest(server.url("/same.bin"), DownloadDestination.File(dir / "same.bin"), overwritePolicy = OverwritePolicy.REPLACE))
                }
            }
            assertEquals(DownloadFailure.AlreadyExists(dir / "same.bin"), rejected.failure)
            gate.countDown()
            val paths = listOf(first, second).map { (it.await() as DownloadResult.Success).file.path }
            // The first-enqueued download gets the plain name and the second gets same(1).bin.
            assertEquals(listOf(dir / "same.bin", dir / "same(1).bin"), paths)
            manager.shutdown()
        }
    }

    @Test
    fun `intents are unsupported on the JVM and file names are made safe`() = runTest {
        // On the JVM, dispatch always comes back Rejected, but the name helpers still work.
        // Percent-escapes are decoded, query and fragment are dropped, and an explicit fileName
        // wins over the URL.
        assertFalse(DownloadIntents.isSupported())
        val request = DownloadIntentRequest("https://example.test/files/a%20b.zip?x=1#top")
        assertTrue(DownloadIntents.dispatch(request) is DownloadIntentResult.Rejected)
        assertEquals("a b.zip", intentFileNameFor(request))
        assertEquals("report.pdf", intentFileNameFor(request.copy(fileName = "report.pdf")))
        // An encoded "../" is decoded, and only the text after its last slash is kept. A URL
        // without a scheme, or one whose last segment is "..", gives null. A bare root falls back
        // to download.bin.
        assertEquals("evil.sh", fileNameFromUrl("https://h/x/%2e%2e%2Fevil.sh"))
        assertNull(fileNameFromUrl("no-scheme/file.bin"))
        assertNull(fileNameFromUrl("https://h/.."))
        assertEquals("download.bin", intentFileNameFor(DownloadIntentRequest("https://h/")))
        // A blank URL and a file name containing a path part are both refused in the constructor.
        assertThrows<IllegalArgumentException> { DownloadIntentRequest(" ") }
        assertThrows<IllegalArgumentException> { DownloadIntentRequest("https://h/", fileName = "../x") }
    }
}
