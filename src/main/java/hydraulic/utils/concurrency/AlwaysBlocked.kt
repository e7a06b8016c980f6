/*
 * Adapts a blocking body to ForkJoinPool.managedBlock, which lets the pool compensate for the
 * blocked worker thread.
 */
package hydraulic.utils.concurrency

import java.util.concurrent.ForkJoinPool

internal class AlwaysBlocked(private val body: () -> Unit) : ForkJoinPool.ManagedBlocker {
    override fun block(): Boolean {
        body()
        // Returning true tells the pool the wait is over, so each managedBlock call runs the body
        // once.
        return true
    }

    override fun isReleasable(): Boolean {
        // Always false, so managedBlock never skips the body.
        return false
    }
}
