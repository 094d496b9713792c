/*
 * Runs one manifest check and stores the offer, or null when none; cleanup in finally runs on
 * success, failure and cancellation.
 */
package com.github.kr328.clash.updates

import java.util.concurrent.CancellationException

internal suspend fun <Offer : Any> RuntimePatchCoordinator<Offer>.runCheck() {
    try {
        val offer = checkManifest()
        mutableState.value = mutableState.value.copy(offer = offer, downloadError = null)
        if (manualRequested && offer == null) notify("当前已是最新配置补丁")
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported through onFailure.
        throw e
    } catch (e: Exception) {
        onFailure(e)
        if (manualRequested) notify("配置补丁检查失败，请稍后重试")
    } finally {
        manualRequested = false
        checkJob = null
        mutableState.value = mutableState.value.copy(checking = false)
    }
}
