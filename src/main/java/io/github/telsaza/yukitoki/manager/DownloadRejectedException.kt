/*
 * Carries a DownloadFailure inside an IllegalStateException whose message is the failure's string
 * form.
 */
package io.github.telsaza.yukitoki.manager

internal class DownloadRejectedException(
    val failure: DownloadFailure,
) : IllegalStateException(failure.toString())
