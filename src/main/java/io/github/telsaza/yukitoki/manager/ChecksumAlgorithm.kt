package io.github.telsaza.yukitoki.manager

/** Supported checksum algorithms. */
enum class ChecksumAlgorithm { MD5, SHA_256 }
