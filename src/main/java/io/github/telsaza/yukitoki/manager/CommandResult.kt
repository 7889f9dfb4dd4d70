/*
 * Outcome of a control command: acceptance, or a typed rejection reason.
 */
package io.github.telsaza.yukitoki.manager

/** Result of a control command. */
sealed interface CommandResult {
    data object Accepted : CommandResult

    /**
     * Nested sealed, so a when can treat all rejections together.
     */
    sealed interface Rejected : CommandResult {
        data object NotFound : Rejected
        data class InvalidState(val state: DownloadState) : Rejected
        data class InvalidPosition(val position: Int) : Rejected
        data object ManagerClosed : Rejected
        data class Failed(val failure: DownloadFailure) : Rejected
    }
}
