/*
 * Builds an HttpClient that the manager owns itself. It installs a timeout setup on the platform
 * engine, and the caller's configuration is applied after it.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout

/**
 * 30_000 ms (30 seconds) limits only the connect phase.
 */
internal const val OWNED_CLIENT_CONNECT_TIMEOUT_MILLIS = 30_000L

/**
 * Creates a client on the platform engine with an unbounded request timeout and a finite
 * connect timeout, so a long download cannot be killed by the whole-request timeout while a
 * stuck connect handshake is still bounded. [configureClient] runs last and may override either.
 */
internal fun createOwnedHttpClient(
    configureClient: HttpClientConfig<*>.() -> Unit = {},
): HttpClient = platformHttpClient {
    install(HttpTimeout) {
        // Long.MAX_VALUE milliseconds makes the whole-request limit effectively unlimited.
        requestTimeoutMillis = Long.MAX_VALUE
        connectTimeoutMillis = OWNED_CLIENT_CONNECT_TIMEOUT_MILLIS
    }
    configureClient()
}
