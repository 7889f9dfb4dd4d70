/*
 * Stores one segment's cumulative byte count in its slot and samples the sum of all slots, under a
 * shared mutex, to produce aggregate progress events.
 */
package io.github.telsaza.yukitoki.manager

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Records one segment attempt's cumulative bytes and reports aggregate download progress.
 *
 * ```
 * attempt N:
 *   bytes[index] = alreadyWritten + bytesThisAttempt
 *   progress     = reporter.sample(sum(bytes))
 * ```
 *
 * The slot update and the sampling happen under [progressMutex]; a progress event is sent
 * only when the reporter yields one.
 */
internal suspend fun reportSegmentProgress(
  bytesThisAttempt: Long,
  progressMutex: Mutex,
  segments: DefaultDownloadManager.SegmentProgress,
  index: Int,
  alreadyWritten: Long,
  reporter: ProgressReporter,
  manager: DefaultDownloadManager,
  id: DownloadId,
) {
  val progress = progressMutex.withLock {
    // Assigning instead of adding means a retried attempt overwrites its slot, so bytes from a
    // failed attempt are not counted twice.
    segments.bytes[index] = alreadyWritten + bytesThisAttempt
    reporter.sample(segments.bytes.sum())
  }
  // The event is sent after the lock is released, so sending never holds the mutex.
  if (progress != null) {
    manager.sendEvent(DefaultDownloadManager.InternalEvent.Progress(id, progress))
  }
}
