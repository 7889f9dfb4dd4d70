/*
 * Provides the JVM actual for the expected IO dispatcher, which is Dispatchers.IO.
 */
package io.github.telsaza.yukitoki.manager

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal val platformIoDispatcher: CoroutineDispatcher = Dispatchers.IO
