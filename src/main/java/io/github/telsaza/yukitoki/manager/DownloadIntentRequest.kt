/*
 * Holds a download-intent request; construction throws IllegalArgumentException on a blank url and
 * passes any non-null fileName to validateDownloadFileName.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.http.Headers

data class DownloadIntentRequest(
    val url: String,
    val fileName: String? = null,
    val headers: Headers = Headers.Empty,
) {
    init {
        require(url.isNotBlank()) { "url must not be blank" }
        fileName?.let(::validateDownloadFileName)
    }
}
