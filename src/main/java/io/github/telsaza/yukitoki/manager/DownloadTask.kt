/*
 * Defines a handle to one download, with its id, a flow of snapshots, a suspending await for the
 * final result and commands that return a CommandResult.
 */
package io.github.telsaza.yukitoki.manager

import kotlinx.coroutines.flow.Flow

public interface DownloadTask {
    public val id: DownloadId
    public val state: Flow<DownloadSnapshot>
    public suspend fun await(): DownloadResult
    public suspend fun pause(): CommandResult
    public suspend fun resume(): CommandResult
    public suspend fun cancel(): CommandResult
    public suspend fun retry(): CommandResult
}
