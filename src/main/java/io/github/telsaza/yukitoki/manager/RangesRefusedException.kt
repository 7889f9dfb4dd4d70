/*
 * Signals a server that answered a range request but ignored the range.
 */
package io.github.telsaza.yukitoki.manager

internal class RangesRefusedException : RuntimeException("Server ignored a range request")
