/*
 * A fixed-size thread pool with an unbounded queue whose threads, core ones included, exit after
 * one idle second, so an idle pool holds no threads.
 */
package hydraulic.utils.concurrency

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class TransientThreadPool @JvmOverloads constructor(
    factory: ThreadFactory,
    numThreads: Int = Runtime.getRuntime().availableProcessors()
) : ThreadPoolExecutor(numThreads, numThreads, 1L, TimeUnit.SECONDS, LinkedBlockingQueue(), factory) {
    init {
        allowCoreThreadTimeOut(true)
    }

    constructor(name: String) : this(threadFactory(name))
}
