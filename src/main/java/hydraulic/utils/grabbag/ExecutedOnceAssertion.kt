package hydraulic.utils.grabbag

import java.util.concurrent.atomic.AtomicReference

/**
 * Blow up an error if this piece of code is reached more than once.
 * There is no way to reset the assertion, so make a new object if you need that.
 */
class ExecutedOnceAssertion {
    /**
     * Holds the stack trace of the first call, so a repeat failure points back at where it first
     * happened.
     */
    private val box = AtomicReference<Throwable?>(null)

    /** Returns whether the code has already been reached. */
    val hasHappened: Boolean get() = box.get() != null

    /** Mark the code as reached. Throws if the code has been reached previously. */
    @JvmOverloads
    fun checkHappensOnce(message: String = "This point in the program should only be reached once.") {
        // Swapping atomically means that with two racing callers exactly one sees null and the
        // other throws.
        val prev = box.getAndSet(Throwable())
        prev?.let {
            throw AssertionError(message, it)
        }
    }
}
