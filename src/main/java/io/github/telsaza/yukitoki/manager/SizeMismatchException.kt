/*
 * Runtime failure reporting the expected and the actually received byte count of a download or one
 * of its segments.
 */
package io.github.telsaza.yukitoki.manager

internal open class SizeMismatchException(
    val expected: Long,
    val actual: Long,
) : RuntimeException("Size mismatch: expected=$expected actual=$actual")
