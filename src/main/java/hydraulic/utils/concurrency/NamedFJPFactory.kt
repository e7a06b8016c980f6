package hydraulic.utils.concurrency

import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinPool.ForkJoinWorkerThreadFactory
import java.util.concurrent.ForkJoinWorkerThread
import java.util.concurrent.atomic.AtomicInteger

/**
 * Creates fork-join worker threads named after the given name and a running counter.
 */
internal class NamedFJPFactory(private val name: String) : ForkJoinWorkerThreadFactory {
    /**
     * Starts at 1, so the first worker of a pool is named "<name> 1".
     */
    private val counter = AtomicInteger(1)

    override fun newThread(pool: ForkJoinPool): ForkJoinWorkerThread {
        // getAndIncrement keeps names unique when the pool creates workers from several threads at
        // once.
        return NamedFJPThread(pool, "$name ${counter.getAndIncrement()}")
    }
}
