/*
 * Downloads every URL given on the command line into one folder, printing each task's state
 * changes as they come and its final result, then shuts the manager down.
 *
 * Arguments: <folder> <url>...
 */
package io.github.telsaza.yukitoki.example

import io.github.telsaza.yukitoki.manager.DownloadDestination
import io.github.telsaza.yukitoki.manager.DownloadManager
import io.github.telsaza.yukitoki.manager.DownloadRequest
import io.github.telsaza.yukitoki.manager.DownloadState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toPath

fun main(args: Array<String>) = runBlocking {
    if (args.size < 2) {
        println("usage: <folder> <url>...")
        return@runBlocking
    }
    val folder = DownloadDestination.Directory(args[0].toPath())
    val manager = DownloadManager.create()
    try {
        coroutineScope {
            for (url in args.drop(1)) {
                val task = try {
                    manager.enqueue(DownloadRequest(url, folder))
                } catch (e: RuntimeException) {
                    // An invalid request is refused with the library's own message.
                    println("$url: ${e.message}")
                    continue
                }
                launch {
                    task.state
                        .transformWhile { emit(it); !isFinal(it.state) }
                        .collect { println("$url: ${describe(it.state)}") }
                    println("$url: ${task.await()}")
                }
            }
        }
    } finally {
        manager.shutdown()
    }
}

private fun isFinal(state: DownloadState) =
    state is DownloadState.Succeeded || state is DownloadState.Failed || state is DownloadState.Cancelled

private fun describe(state: DownloadState): String = when (state) {
    is DownloadState.Running -> buildString {
        append("Running ${state.progress.bytesDownloaded} bytes")
        state.progress.fraction?.let { append(" (%.1f%%)".format(it * 100)) }
    }
    else -> state::class.simpleName.orEmpty()
}
