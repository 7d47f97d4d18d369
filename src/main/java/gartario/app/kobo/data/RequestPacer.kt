/*
 * Paces suspending callers so that each await returns at least intervalMs after the previous one,
 * one caller at a time, timed by an injectable millisecond clock.
 */
package gartario.app.kobo.data

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/// Serializes calls and enforces a minimum interval between them.
class RequestPacer(
    private val intervalMs: Long = 1100,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private var last: Long? = null
    private val mutex = Mutex()

    suspend fun await() {
        mutex.withLock {
            val previous = last
            if (previous != null) {
                val remaining = (previous + intervalMs) - clock()
                if (remaining > 0) delay(remaining)
            }
            // Stamped after the delay, so the next wait counts from this release.
            last = clock()
        }
    }
}
