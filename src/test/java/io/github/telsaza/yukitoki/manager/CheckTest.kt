/*
 * Checks that a download is verified before it becomes a file: a declared expected size, an MD5 or
 * SHA-256 checksum, a body cut short of its Content-Length, and free disk space at the target.
 * Every test runs through check, which serves one 50 000-byte body at /f.bin and creates an owned
 * manager. It passes the server, a fresh temporary folder and the manager to the test body, and
 * shuts the manager down in finally even when an assertion throws.
 */
package io.github.telsaza.yukitoki.manager

import okio.ByteString.Companion.toByteString
import okio.FileSystem
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Size, checksum, truncation and disk-space checks. */
class CheckTest {
    private val body = randomBytes(50_000)

    private fun check(block: suspend (TestServer, okio.Path, DownloadManager) -> Unit) = runTest {
        TestServer().use { server ->
            server.file("/f.bin", body)
            val manager = DownloadManager.create()
            try {
                block(server, tempDir(), manager)
            } finally {
                manager.shutdown()
            }
        }
    }

    @Test
    fun `expectedBytes must match the downloaded size`() = check { server, dir, manager ->
        val request = DownloadRequest(server.url("/f.bin"), DownloadDestination.Directory(dir), expectedBytes = 49_999)
        // One byte fewer than served. The failure lists the expected size (49 999) first and the
        // actual size (50 000) second. The empty folder shows that no partial file is left behind.
        assertEquals(DownloadResult.Failure(DownloadFailure.SizeMismatch(49_999, 50_000)), manager.download(request))
        assertTrue(FileSystem.SYSTEM.list(dir).isEmpty())
        assertTrue(manager.download(request.copy(expectedBytes = 50_000)) is DownloadResult.Success)
    }

    @Test
    fun `MD5 and SHA-256 checksums are verified`() = check { server, dir, manager ->
        val bytes = body.toByteString()
        val zero = "0".repeat(64)
        // The MD5 digest is given in upper case and the SHA-256 digest in lower case. Both must
        // succeed, so the hex comparison has to ignore case.
        for (spec in listOf(ChecksumSpec(ChecksumAlgorithm.MD5, bytes.md5().hex().uppercase()), ChecksumSpec(ChecksumAlgorithm.SHA_256, bytes.sha256().hex()))) {
            val request = DownloadRequest(server.url("/f.bin"), DownloadDestination.Directory(dir), expectedChecksum = spec)
            assertTrue(manager.download(request) is DownloadResult.Success, "$spec")
        }
        val wrong = DownloadRequest(server.url("/f.bin"), DownloadDestination.Directory(dir), expectedChecksum = ChecksumSpec(ChecksumAlgorithm.SHA_256, zero))
        // The failure carries the expected string as given and the actual digest as lower-case
        // hex.
        assertEquals(DownloadResult.Failure(DownloadFailure.ChecksumMismatch(zero, bytes.sha256().hex())), manager.download(wrong))
    }

    @Test
    fun `a body shorter than its Content-Length never becomes a file`() = check { server, dir, manager ->
        server.handle("/short") {
            // Declares 1 000 bytes but writes only 500. RetryPolicy.None keeps this to a single
            // attempt.
            it.sendResponseHeaders(200, 1_000)
            it.responseBody.write(ByteArray(500))
        }
        val result = manager.download(
            DownloadRequest(server.url("/short"), DownloadDestination.Directory(dir), retryPolicy = RetryPolicy.None),
        )
        val failure = (result as DownloadResult.Failure).failure
        assertTrue(failure is DownloadFailure.Network || failure is DownloadFailure.SizeMismatch, "$failure")
        assertTrue(FileSystem.SYSTEM.list(dir).isEmpty())
    }

    @Test
    fun `too little disk space fails as NoSpace`() = check { server, dir, manager ->
        PlatformSpaceChecker.mockUsableSpace = 1_000
        try {
            val result = manager.download(DownloadRequest(server.url("/f.bin"), DownloadDestination.Directory(dir)))
            // NoSpace names the path the file would have taken.
            assertEquals(dir / "f.bin", ((result as DownloadResult.Failure).failure as DownloadFailure.NoSpace).path)
        } finally {
            PlatformSpaceChecker.mockUsableSpace = null
        }
    }
}
