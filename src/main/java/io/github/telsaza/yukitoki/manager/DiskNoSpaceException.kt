/*
 * Runtime failure reporting the required and available disk space amounts.
 */
package io.github.telsaza.yukitoki.manager

internal class DiskNoSpaceException(
    required: Long,
    available: Long
) : RuntimeException("Inadequate disk space: required=$required available=$available")
