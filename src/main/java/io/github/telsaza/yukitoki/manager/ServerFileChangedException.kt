package io.github.telsaza.yukitoki.manager

/** Thrown when the file on the server changed while it was being downloaded. */
internal class ServerFileChangedException(message: String) : RuntimeException(message)
