/*
 * Defines a single shared CancellationException instance with a fixed message, marking
 * cancellation caused by a user cancel or by a shutdown that cancels active downloads.
 */
package io.github.telsaza.yukitoki.manager

import java.util.concurrent.CancellationException

internal data object DownloadCancelledException : CancellationException("Cancelled by user")
