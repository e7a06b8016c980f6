package hydraulic.utils.concurrency

import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinWorkerThread

/**
 * A fork-join worker thread with the given name.
 */
internal class NamedFJPThread(pool: ForkJoinPool, name: String) : ForkJoinWorkerThread(pool) {
    init {
        // Set in init so the name is in place before the pool starts the thread.
        this.name = name
    }
}
