package hydraulic.kotlin.utils

/**
 * Wrapper class for objects that can only be accessed safely in a [synchronized] block
 * (specifically, via [locked]).
 */
class Locker<T>(@PublishedApi internal val __unlocked: T) {
    inline fun <R> locked(reentrancy: Boolean = true, block: T.() -> R): R {
        if (!reentrancy) {
            // Fails when the current thread already holds this monitor, meaning the call came back
            // in from inside another locked block.
            check(!Thread.holdsLock(__unlocked)) {
                "You may not call back into this object."
            }
        }
        // The wrapped object itself is the monitor, so code synchronizing on it directly shares
        // this lock.
        return synchronized(__unlocked as Any) {
            __unlocked.block()
        }
    }

    @Suppress("LiftReturnOrAssignment")
    val isLocked: Boolean
        get() {
            return Thread.holdsLock(__unlocked)
        }
}
