package io.github.telsaza.yukitoki.manager

/** A [SizeMismatchException] raised because the body read ended early. */
internal class TruncatedBodyException(expected: Long, actual: Long) :
    SizeMismatchException(expected, actual)
