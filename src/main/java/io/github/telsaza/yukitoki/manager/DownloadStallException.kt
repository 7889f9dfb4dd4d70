/*
 * An internal exception reporting that no bytes arrived within the idle timeout.
 */
package io.github.telsaza.yukitoki.manager

internal class DownloadStallException :
    RuntimeException("Download stalled: no bytes received within the idle timeout")
