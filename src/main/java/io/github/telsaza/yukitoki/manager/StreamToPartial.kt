/*
 * Checks an HTTP response against the resume state, writes its body into a partial file and
 * reports whether an expected checksum was verified. A 206 must match any known ETag and
 * Last-Modified. A 200 discards earlier bytes and publishes the server's validators as learned
 * metadata. A 416 after some progress, or any other status, throws. The body is then copied chunk
 * by chunk to the end of the file, fed to an optional hashing sink and sampled for progress
 * events, and finally the byte total and hash are compared with what was expected.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import java.io.IOException
import okio.HashingSink
import okio.Path
import okio.blackholeSink
import okio.buffer

/**
 * Validates the response's transfer semantics (206 resume contract, 200 cold body, or failure),
 * streams the body to [partialPath], and returns whether the streaming-hash checksum was
 * computed and verified during the write. Throws on any violation.
 */
internal suspend fun HttpResponse.streamToPartial(
  manager: DefaultDownloadManager,
  knownMetadata: DefaultDownloadManager.ServerMetadata?,
  downloadedBytes: Long,
  id: DownloadId,
  partialPath: Path,
  request: DownloadRequest,
): Boolean {
  val responseETag = headers[HttpHeaders.ETag]?.trim()
  val responseLastModified = headers[HttpHeaders.LastModified]?.trim()
  when {
    // Only validators present on both sides are compared, so a header missing on either side
    // passes.
    status == HttpStatusCode.PartialContent -> {
      if (knownMetadata != null) {
        if (knownMetadata.eTag != null && responseETag != null && knownMetadata.eTag != responseETag) {
          throw ServerFileChangedException("Remote file ETag changed mid-download")
        }
        if (knownMetadata.lastModified != null &&
          responseLastModified != null &&
          knownMetadata.lastModified != responseLastModified
        ) {
          throw ServerFileChangedException("Remote file Last-Modified changed mid-download")
        }
      }
    }

    status == HttpStatusCode.OK -> {
      // A 200 means the server sent the whole file even though earlier bytes exist, so the old
      // partial data is deleted and writing restarts at offset zero.
      if (downloadedBytes > 0) {
        try {
          manager.fileSystem.delete(partialPath, mustExist = false)
        } catch (e: IOException) {
          throw LocalFileException(e)
        }
      }
      if (responseETag != null || responseLastModified != null) {
        manager.sendEvent(
          DefaultDownloadManager.InternalEvent.MetadataLearned(
            id,
            DefaultDownloadManager.ServerMetadata(responseETag, responseLastModified),
          ),
        )
      }
    }

    // A 416 with nothing downloaded yet is not treated as a refused resume and falls through to
    // the generic HTTP error.
    status == HttpStatusCode.RequestedRangeNotSatisfiable && downloadedBytes > 0 ->
      throw ResumeRefusedException()

    else ->
      throw DownloadHttpException(status.value, manager.retryAfter(headers), status.description)
  }

  val encodingValue = headers[HttpHeaders.ContentEncoding]?.trim()
  val compressed = encodingValue != null && !encodingValue.equals("identity", ignoreCase = true)
  val rawContentLength = headers[HttpHeaders.ContentLength]?.toLongOrNull()
  // With a non-identity encoding the header counts encoded bytes, so no length is used for the
  // disk-space or size checks.
  val contentLength = if (compressed) null else rawContentLength
  if (contentLength != null && contentLength > 0) {
    manager.requireDiskSpace(partialPath, contentLength)
  }

  val isAppendStream = status == HttpStatusCode.PartialContent
  val actualStartOffset = if (isAppendStream) downloadedBytes else 0L

  val fileHandle = try {
    manager.fileSystem.openReadWrite(partialPath)
  } catch (e: IOException) {
    throw LocalFileException(e)
  }
  val sink: HashingSink? = try {
    if (!isAppendStream) {
      try {
        fileHandle.resize(0)
      } catch (e: IOException) {
        throw LocalFileException(e)
      }
    }

    val expectedChecksum = request.expectedChecksum
    // Verify after full write only on a fresh stream (checksum covers the whole file).
    if (expectedChecksum != null && actualStartOffset == 0L) {
      when (expectedChecksum.algorithm) {
        ChecksumAlgorithm.MD5 -> HashingSink.md5(blackholeSink())
        ChecksumAlgorithm.SHA_256 -> HashingSink.sha256(blackholeSink())
      }
    } else {
      null
    }
  } catch (t: Throwable) {
    fileHandle.close()
    throw t
  }
  val sinkBuffer = sink?.buffer()
  var checksumVerified = false
  try {
    // For a 206 this is the end of the existing partial data; for a 200 the file was just resized
    // to zero.
    var fileOffset = fileHandle.size()
    val channel = bodyAsChannel()
    val buffer = ByteArray(manager.config.bufferSizeBytes)
    var totalBytesRead = actualStartOffset
    // The expected size covers the whole file: resuming at 1000 bytes with a Content-Length of 500
    // expects 1500 in total.
    val expectedSize = if (isAppendStream && contentLength != null) downloadedBytes + contentLength else contentLength
    val reporter = ProgressReporter(request.progressGranularity, expectedSize)

    while (!channel.isClosedForRead) {
      val read = manager.readWithIdleTimeout(channel, buffer, manager.config.idleTimeout)
      // A negative count marks the end of the body, and a zero count just reads again.
      if (read < 0) break
      if (read == 0) continue
      try {
        fileHandle.write(fileOffset, buffer, 0, read)
      } catch (e: IOException) {
        throw LocalFileException(e)
      }
      fileOffset += read
      sinkBuffer?.write(buffer, 0, read)
      totalBytesRead += read
      reporter.sample(totalBytesRead)?.let {
        manager.sendEvent(DefaultDownloadManager.InternalEvent.Progress(id, it))
      }
    }

    // Fewer bytes than expected means a cut-off body, so the next check only catches a body longer
    // than announced.
    if (expectedSize != null && totalBytesRead < expectedSize) {
      throw TruncatedBodyException(expected = expectedSize, actual = totalBytesRead)
    }
    if (expectedSize != null && totalBytesRead != expectedSize) {
      throw SizeMismatchException(expected = expectedSize, actual = totalBytesRead)
    }

    sinkBuffer?.flush()
    val expectedChecksum = request.expectedChecksum
    if (sink != null && expectedChecksum != null) {
      // The hex digest is compared case-insensitively, so an uppercase expected value also
      // matches.
      val actual = sink.hash.hex()
      if (!actual.equals(expectedChecksum.expectedHex, ignoreCase = true)) {
        throw ChecksumMismatchException(expected = expectedChecksum.expectedHex, actual = actual)
      }
      checksumVerified = true
    }
  } finally {
    // Runs on every path, including thrown errors, so the hash buffer and file handle are always
    // released.
    sinkBuffer?.close()
    fileHandle.close()
  }
  return checksumVerified
}
