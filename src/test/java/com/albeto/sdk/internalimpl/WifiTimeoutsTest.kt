/*
 * Checks two timeouts on the virtual clock of runTest: a Wi-Fi handshake that gets no reply
 * resumes with an empty string after 30 s, and a file transfer with no progress fails with "File
 * transfer timeout" after a further five minutes. Delays advance virtual time only, so the test
 * finishes at once.
 */
package com.albeto.sdk.internalimpl

import java.io.File
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.ble.wifi.WifiAgentImpl
import sdk.ble.wifi.WifiFileInfo

@RunWith(RobolectricTestRunner::class)
class WifiTimeoutsTest {
    @Test
    fun aSilentHandshakeEndsAfter30sAndAStalledTransferAfter5min() = runTest {
        val agent = WifiAgentImpl(RuntimeEnvironment.getApplication())
        // suspendCoroutine suspends until awaitAndResume resumes the continuation; the child is
        // launched on the test scheduler, so its waiting moves currentTime rather than the wall
        // clock.
        val handshake = suspendCoroutine { continuation ->
            launch { awaitAndResume(Ref.BooleanRef(), agent, continuation) }
        }
        assertEquals("", handshake)
        assertEquals(30_000L, currentTime)

        val file = WifiFileInfo(1_700_000_000, "a.opus", 8000, 0, 0, 1)
        val transfer = FileTransferContext(file, File("a.opus"), 8000, 100, null, false, null, null, 0, 0, 0f)
        val result = suspendCoroutine { continuation ->
            transfer.completionContinuation = continuation
            launch { TransferTimeoutWatcher(transfer).watch() }
        }
        assertEquals("File transfer timeout", result.exceptionOrNull()?.message)
        // The clock is cumulative: 30_000 spent on the handshake plus 300_000 for the five-minute
        // transfer timeout gives 330_000.
        assertEquals(330_000L, currentTime)
    }
}
