/*
 * A failure carrying an HTTP status code and an optional retry delay alongside its message.
 */
package io.github.telsaza.yukitoki.manager

import kotlin.time.Duration

internal class DownloadHttpException(
    val code: Int,
    val retryAfter: Duration? = null,
    message: String,
) : RuntimeException(message)
