/*
 * Declares an empty suspending extension on Unit that returns immediately.
 */
package io.github.telsaza.yukitoki.manager

internal suspend fun Unit.shutdownStepUnit() {
}
