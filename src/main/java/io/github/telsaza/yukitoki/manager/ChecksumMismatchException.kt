/*
 * Runtime failure carrying both the expected and the actually computed checksum.
 */
package io.github.telsaza.yukitoki.manager

internal class ChecksumMismatchException(
    val expected: String,
    val actual: String
) : RuntimeException("Checksum mismatch: expected=$expected actual=$actual")
