package com.jalnonia.v2

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/**
 * Stores the captured frame bytes and counts down the latch so the waiting
 * thread can resume.
 */
internal class FrameCaptureCallback(
    private val result: AtomicReference<ByteArray?>,
    private val latch: CountDownLatch,
) : (ByteArray?) -> Unit {
    override fun invoke(bytes: ByteArray?) {
        // The result is set before counting down, so the released waiter sees it.
        result.set(bytes)
        latch.countDown()
    }
}
