/*
 * Describes how downloads are retried after a failure: how many attempts, a delay that starts at
 * one value and is capped at another, random jitter, and which HTTP statuses count. The
 * constructor rejects inconsistent values, so every instance obeys these bounds, including ones
 * made with copy. The companion object provides a default preset and a no-retry preset.
 */
package io.github.telsaza.yukitoki.manager

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * Exponential-backoff retry policy for downloads.
 *
 * Pass [RetryPolicy.None] to disable retries entirely.
 *
 * @param maxAttempts Total attempts including the first. `1` disables retries.
 * @param initialDelay Backoff for the first retry.
 * @param maxDelay Upper bound on any single delay.
 * @param multiplier Exponential growth factor between consecutive delays.
 * @param jitterRatio Fractional jitter applied to each delay, in `[0, 1]`.
 * @param retryOnHttp5xx When `true`, retry on 5xx responses.
 * @param retryOnHttp408 When `true`, retry on 408.
 * @param retryOnHttp429 When `true`, retry on 429.
 */
public data class RetryPolicy(
    val maxAttempts: Int,
    val initialDelay: Duration,
    val maxDelay: Duration,
    val multiplier: Double,
    val jitterRatio: Double,
    val retryOnHttp5xx: Boolean = true,
    val retryOnHttp408: Boolean = true,
    val retryOnHttp429: Boolean = true
) {
    /**
     * Each require throws IllegalArgumentException with its message when its condition fails, so
     * an invalid policy can never be built.
     */
    init {
        require(maxAttempts >= 1) { "maxAttempts must be >= 1" }
        require(!initialDelay.isNegative()) { "initialDelay must be >= 0" }
        // Equal bounds are allowed, which is how None passes with both delays at zero.
        require(maxDelay >= initialDelay) { "maxDelay must be >= initialDelay" }
        // Exactly 1.0 passes, as None uses.
        require(multiplier >= 1.0) { "multiplier must be >= 1.0" }
        // Both ends are inclusive, so 0.0, as in None, and 1.0 are both valid.
        require(jitterRatio in 0.0..1.0) { "jitterRatio must be in [0,1]" }
    }

    /**
     * Default's maxAttempts of 3 means the first try plus at most two retries.
     */
    public companion object {
        /** Sensible default: 3 attempts, 500ms→8s exponential backoff with 20% jitter. */
        public val Default: RetryPolicy = RetryPolicy(
            maxAttempts = 3,
            initialDelay = 500.milliseconds,
            maxDelay = 8.seconds,
            multiplier = 2.0,
            jitterRatio = 0.2
        )

        /** Single attempt — no retries. Equivalent to `maxAttempts = 1`. */
        public val None: RetryPolicy = RetryPolicy(
            maxAttempts = 1,
            initialDelay = Duration.ZERO,
            maxDelay = Duration.ZERO,
            multiplier = 1.0,
            jitterRatio = 0.0,
            retryOnHttp5xx = false,
            retryOnHttp408 = false,
            retryOnHttp429 = false
        )
    }
}
