package hydraulic.utils.concurrency

import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.StandardOpenOption.READ
import java.time.Duration
import java.time.Instant
import java.util.Properties
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.math.min

import org.tinylog.kotlin.Logger

/**
 * An exclusive file lock, used to enforce ownership of a directory when several JVMs might
 * try to use the same one at the same time.
 */
class DirectoryLock private constructor(private val absoluteTarget: Path) : Lock, AutoCloseable {
    /**
     * Java file locks can't be used from multiple threads at once. Since we're locking a
     * whole directory, we don't allow re-entry to reduce the complexity for the edge case of
     * someone wanting to use a directory from multiple threads at once but without having used
     * a [java.util.concurrent.locks.Lock] to synchronize themselves.
     */
    private val semaphore = Semaphore(1)
    /**
     * Non-null exactly while this JVM holds the file lock; set only after the owner data is
     * written.
     */
    private var fileChannel: FileChannel? = null

    companion object {
        const val DEFAULT_LOCK_FILE_NAME = ".lock"
        /**
         * One instance per absolute lock file, so every thread in this JVM shares the same
         * semaphore.
         */
        private val fileLocks: MutableMap<Path, DirectoryLock> = HashMap()
        var stackTracesInLockFiles = false

        @JvmStatic
        @JvmOverloads
        fun get(directory: Path, lockFileName: String = DEFAULT_LOCK_FILE_NAME): DirectoryLock {
            val abs = directory.toAbsolutePath()
            require(abs.isDirectory())
            return synchronized(fileLocks) {
                val target = abs.resolve(lockFileName)
                fileLocks.getOrPut(target) { DirectoryLock(target) }
            }
        }

        @JvmStatic
        fun getAndLock(directory: Path): DirectoryLock {
            val lock = get(directory)
            lock.lock()
            return lock
        }
    }

    override fun tryLock(): Boolean {
        return tryLock(0L, TimeUnit.SECONDS)
    }

    override fun tryLock(time: Long, unit: TimeUnit): Boolean {
        if (Thread.interrupted()) {
            throw InterruptedException()
        }
        if (!semaphore.tryAcquire(time, unit)) {
            return false
        }
        // The semaphore admits one holder, so a set channel would mean a lock is already held;
        // this returns true without relocking.
        if (fileChannel != null) {
            return true
        }

        val fc: FileChannel = try {
            // Create the channel. If we fail, the semaphore ensures this will be the only failure.
            var timeRemaining = Duration.ofMillis(unit.toMillis(time))
            var pauseMsec = 10L
            val maxPauseMsec = 1000L

            // Keep looping until there are no race conditions opening and locking the file. The lock
            // release code deletes the file so someone could delete it after we open but before
            // we lock. If we never retry, we would then be locking a deleted file and NOT have
            // a lock file actually written out, which would break waiting for remote processes
            // to finish using the cache.
            var tmpFileChannel: FileChannel
            while (true) {
                tmpFileChannel = FileChannel.open(
                    absoluteTarget, StandardOpenOption.CREATE, StandardOpenOption.WRITE
                )
                // Locks only the first 0x400 bytes, enough for every cooperating process using the
                // same region.
                if (tmpFileChannel.tryLock(0, 0x400, false) != null) {
                    // If another process deleted the file between open and lock, the lock is on an
                    // orphan, so it loops and opens again.
                    if (absoluteTarget.exists())
                        break
                    tmpFileChannel.close()
                } else {
                    tmpFileChannel.close()
                    Logger.trace("Directory lock is contended. Will retry in $pauseMsec msec: ${absoluteTarget.parent}")
                    Thread.sleep(pauseMsec)
                    timeRemaining = timeRemaining.minus(Duration.ofMillis(pauseMsec))
                    // Backoff doubles up to a second: 10, 20, 40 ... 1000 msec.
                    pauseMsec = min(maxPauseMsec, pauseMsec * 2)
                    if (timeRemaining.isNegative || timeRemaining.isZero) {
                        semaphore.release()
                        return false
                    }
                }
            }
            tmpFileChannel
        } catch (e: OverlappingFileLockException) {
            /*
             This can be thrown by FileChannel.lock if there already was a lock in this JVM for the process.
             That shouldn't happen given the semaphore, so it indicates somebody took a lock by another method.
             Perhaps the program was spun up in isolated classloaders, which unfortunately we can't detect.

             In any case, the situation is unrecoverable so we'll just have to give up with a suitable error.
             */
            semaphore.release()
            throw IllegalStateException(
                "Illegal usage of the file locking library. Have you loaded this code into isolated classloaders " +
                        "and then used it with the same cache directory? Or did you take a lock on the $absoluteTarget " +
                        "file in some other way? If so please don't do those things, as it prevents us from handling " +
                        "locks taken by different threads properly.",
                e
            )
        } catch (e: Exception) {
            // An interrupted backoff sleep or an I/O error opening the file gives the permit back
            // too, so later callers are not blocked forever.
            semaphore.release()
            throw e
        }

        // We got the lock - now store some information in this file that may be interesting to people.
        try {
            val props = Properties()
            props["pid"] = "${ProcessHandle.current().pid()}"
            props["since"] = Instant.now().toString()
            props["thread"] = Thread.currentThread().name
            if (stackTracesInLockFiles)
                props["thread-stack"] = Throwable("Directory lock taken at:").stackTraceToString()

            // The channel stays open after writing because closing it would drop the file lock.
            val outputStream = Channels.newOutputStream(fc)
            props.store(outputStream, null)
        } catch (e: Exception) {
            // Closes the channel, dropping the file lock, and releases the permit before rethrowing
            // so later callers are not blocked forever.
            fc.close()
            semaphore.release()
            throw e
        }

        fileChannel = fc
        return true
    }

    /**
     * Describes who holds the lock as read from the lock file.
     */
    sealed class OwnerData(val since: Instant, val otherThreadStack: String?) {
        class OtherProcessOwnerData(
            val processID: Long,
            since: Instant,
            otherThreadStack: String?
        ) : OwnerData(since, otherThreadStack) {
            override fun toString(): String {
                return "pid $processID locked for ${Duration.between(since, Instant.now()).seconds} seconds"
            }

            operator fun component1(): Long = processID

            operator fun component2(): Instant = since
        }

        class ThisProcessOwnerData(
            val threadName: String,
            since: Instant,
            otherThreadStack: String?
        ) : OwnerData(since, otherThreadStack) {
            override fun toString(): String {
                return "thread '$threadName' locked for ${Duration.between(since, Instant.now()).seconds} seconds"
            }

            operator fun component1(): String = threadName

            operator fun component2(): Instant = since
        }
    }

    /**
     * Returns null when there is no lock file, so no current owner.
     */
    fun getOwnerData(): OwnerData? {
        // This may raise NoSuchFileException if the lock was not yet created because nobody called lock/tryLock
        val fileChannel = try {
            FileChannel.open(absoluteTarget, READ)
        } catch (e: NoSuchFileException) {
            return null
        }
        return fileChannel.use {
            val props = Properties()
            props.load(Channels.newInputStream(it))
            // A file without pid or since fails rather than yielding partial data.
            val pid = props.getProperty("pid")?.toLong() ?: throw IllegalStateException("Owner data of lock missing PID field.")
            val since = props.getProperty("since")?.let { ts -> Instant.parse(ts) }
                ?: throw IllegalStateException("Owner data of lock missing 'since' timestamp.")
            val threadStack = props.getProperty("thread-stack")
            // Same pid means a thread of this JVM, so the thread name is reported instead of the
            // pid.
            if (pid == ProcessHandle.current().pid()) {
                OwnerData.ThisProcessOwnerData(props.getProperty("thread"), since, threadStack)
            } else {
                OwnerData.OtherProcessOwnerData(pid, since, threadStack)
            }
        }
    }

    override fun unlock() {
        // Calling unlock twice, or without a lock, fails here and leaves the semaphore alone.
        val fc = fileChannel ?: error("unlock without matching lock call")
        try {
            // Delete while still holding the file lock, then close; a process waiting on the old
            // file then gets its lock, sees the file is gone and opens a new one.
            fc.use { absoluteTarget.deleteExisting() }
        } finally {
            // Cleared and released even if delete fails, so a later lock takes the file again and
            // other threads are not left waiting.
            fileChannel = null
            semaphore.release()
        }
    }

    override fun lock() {
        // Long.MAX_VALUE seconds converts to a saturated millisecond count, so waiting is
        // effectively unbounded.
        tryLock(Long.MAX_VALUE, TimeUnit.SECONDS)
    }

    override fun lockInterruptibly() {
        // Interrupts are checked only on entry and during sleeps.
        lock()
    }

    override fun newCondition(): Condition {
        throw UnsupportedOperationException("Not implemented")
    }

    override fun close() {
        // Lets try-with-resources or use release a lock taken by getAndLock.
        unlock()
    }

    init {
        // Paths are made absolute in get so that equal directories map to one instance.
        require(absoluteTarget.isAbsolute)
    }
}
