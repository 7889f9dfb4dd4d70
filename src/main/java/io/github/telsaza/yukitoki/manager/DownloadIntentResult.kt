/*
 * Outcome of an intent dispatch: Dispatched, or Rejected carrying a reason string.
 */
package io.github.telsaza.yukitoki.manager

sealed interface DownloadIntentResult {
    data object Dispatched : DownloadIntentResult

    data class Rejected(
        val reason: String,
    ) : DownloadIntentResult
}
