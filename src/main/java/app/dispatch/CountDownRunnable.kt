package app.dispatch

import java.util.concurrent.CountDownLatch

/** Counts [latch] down when run; [kind] tells apart the places that post it. */
class CountDownRunnable(private val latch: CountDownLatch, @Suppress("unused") private val kind: Int) : Runnable {
    override fun run() = latch.countDown()
}
