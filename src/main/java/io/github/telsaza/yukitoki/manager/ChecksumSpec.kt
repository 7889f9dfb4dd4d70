/*
 * Pairs an algorithm with an expected hex digest, validated on construction.
 */
package io.github.telsaza.yukitoki.manager

/** Complete checksum requirement for a file. */
data class ChecksumSpec(
    val algorithm: ChecksumAlgorithm,
    val expectedHex: String
) {
    init {
        // Two hex characters per byte: 16-byte MD5 gives 32, 32-byte SHA-256 gives 64.
        val expectedLength = when (algorithm) {
            ChecksumAlgorithm.MD5 -> 32
            ChecksumAlgorithm.SHA_256 -> 64
        }
        require(expectedHex.length == expectedLength) {
            "${algorithm.name} checksum must be $expectedLength hex characters"
        }
        // Either letter case is accepted; a failed check throws IllegalArgumentException.
        require(expectedHex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            "expectedHex must contain only hexadecimal characters"
        }
    }
}
