/*
 * Example caller, not a test: checks the manifest file named by the first argument for a patch URL,
 * copies the patch to the file named by the second, and prints the states and notices it observes.
 */
package com.github.kr328.clash.updates

import com.github.kr328.clash.updates.RuntimePatchCoordinator.DownloadPhase
import com.github.kr328.clash.updates.RuntimePatchCoordinator.Progress
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

fun main(args: Array<String>) = runBlocking {
    val coordinator = RuntimePatchCoordinator<URL>(
        scope = this,
        checkManifest = { File(args[0]).readText().trim().takeIf { it.isNotEmpty() }?.let(::URL) },
        downloadOffer = { url, report ->
            withContext(Dispatchers.IO) {
                val connection = url.openConnection()
                val total = connection.contentLengthLong
                var written = 0L
                connection.getInputStream().use { input ->
                    File(args[1]).outputStream().use { output ->
                        val buffer = ByteArray(4096)
                        generateSequence { input.read(buffer).takeIf { it >= 0 } }.forEach { count ->
                            output.write(buffer, 0, count)
                            written += count
                            report(Progress(written, total, DownloadPhase.DOWNLOADING))
                        }
                    }
                }
                "已写入 $written 字节到 ${args[1]}"
            }
        },
        onFailure = { println("failure: $it") },
    )
    val observer = launch {
        coordinator.state.collect { state ->
            println(state)
            state.notice?.let {
                println("notice: ${it.message}")
                coordinator.consumeNotice(it.id)
            }
        }
    }
    suspend fun idle() = coordinator.state.first { !it.checking && !it.downloading && it.notice == null }
    coordinator.check(manual = true)
    idle()
    if (coordinator.state.value.offer != null) {
        coordinator.download()
        idle()
    }
    // Lets the observer print the last state before it stops.
    yield()
    observer.cancel()
}
