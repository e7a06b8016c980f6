/*
 * Provides thread helpers: a factory that makes named, numbered threads which log uncaught errors
 * by default, and two scoped helpers that temporarily set either the current thread's name or the
 * tinylog thread-context logging scope. Both scoped helpers restore the previous value in a
 * finally block, even when the body throws.
 */
@file:JvmName("Threading")

package hydraulic.utils.concurrency

import java.lang.Thread.NORM_PRIORITY
import java.lang.Thread.UncaughtExceptionHandler
import java.util.concurrent.Callable
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.tinylog.ThreadContext
import org.tinylog.kotlin.Logger

const val LOGGING_SCOPE_THREAD_CONTEXT_KEY = "scope-name"

private val logThreadError = UncaughtExceptionHandler { thread, e ->
    Logger.error(e, "Error in background thread ${thread.name}")
}

fun threadFactory(
    name: String, isDaemon: Boolean = true, priority: Int = NORM_PRIORITY,
    onError: UncaughtExceptionHandler = logThreadError
): ThreadFactory {
    return object : ThreadFactory {
        private val count: AtomicInteger = AtomicInteger()
        override fun newThread(r: Runnable) =
            thread(start = false, isDaemon = isDaemon, name = "$name ${count.incrementAndGet()}", priority = priority) {
                r.run()
            }.apply {
                uncaughtExceptionHandler = onError
            }
    }
}

inline fun <T> Thread.renameForScope(name: String, crossinline body: () -> T): T {
    val oldName = this.name
    this.name = name
    try {
        return body()
    } finally {
        this.name = oldName
    }
}

fun <T> runWithLoggingScope(scopeName: String?, block: Callable<T>): T {
    val oldName = ThreadContext.get(LOGGING_SCOPE_THREAD_CONTEXT_KEY)
    ThreadContext.put(LOGGING_SCOPE_THREAD_CONTEXT_KEY, scopeName)
    try {
        return block.call()
    } finally {
        // If no scope was set before, the key is removed rather than kept, so nested calls unwind
        // back to the outer scope or to none.
        if (oldName != null) {
            ThreadContext.put(LOGGING_SCOPE_THREAD_CONTEXT_KEY, oldName)
        } else {
            ThreadContext.remove(LOGGING_SCOPE_THREAD_CONTEXT_KEY)
        }
    }
}

fun runWithLoggingScope(scopeName: String?, block: Runnable) {
    runWithLoggingScope(scopeName, Callable { block.run() })
}

fun getCurrentLoggingScopeName(): String? {
    return ThreadContext.get(LOGGING_SCOPE_THREAD_CONTEXT_KEY)
}
