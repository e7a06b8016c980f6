package hydraulic.utils.concurrency

import java.util.concurrent.Callable
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinPool.ForkJoinWorkerThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Function
import kotlin.math.min

private val walker: StackWalker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)

// Runs the call as a managed block so a fork-join pool knows a blocking operation is in progress
fun <T> signalBlocking(function: Callable<T>): T {
    // The call runs inside block(), so its result must be carried out through a holder;
    // managedBlock itself returns nothing.
    val callResponse = AtomicReference<T>()
    // Exceptions thrown by the call propagate out of managedBlock to the caller unchanged.
    ForkJoinPool.managedBlock(AlwaysBlocked { callResponse.set(function.call()) })
    return callResponse.get()
}


/**
 * Runs [function] inside a fork-join pool named [name] that is shut down and drained once the function returns.
 */
fun <T> scopedForkJoinPool(maxParallelism: Int, name: String, function: Function<ForkJoinPool, T>): T {
    // max parallelism should never be beyond processors I think
    val size = min(Runtime.getRuntime().availableProcessors(), maxParallelism)
    // Worker names take the form "<name> 1", "<name> 2" and so on.
    val factory: ForkJoinWorkerThreadFactory = NamedFJPFactory(name)
    val fjp = ForkJoinPool(
        size, // indeed size
        factory, // threads named after the pool
        Thread.getDefaultUncaughtExceptionHandler(), // just log out, no good place to throw this
        true, // use fifo
        0, // no core threads needed, as I see it
        maxParallelism,  // maximum pool size
        1, // minimum runnable threads
        { true }, // don't reject tasks when saturated
        1, // keep alive 1 second
        TimeUnit.SECONDS
    )
    // get() wraps any exception from the function in an ExecutionException.
    return try {
        fjp.submit(Callable { function.apply(fjp) }).get()
    } finally {
        fjp.shutdown()
        // Waits without a practical limit, so tasks the function forked but did not join still
        // finish before returning.
        fjp.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS)
    }
}
