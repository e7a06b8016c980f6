package hydraulic.utils.concurrency

import kotlin.io.path.Path

/**
 * Run in another JVM by [DirectoryLockTest]: locks the directory in args[0], says so, and unlocks
 * once its standard input closes.
 */
fun main(args: Array<String>) {
    val lock = DirectoryLock.getAndLock(Path(args[0]))
    println("locked")
    // Returns only at end of input, once the parent closes the stream.
    while (System.`in`.read() != -1) continue
    lock.unlock()
}
