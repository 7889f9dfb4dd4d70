/*
 * Runs the HTTP statement while a sibling coroutine counts down the timeout. If the countdown ends
 * first, its exception fails the shared coroutineScope, which cancels the in-flight execute call.
 * The limit covers both the request and everything block does with the response.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * Execute the request and create the response along with a timeout watchdog.
 * The watchdog starts before statement.execute and is cancelled once the
 * call completes or fails.
 */
private suspend fun <T> executeWithResponseTimeout(
    statement: HttpStatement,
    timeout: Long,
    block: suspend (HttpResponse) -> T,
): T =
    coroutineScope {
        val watchdog =
            launch {
                delay(timeout)
                // Failing the scope aborts the request still in flight.
                throw IOException("Response timeout after $timeout ms")
            }
        try {
            statement.execute { response ->
                block(response).also {
                    // Stops the countdown as soon as block returns, so the cleanup execute does
                    // afterwards is not timed.
                    watchdog.cancel()
                }
            }
        } finally {
            // Covers the cases where execute throws before or outside the callback; cancelling an
            // already cancelled job does nothing.
            watchdog.cancel()
        }
    }
