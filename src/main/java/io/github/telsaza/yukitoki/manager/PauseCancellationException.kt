/*
 * Defines a single shared CancellationException instance with a fixed message, marking
 * cancellation caused by a user pause.
 */
package io.github.telsaza.yukitoki.manager

import java.util.concurrent.CancellationException

internal data object PauseCancellationException : CancellationException("Paused by user")
