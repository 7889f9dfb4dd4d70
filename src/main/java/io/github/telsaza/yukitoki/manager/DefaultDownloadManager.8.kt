/*
 * Keeps download entries in one map-valued StateFlow keyed by id and mirrors each entry into its
 * own per-id StateFlow. Partial updates are merged, so null arguments keep earlier values.
 * Per-origin throttling profiles sit behind a separate mutex. A permit is granted only while the
 * origin is below its parallel limit and outside any penalty window. A rate limit halves the limit
 * and extends the penalty, while a success raises the limit by one, up to four. Time and jitter
 * come from the injected time source and Random, so tests can control both.
 */
package io.github.telsaza.yukitoki.manager

import kotlin.math.min
import kotlin.random.Random
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okio.Path
import okio.Path.Companion.toPath

@OptIn(ExperimentalTime::class)
class DefaultDownloadManager(
    private val timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic,
    private val random: Random = Random.Default,
) : DownloadManager {
    // State
    private val downloadMutex = Mutex()
    /**
     * Each change swaps in a whole new map, so collectors receive every update as a new value.
     */
    private val _entries = MutableStateFlow<Map<String, DownloadEntry>>(emptyMap())
    /**
     * Per-id flows are created lazily and then reused, so a flow handed out before an entry exists
     * still gets its later updates.
     */
    private val stateFlows = mutableMapOf<String, MutableStateFlow<DownloadEntry?>>()
    private val activeJobs = mutableMapOf<String, Job>()
    private val activeProviders = mutableMapOf<String, (suspend () -> SystemUrlLoader?)?>()
    private val manualPauses = mutableSetOf<String>()
    private val originMutex = Mutex()
    private val originProfiles = mutableMapOf<String, OriginProfile>()

    // DownloadManager
    override fun getDownloads() = _entries

    /**
     * Seeds a new flow with the current entry, or with null when the id is unknown.
     */
    override fun getDownload(id: String): StateFlow<DownloadEntry?> =
        stateFlows.getOrPut(id) {
            MutableStateFlow(_entries.value[id])
        }

    override fun getDownloadSync(id: String): DownloadEntry? = _entries.value[id]

    private fun updateEntryStatus(
        id: String,
        status: DownloadStatus,
        url: String?,
        resolvedUrl: String?,
        filename: String?,
        totalSize: Long?,
        downloadedSize: Long?,
        contentType: String?,
        partialPath: Path?,
        finalPath: Path? = null,
        error: String? = null,
    ) {
        val currentEntry = _entries.value[id]
        // The final path falls back to the stored final path and then to the new partial path. For
        // example, a first update with partialPath "x.part" and no finalPath records "x.part" as
        // the final path.
        val resolvedFinalPath = finalPath ?: currentEntry?.finalPath ?: partialPath
        val newEntry =
            (currentEntry ?: createNewEntry(id, url ?: "", resolvedUrl ?: ""))
                .copy(
                    status =
                        if (error != null) {
                            DownloadStatus.FAILED
                        } else if (status == DownloadStatus.COMPLETE && currentEntry?.status == DownloadStatus.COMPLETING) {
                            DownloadStatus.COMPLETING
                        } else {
                            status
                        },
                    url = url ?: currentEntry?.url ?: "",
                    resolvedUrl = resolvedUrl ?: currentEntry?.resolvedUrl ?: "",
                    filename = filename ?: currentEntry?.filename,
                    totalSizeBytes = totalSize ?: currentEntry?.totalSizeBytes,
                    downloadedBytes = downloadedSize ?: currentEntry?.downloadedBytes ?: 0L,
                    contentType = contentType ?: currentEntry?.contentType,
                    partialPath = partialPath ?: currentEntry?.partialPath,
                    finalPath = resolvedFinalPath,
                    error = error ?: currentEntry?.error,
                )

        // Adding the pair to a copy overwrites any earlier entry for the same id.
        _entries.update { current -> current + (id to newEntry) }
        updateStateFlow(id, newEntry)
    }

    private fun updateStateFlow(
        id: String,
        data: DownloadEntry,
    ) {
        // Creates a null-seeded flow if none exists yet, so an update never misses a later
        // subscriber.
        stateFlows.getOrPut(id) { MutableStateFlow(null) }.value = data
    }

    /**
     * New entries start IDLE with an empty filename and zero timestamps. The copy in
     * updateEntryStatus then overwrites the fields it is given.
     */
    private fun createNewEntry(
        id: String,
        url: String,
        resolvedUrl: String,
    ): DownloadEntry =
        DownloadEntry(
            id = id,
            status = DownloadStatus.IDLE,
            url = url,
            resolvedUrl = resolvedUrl,
            filename = "",
            totalSizeBytes = null,
            downloadedBytes = 0L,
            contentType = null,
            partialPath = null,
            finalPath = null,
            error = null,
            createdAt = 0L,
            lastUpdatedAt = 0L,
        )

    // Walks the cause chain looking for an HTTP failure.
    private fun Throwable.findDownloadHttpException(): DownloadHttpException? {
        var current: Throwable? = this
        while (current != null) {
            // Returns the first match walking outward from this throwable, so an outer HTTP
            // exception wins over one nested deeper.
            if (current is DownloadHttpException) return current
            current = current.cause
        }
        return null
    }

    private fun computeAdaptiveRateLimitDelay(segmentCount: Int): Duration {
        // For example, 3 segments give 2250 ms plus 0 to 749 ms of jitter. With 20 or more
        // segments the total hits the 15000 ms cap.
        val baseDelayMillis = 750L * segmentCount
        val jitterMillis = random.nextLong(0, 750)
        return (baseDelayMillis + jitterMillis).coerceAtMost(15_000L).milliseconds
    }

    private fun segmentsPathFor(partialPath: Path): Path = (partialPath.toString() + ".seg").toPath()

    /**
     * Each pass decides under the lock, but the delay runs outside it, so other origins and
     * callers are not blocked while this one waits.
     */
    private suspend fun acquireOriginPermit(origin: String): OriginPermit {
        while (true) {
            val waitDuration =
                originMutex.withLock {
                    val currentTime = timeSource.markNow()
                    val profile = originProfiles.getOrPut(origin) { OriginProfile() }
                    val penalty = profile.penaltyUntil
                    when {
                        // The wait is the time left in the penalty window.
                        penalty != null && penalty > currentTime -> penalty - currentTime
                        // At the limit, this polls every 50 ms until a slot frees up.
                        profile.activeRequests >= profile.maxParallelRequests -> 50.milliseconds
                        else -> {
                            profile.activeRequests++
                            return OriginPermit(origin)
                        }
                    }
                }
            // The 1 ms floor keeps a zero wait from spinning the loop without yielding.
            delay(waitDuration.coerceAtLeast(1.milliseconds))
        }
    }

    /**
     * For example, 8 desired with a limit of 2 gives 2. Under a penalty it gives 1, and a request
     * for 0 is raised to 1.
     */
    private suspend fun recommendedSegmentCount(
        origin: String,
        desiredSegments: Int,
    ): Int =
        originMutex.withLock {
            val currentTime = timeSource.markNow()
            val profile = originProfiles.getOrPut(origin) { OriginProfile() }
            val underPenalty = profile.penaltyUntil?.let { it > currentTime } ?: false
            val pressureCap = if (underPenalty) 1 else profile.maxParallelRequests
            minOf(desiredSegments, pressureCap).coerceAtLeast(1)
        }

    private suspend fun recordOriginRateLimit(
        origin: String,
        segmentCount: Int,
        retryDelay: Duration,
    ) = originMutex.withLock {
        val profile = originProfiles.getOrPut(origin) { OriginProfile() }
        // For example, a limit of 4 with 3 segments gives a baseline of 3, which halves to 1. The
        // floor keeps the limit at least 1.
        val baseline = minOf(profile.maxParallelRequests, segmentCount)
        profile.maxParallelRequests = (baseline / 2).coerceAtLeast(1)
        val candidate = timeSource.markNow() + retryDelay
        // Keeps the later of the existing and new penalty ends, so a shorter retry delay never
        // cuts an active penalty short.
        profile.penaltyUntil =
            profile.penaltyUntil?.let { existing ->
                if (candidate > existing) candidate else existing
            } ?: candidate
    }

    /**
     * Only known origins are raised, since no profile is created here.
     */
    private suspend fun recordOriginSuccess(origin: String) {
        originMutex.withLock {
            originProfiles[origin]?.let { profile ->
                profile.maxParallelRequests = min(profile.maxParallelRequests + 1, 4)
            }
        }
    }

    /**
     * Returns once the origin has no profile, no penalty, or a penalty that has already passed.
     */
    private suspend fun awaitOriginPenalty(origin: String) {
        while (true) {
            val wait =
                originMutex.withLock {
                    val currentTime = timeSource.markNow()
                    val penalty = originProfiles[origin]?.penaltyUntil
                    val pending = penalty?.takeIf { it > currentTime }
                    pending?.let { it - currentTime }
                } ?: return
            delay(wait.coerceAtLeast(1.milliseconds))
        }
    }

    /**
     * Releasing in NonCancellable lets releaseOriginPermit run even when the caller's coroutine is
     * cancelled.
     */
    private inner class OriginPermit(
        private val origin: String,
    ) {
        suspend fun release() {
            withContext(NonCancellable) {
                releaseOriginPermit(origin)
            }
        }
    }

    internal fun getStateFlowsInternal() = stateFlows

    internal fun getMutex() = downloadMutex

    /**
     * Behaves the same as getDownload, creating a flow seeded from the current map when absent.
     */
    internal fun getStateFlow(id: String) =
        stateFlows.getOrPut(id) {
            MutableStateFlow(_entries.value[id])
        }

    /**
     * Defaults are two parallel requests, none active, and no penalty. The fields are mutated in
     * place under originMutex.
     */
    private data class OriginProfile(
        var maxParallelRequests: Int = 2,
        var activeRequests: Int = 0,
        var penaltyUntil: ComparableTimeMark? = null,
    )
}
