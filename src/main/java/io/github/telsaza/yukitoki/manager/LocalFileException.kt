/*
 * Wraps an IOException, copying its message and keeping it as the cause.
 */
package io.github.telsaza.yukitoki.manager

import java.io.IOException

internal class LocalFileException(cause: IOException) : IOException(cause.message, cause)
