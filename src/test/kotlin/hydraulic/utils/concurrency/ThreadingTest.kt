/*
 * Tests thread helpers: a fork-join pool scoped to a block, thread factories and a pool of daemon
 * threads, renaming a thread for the length of a block, and nested logging scopes. Each test
 * checks that names, results, exceptions or scope state come out as expected once the block ends.
 */
package hydraulic.utils.concurrency

import hydraulic.kotlin.utils.assertThrowsWithMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.LinkedBlockingQueue

class ThreadingTest {
    @Test
    fun `a scoped fork-join pool runs in named workers and signals blocking`() {
        // The block runs on a worker named from the prefix and a count starting at 1, and
        // signalBlocking returns its block's value.
        assertEquals("pool 1" to 3, scopedForkJoinPool(2, "pool") { Thread.currentThread().name to signalBlocking { 3 } })
        assertThrowsWithMessage<IOException>("blocked") { signalBlocking { throw IOException("blocked") } }
    }

    @Test
    fun `thread factories count names, set daemon and report errors`() {
        val errors = LinkedBlockingQueue<Throwable>()
        // The handler receives exceptions that escape a thread's body, and the daemon flag asked
        // for here is the one the thread gets.
        val factory = threadFactory("bg", isDaemon = false) { _, e -> errors += e }
        val first = factory.newThread { error("bad") }
        assertEquals("bg 1", first.name)
        assertEquals("bg 2", factory.newThread {}.name)
        assertFalse(first.isDaemon)
        first.start()
        // Joining lets the failing body reach the handler before the queue is read.
        first.join()
        assertEquals("bad", errors.single().message)

        val pool = TransientThreadPool("transient")
        try {
            // TransientThreadPool makes daemon threads, named from a count starting at 1.
            assertEquals("transient 1" to true, pool.submit(Callable { Thread.currentThread().let { it.name to it.isDaemon } }).get())
        } finally {
            pool.shutdown()
        }
    }

    @Test
    fun `a renamed thread gets its name back after a throw`() {
        val thread = Thread.currentThread()
        val old = thread.name
        assertEquals("scoped", thread.renameForScope("scoped") { thread.name })
        // The old name is put back even when the block throws.
        assertThrowsWithMessage<IllegalStateException>("fail") { thread.renameForScope("scoped") { error("fail") } }
        assertEquals(old, thread.name)
    }

    @Test
    fun `logging scopes nest and are restored`() {
        assertNull(getCurrentLoggingScopeName())
        runWithLoggingScope("outer", Runnable {
            assertEquals("outer", getCurrentLoggingScopeName())
            // The inner scope's result is returned, and the outer name is visible again
            // afterwards.
            assertEquals("inner", runWithLoggingScope("inner", Callable { getCurrentLoggingScopeName() }))
            assertEquals("outer", getCurrentLoggingScopeName())
        })
        assertNull(getCurrentLoggingScopeName())
    }
}
