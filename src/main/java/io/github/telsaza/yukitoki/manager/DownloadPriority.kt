/*
 * Three download priority levels; by declaration order their ordinals are HIGH=0, NORMAL=1 and
 * LOW=2.
 */
package io.github.telsaza.yukitoki.manager

enum class DownloadPriority {
    HIGH,
    NORMAL,
    LOW,
}
