/*
 * Provides the JVM implementation of the shared client factory, building Ktor clients on the Java
 * engine and reporting that engine's name.
 */
package io.github.telsaza.yukitoki.manager

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.java.Java

internal val bundledEngineName: String = "Java"

internal fun platformHttpClient(configure: HttpClientConfig<*>.() -> Unit): HttpClient =
    HttpClient(Java, configure)
