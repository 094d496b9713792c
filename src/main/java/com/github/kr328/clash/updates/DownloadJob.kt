/*
 * Downloads an offer, mirrors its progress into state, and on success clears the offer and posts
 * the returned message as a notice; failures set a download error instead.
 */
package com.github.kr328.clash.updates

import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal suspend fun <Offer : Any> RuntimePatchCoordinator<Offer>.runDownload(offer: Offer, generation: Long) {
    try {
        // Each progress report launches a coroutine on scope that compares the current generation
        // with the one passed in.
        val message = downloadOffer(offer) { progress ->
            scope.launch {
                // Progress from a superseded or finished download is ignored.
                if (downloadGeneration == generation && mutableState.value.downloading) {
                    mutableState.value = mutableState.value.copy(progress = progress)
                }
            }
        }
        mutableState.value = mutableState.value.copy(offer = null)
        notify(message)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onFailure(e)
        mutableState.value = mutableState.value.copy(downloadError = "下载失败，请检查网络后重试。")
    } finally {
        downloadJob = null
        mutableState.value = mutableState.value.copy(downloading = false, progress = null)
    }
}
