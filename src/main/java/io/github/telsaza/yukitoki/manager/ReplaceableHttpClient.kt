/*
 * Rotates Ktor clients using per-generation hold counts. acquire pins the current generation,
 * release unpins it, and replace retires a generation and installs one built by the factory. A
 * retired generation closes when its count reaches zero, on the last release or at once inside
 * replace. The clientClosed flag makes every close path shut a client only once.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.client.HttpClient
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * HTTP client that can be swapped for a fresh one while callers may still use the old one.
 *
 * Each caller holds a [Generation] while using its client. A retired generation is closed only
 * after every holder has released it. A `null` [newClient] disables replacement.
 */
internal class ReplaceableHttpClient(
    first: HttpClient,
    private val newClient: (() -> HttpClient)?,
) {
    private val current = AtomicReference(Generation(first))
    private val closed = AtomicBoolean(false)

    fun acquire(): Generation {
        while (true) {
            val generation = current.get()
            generation.active.incrementAndGet()
            // Rechecking after the increment proves the hold landed on a still-current generation,
            // since a concurrent replace could otherwise drain and close it first.
            if (current.get() === generation) return generation

            // Lost a replacement race; give the hold back and retry with the new generation.
            generation.release()
        }
    }

    fun replace(generation: Generation) {
        val factory = newClient ?: return
        // Only the first replace of a generation proceeds, so concurrent reports about the same
        // client build just one successor.
        if (!generation.retired.compareAndSet(false, true)) {
            return
        }
        val next = Generation(factory())
        current.set(next)
        generation.closeIfDrained()
        // Checking closed after installing next covers a close() that ran in between and closed
        // only the old generation.
        if (closed.get()) {
            next.closeNow()
        }
    }

    fun close() {
        closed.set(true)
        current.get().closeNow()
    }

    inner class Generation(val client: HttpClient) {
        val active = AtomicInteger(0)
        val retired = AtomicBoolean(false)
        private val clientClosed = AtomicBoolean(false)

        fun release() {
            active.decrementAndGet()
            closeIfDrained()
        }

        fun closeIfDrained() {
            if (retired.get() && active.get() == 0) closeNow()
        }

        fun closeNow() {
            if (clientClosed.compareAndSet(false, true)) client.close()
        }
    }
}
