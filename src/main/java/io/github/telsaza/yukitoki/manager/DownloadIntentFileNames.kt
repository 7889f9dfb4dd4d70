/*
 * Picks the file name for a download intent: a sanitized non-blank explicit fileName first,
 * otherwise the sanitized last URL path segment, otherwise download.bin.
 */
@file:JvmName("DownloadIntentsKt")

package io.github.telsaza.yukitoki.manager

import io.ktor.http.decodeURLPart

fun intentFileNameFor(request: DownloadIntentRequest): String {
    return request.fileName
        ?.takeIf { it.isNotBlank() }
        ?.let(::sanitizeDownloadFileName)
        ?: fileNameFromUrl(request.url)
        ?: "download.bin"
}

fun fileNameFromUrl(url: String): String? {
    val withoutQuery = url.substringBefore('?').substringBefore('#')
    // Everything after the scheme separator; empty when the URL has no scheme.
    val path = withoutQuery.substringAfter("://", missingDelimiterValue = "")
    if (!path.contains('/')) return null

    val encodedSegment = path.substringAfterLast('/')
    // Malformed percent-encoding falls back to the raw segment, and any slash or backslash decoded
    // from it is then cut away by keeping only the last piece.
    val decoded = runCatching { encodedSegment.decodeURLPart() }.getOrDefault(encodedSegment)

    return sanitizeDownloadFileName(decoded.substringAfterLast('/').substringAfterLast('\\'))
}

private fun sanitizeDownloadFileName(value: String): String? {
    val sanitized = value
        .filter { it.isLetterOrDigit() || it == '.' || it == '-' || it == '_' || it == ' ' }
        .trim()
    // Empty results and dot-only names such as .. become null, since all is true on an empty
    // string.
    return sanitized.takeUnless { it.all { char -> char == '.' } }
}
