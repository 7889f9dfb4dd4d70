/*
 * Declares an empty suspending function that completes immediately when called.
 */
package io.github.telsaza.yukitoki.manager

internal suspend fun shutdownStep() {
}
