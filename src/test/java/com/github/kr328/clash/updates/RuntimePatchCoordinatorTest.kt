/*
 * Drives RuntimePatchCoordinator inside a TestScope with stub manifest and download lambdas,
 * advancing virtual time with advanceUntilIdle before reading state.value. Every coordinator comes
 * from the coordinator helper, which appends each reported failure to the shared failures list.
 * The tests cover storing an offer, manual-only notices with rising ids, the enabled gate,
 * mirrored progress, and retrying after a failed download.
 */
package com.github.kr328.clash.updates

import com.github.kr328.clash.updates.RuntimePatchCoordinator.DownloadPhase
import com.github.kr328.clash.updates.RuntimePatchCoordinator.Notice
import com.github.kr328.clash.updates.RuntimePatchCoordinator.Progress
import com.github.kr328.clash.updates.RuntimePatchCoordinator.State
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest

@OptIn(ExperimentalCoroutinesApi::class)
class RuntimePatchCoordinatorTest {
    private val failures = mutableListOf<Exception>()

    /**
     * Passing this TestScope as the scope puts launched work on the test scheduler, so it runs
     * only when a test advances it. By default the check yields the offer "patch" and the download
     * returns "done".
     */
    private fun TestScope.coordinator(
        check: suspend () -> String? = { "patch" },
        download: suspend (String, (Progress) -> Unit) -> String = { _, _ -> "done" },
        enabled: Boolean = true,
    ) = RuntimePatchCoordinator(this, check, download, { failures += it }, { enabled })

    @Test
    fun checkStoresOffer() = runTest {
        coordinator().run {
            check()
            // Checking is already true before any time advances, so check() starts the work and
            // returns without finishing it.
            assertTrue(state.value.checking)
            advanceUntilIdle()
            assertEquals(State("patch"), state.value)
        }
    }

    @Test
    fun onlyManualCheckPostsNoticesClearedById() = runTest {
        coordinator(check = { null }).run {
            check()
            advanceUntilIdle()
            assertNull(state.value.notice)
            repeat(2) {
                check(manual = true)
                advanceUntilIdle()
            }
            // The two manual checks posted notices 1 and 2. Consuming the old id 1 leaves notice 2
            // in place, and only its own id clears it.
            consumeNotice(1)
            assertEquals(Notice(2, "当前已是最新配置补丁"), state.value.notice)
            consumeNotice(2)
            assertNull(state.value.notice)
        }
        coordinator(check = { throw IOException() }).run {
            check(manual = true)
            advanceUntilIdle()
            assertEquals(1, failures.size)
            assertEquals("配置补丁检查失败，请稍后重试", state.value.notice?.message)
        }
    }

    @Test
    fun disabledCheckNeverCallsManifest() = runTest {
        // runTest runs pending work before it ends, so a manifest call would still reach fail()
        // here.
        coordinator(check = { fail() }, enabled = false).check(manual = true)
    }

    @Test
    fun downloadMirrorsProgressThenPostsMessage() = runTest {
        val finish = CompletableDeferred<Unit>()
        val reported = Progress(1, 2, DownloadPhase.DOWNLOADING)
        coordinator(download = { offer, report -> report(reported); finish.await(); report(reported); "got $offer" }).run {
            check()
            advanceUntilIdle()
            download()
            advanceUntilIdle()
            // Mid-download, the state keeps the offer, sets downloading, and mirrors the first
            // reported progress.
            assertEquals(State("patch", downloading = true, progress = reported), state.value)
            finish.complete(Unit)
            advanceUntilIdle()
            // On success the offer and progress are cleared, and the download's return value
            // becomes notice 1.
            assertEquals(State(notice = Notice(1, "got patch")), state.value)
        }
    }

    @Test
    fun downloadWithoutOfferOrWithFailureThenRetry() = runTest {
        var offer: String? = null
        val reports = mutableListOf<(Progress) -> Unit>()
        coordinator(check = { offer }, download = { _, report ->
            reports += report
            if (reports.size == 1) throw IOException()
            "done"
        }).run {
            download()
            advanceUntilIdle()
            // With no stored offer, download() never calls the download lambda.
            assertTrue(reports.isEmpty())
            offer = "patch"
            check()
            advanceUntilIdle()
            download()
            advanceUntilIdle()
            assertEquals(1, failures.size)
            // A thrown download records one failure, keeps the offer and sets downloadError.
            assertEquals(State("patch", downloadError = "下载失败，请检查网络后重试。"), state.value)
            download()
            // Progress from the failed attempt is stale once the retry started.
            reports[0](Progress(1, 2, DownloadPhase.VERIFYING))
            advanceUntilIdle()
            assertEquals(State(notice = Notice(1, "done")), state.value)
        }
    }
}
