/*
 * Checks download requests before they are accepted. A URL must be absolute, use http or https,
 * and have a host. A file name must be a single name that is portable across platforms. Neither
 * function returns a value; each signals rejection by throwing IllegalArgumentException.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.http.Url

private val windowsReservedFileNameChars = setOf('<', '>', ':', '"', '|', '?', '*')
private val uriSchemeRegex = Regex("""^[A-Za-z][A-Za-z0-9+.-]*:""")
private val supportedDownloadRequestSchemes = setOf("http", "https")

internal fun validateDownloadUrl(url: String) {
    // Requires a leading scheme such as "https:", so a string without a scheme is rejected before
    // parsing.
    require(uriSchemeRegex.containsMatchIn(url)) { "url must be absolute and include a scheme" }
    val parsed = try {
        Url(url)
    } catch (t: Throwable) {
        throw IllegalArgumentException("url must be an absolute URL", t)
    }
    val protocol = parsed.protocol.name
    require(protocol in supportedDownloadRequestSchemes) {
        "url must use one of: ${supportedDownloadRequestSchemes.joinToString()}"
    }
    require((protocol != "http" && protocol != "https") || parsed.host.isNotBlank()) {
        "url must include a host"
    }
}

internal fun validateDownloadFileName(fileName: String) {
    val trimmed = fileName.trim()
    require(trimmed.isNotEmpty()) { "fileName must not be blank" }
    // The comparison runs on the trimmed name, so " .. " is rejected too.
    require(trimmed != "." && trimmed != "..") { "fileName must be a file name, not a directory reference" }
    // The untrimmed name is checked, so a separator anywhere in it is rejected.
    require(fileName.none { it == '/' || it == '\\' }) {
        "fileName must not contain path separators"
    }
    // Control characters below 0x20, such as tab or newline, are rejected along with the reserved
    // set.
    require(fileName.none { it.code < 0x20 || it in windowsReservedFileNameChars }) {
        "fileName contains characters that are not safe across supported platforms"
    }
}
