/*
 * Provides the IO dispatcher that the manager's coordinator and workers run on: Dispatchers.IO.
 */
package io.github.telsaza.yukitoki.manager

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal val platformIoDispatcher: CoroutineDispatcher = Dispatchers.IO
