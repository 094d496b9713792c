/*
 * Holds check and download status for a patch offer as one State snapshot in a flow exposed
 * read-only; the check and download extensions write to it, track their jobs, and post notices the
 * observer clears by id.
 */
package com.github.kr328.clash.updates

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RuntimePatchCoordinator<Offer : Any>(
    internal val scope: CoroutineScope,
    internal val checkManifest: suspend () -> Offer?,
    internal val downloadOffer: suspend (Offer, (Progress) -> Unit) -> String,
    internal val onFailure: (Exception) -> Unit = {},
    private val enabled: () -> Boolean = { true },
) {
    data class Progress(
        val downloadedBytes: Long,
        val totalBytes: Long,
        val phase: DownloadPhase,
    )

    enum class DownloadPhase {
        PREPARING,
        DOWNLOADING,
        VERIFYING,
    }

    data class Notice(
        val id: Long,
        val message: String,
    )

    data class State<Offer>(
        val offer: Offer? = null,
        val checking: Boolean = false,
        val downloading: Boolean = false,
        val progress: Progress? = null,
        val downloadError: String? = null,
        val notice: Notice? = null,
    )

    // Updates replace the whole State via copy, so readers see one consistent snapshot.
    internal val mutableState = MutableStateFlow(State<Offer>())
    internal var checkJob: Job? = null
    internal var downloadJob: Job? = null
    internal var downloadGeneration = 0L
    internal var manualRequested = false
    private var nextNotice = 0L

    val state = mutableState.asStateFlow()

    fun check(manual: Boolean = false) {
        if (!enabled()) return
        if (manual) manualRequested = true
        // A completed job counts as none: the scope may run it before launch returns.
        if (checkJob?.isActive == true) return
        mutableState.value = mutableState.value.copy(checking = true)
        checkJob = scope.launch { runCheck() }
    }

    fun download() {
        val offer = mutableState.value.offer ?: return
        if (!enabled() || downloadJob?.isActive == true) return
        val generation = ++downloadGeneration
        mutableState.value = mutableState.value.copy(downloading = true, progress = null, downloadError = null)
        downloadJob = scope.launch { runDownload(offer, generation) }
    }

    fun consumeNotice(noticeId: Long) {
        val notice = mutableState.value.notice ?: return
        // A different id means a newer notice replaced the one the caller saw, so it stays.
        if (notice.id != noticeId) return
        mutableState.value = mutableState.value.copy(notice = null)
    }

    internal fun notify(message: String) {
        // Ids start at 1 and only grow, so a repeated message still yields a new notice.
        nextNotice += 1
        mutableState.value = mutableState.value.copy(
            notice = Notice(nextNotice, message),
        )
    }
}
