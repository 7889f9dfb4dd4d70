package io.github.telsaza.yukitoki.manager

import okio.FileSystem
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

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
}
