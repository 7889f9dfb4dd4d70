/*
 * Signals that no server response arrived within the given idle timeout.
 */
package io.github.telsaza.yukitoki.manager

import kotlin.time.Duration

internal class ResponseHeadTimeoutException(timeout: Duration) : RuntimeException(
    "No response from server within the idle timeout ($timeout)",
)
