/*
 * Exercises the directory lock across processes and within one. The first test starts a second JVM
 * with the same Java command and class path running the LockHolder main, which locks the
 * directory, prints a line and holds the lock until its standard input closes. This JVM then
 * checks the lock file's contents, a timed-out wait and an interrupted wait, and finally takes the
 * lock once the holder exits. The second test covers unlocking, closing and sharing of instances
 * per directory and file name.
 */
package hydraulic.utils.concurrency

import com.sun.management.UnixOperatingSystemMXBean
import hydraulic.kotlin.utils.assertThrowsWithMessage
import hydraulic.utils.concurrency.DirectoryLock.OwnerData.OtherProcessOwnerData
import hydraulic.utils.concurrency.DirectoryLock.OwnerData.ThisProcessOwnerData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.management.ManagementFactory
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.time.Instant
import java.util.Properties
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.reader

class DirectoryLockTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `another JVM's lock keeps this one out until it unlocks`() {
        val holder = ProcessBuilder(
            ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"),
            "hydraulic.utils.concurrency.LockHolderKt", dir.toString()
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        try {
            // Reading this line blocks until the holder owns the lock, so every check below runs
            // while it is held.
            assertEquals("locked", holder.inputReader().readLine())
            // The lock file is a properties file naming the owning process, its thread and when it
            // took the lock.
            val props = Properties().apply { dir.resolve(".lock").reader().use { load(it) } }
            assertEquals("${holder.pid()}", props["pid"])
            assertEquals("main", props["thread"])
            assertTrue(Instant.parse(props["since"] as String) <= Instant.now())

            val lock = DirectoryLock.get(dir)
            // Each retry closes the channel it opened, so waiting leaves no file open.
            val openFiles = { (ManagementFactory.getOperatingSystemMXBean() as? UnixOperatingSystemMXBean)?.openFileDescriptorCount }
            val filesBefore = openFiles()
            val start = System.nanoTime()
            assertFalse(lock.tryLock(1, TimeUnit.SECONDS))
            // tryLock waits out the full timeout before giving up.
            assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(1))
            assertEquals(filesBefore, openFiles())
            // A wait cut short by an interrupt must not keep this JVM's permit.
            var interrupted: Throwable? = null
            val waiter = thread { interrupted = runCatching { lock.tryLock(10, TimeUnit.SECONDS) }.exceptionOrNull() }
            Thread.sleep(200)
            waiter.interrupt()
            waiter.join()
            assertTrue(interrupted is InterruptedException)
            // Ownership is read from the lock file, so it reports the other JVM's process ID.
            assertEquals(holder.pid(), (lock.getOwnerData() as OtherProcessOwnerData).processID)

            // Closing the holder's standard input ends its read loop, so it unlocks and exits with
            // status 0.
            holder.outputStream.close()
            assertEquals(0, holder.waitFor())
            assertTrue(lock.tryLock(10, TimeUnit.SECONDS))
            lock.unlock()
        } finally {
            // destroy stops the child if an assertion failed before it was told to exit.
            holder.destroy()
        }
    }

    @Test
    fun `unlock deletes the lock file, needs a lock, and close unlocks`() {
        val lockFile = dir.resolve(DirectoryLock.DEFAULT_LOCK_FILE_NAME)
        val lock = DirectoryLock.getAndLock(dir)
        assertTrue(lockFile.exists())
        // While this JVM holds the lock, the owner data names the thread that locked it.
        assertEquals(Thread.currentThread().name, (lock.getOwnerData() as ThisProcessOwnerData).threadName)
        lock.unlock()
        assertFalse(lockFile.exists())
        assertEquals(null, lock.getOwnerData())
        assertThrowsWithMessage<IllegalStateException>("unlock without matching lock call") { lock.unlock() }
        // A lock file removed by someone else fails the unlock, but the next lock takes a new file.
        lock.lock()
        lockFile.deleteExisting()
        assertThrowsWithMessage<NoSuchFileException>(".lock") { lock.unlock() }
        assertTrue(lock.tryLock())
        assertTrue(lockFile.exists())
        lock.unlock()

        // use closes the lock on leaving the block, which unlocks it and deletes the file.
        DirectoryLock.getAndLock(dir).use { assertTrue(lockFile.exists()) }
        assertFalse(lockFile.exists())

        // Instances are shared per directory and lock-file name, so asking again returns the same
        // object.
        assertSame(lock, DirectoryLock.get(dir, DirectoryLock.DEFAULT_LOCK_FILE_NAME))
        val other = DirectoryLock.get(dir, "other.lock")
        assertNotSame(lock, other)
        other.lock()
        // Only other.lock exists while other is held, showing that locks with different file names
        // are separate.
        other.use {
            assertTrue(dir.resolve("other.lock").exists())
            assertFalse(lockFile.exists())
        }
    }
}
