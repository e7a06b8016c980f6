/*
 * Helpers for several unrelated jobs: unwrapping exceptions, timing a block while logging its
 * start and finish, copying classpath resources to disk, inspecting directory contents, reading a
 * whole file into a byte buffer, and collecting reflective fields across a class hierarchy. The
 * functions keep no state and may be called in any order.
 */
package hydraulic.kotlin.utils

import hydraulic.kotlin.utils.text.bulletedList

import java.lang.reflect.Field
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Duration
import java.util.LinkedList

import kotlin.io.path.Path
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.outputStream
import kotlin.io.path.relativeTo
import kotlin.io.path.toPath
import kotlin.reflect.KClass
import kotlin.reflect.full.isSuperclassOf

import org.tinylog.Logger
import org.tinylog.Supplier

/**
 * If the thrown exception is an instance of type, its cause is rethrown, or the exception itself
 * when it has no cause; other exceptions pass through unchanged. With the default Throwable, any
 * exception that has a cause is unwrapped one level.
 */
inline fun <T> unwrapException(type: KClass<out Throwable> = Throwable::class, block: () -> T): T {
    return try {
        block()
    } catch (e: Throwable) {
        if (type.isSuperclassOf(e::class)) {
            throw e.cause ?: e
        } else {
            throw e
        }
    }
}

val Throwable.rootCause: Throwable
    get() {
        var e = this
        // Follows the cause chain to its last link, so A caused by B caused by C yields C.
        while (e.cause != null) e = e.cause!!
        return e
    }

/**
 * The Supplier lambdas defer building the message until trace logging is enabled. The finally
 * block logs the finish even when block throws; elapsed is truncated to whole milliseconds, so 1.9
 * ms logs as 1.
 */
inline fun <T> traceElapsed(message: String, block: () -> T): T {
    Logger.trace(Supplier { "$message [starting]" })
    val nanoTime = System.nanoTime()
    try {
        return block()
    } finally {
        val elapsed = Duration.ofNanos(System.nanoTime() - nanoTime).toMillis()
        Logger.trace(Supplier { "$message [finished, took $elapsed msec]" })
    }
}

inline fun <T> debugElapsed(message: String, block: () -> T): T {
    Logger.debug(Supplier { "$message [starting]" })
    val nanoTime = System.nanoTime()
    try {
        return block()
    } finally {
        val elapsed = Duration.ofNanos(System.nanoTime() - nanoTime).toMillis()
        Logger.debug(Supplier { "$message [finished, took $elapsed msec]" })
    }
}

/**
 * Same as the logging variants above, but the caller chooses the sink and both messages are always
 * built.
 */
inline fun <T> logElapsed(message: String, log: (String) -> Unit, block: () -> T): T {
    log("$message [starting]")
    val nanoTime = System.nanoTime()
    try {
        return block()
    } finally {
        val elapsed = Duration.ofNanos(System.nanoTime() - nanoTime).toMillis()
        log("$message [finished, took $elapsed msec]")
    }
}

fun Class<*>.copyResourceTo(resourceName: String, target: Path): Path =
    requireNotNull(getResourceAsStream(resourceName)) { "Cannot open $resourceName" }
        .use { input ->
            val targetFile = when {
                // A target that does not exist yet is taken as the output file name itself.
                !target.exists() -> target
                // For a directory, the resource's last path segment is appended, so "/a/b.txt"
                // copied into d writes d/b.txt.
                target.isDirectory() -> target.resolve(Path(resourceName).fileName)
                else -> throw IllegalArgumentException("Target path $target doesn't exist and is not a directory.")
            }
            targetFile.outputStream().buffered().use { input.transferTo(it) }
            targetFile
        }

fun KClass<*>.copyResourceTo(resourceName: String, target: Path) = java.copyResourceTo(resourceName, target)

val Path.singleEntryOrNull: Path?
    get() {
        // Entries whose names start with "." are ignored; the result is null when zero or several
        // visible entries remain.
        require(isDirectory()) { "Not a directory: $this" }
        return listDirectoryEntries()
            .filter { it.fileName.toString().startsWith(".").not() }
            .singleOrNull()
    }

val Path.singleEntry: Path
    get() = singleEntryOrNull ?: error(
        "Expected a single directory entry but found:\n${listDirectoryEntries().bulletedList { it.fileName.toString() }}"
    )

/**
 * drop(1) removes the root itself, which the walk yields first; the rest is sorted by Path
 * ordering.
 */
fun Path.subTree(relative: Boolean = false): List<Path> =
    Files.walk(this).use { stream ->
        stream.toList().drop(1).sorted().map { if (relative) it.relativeTo(this) else it }
    }

fun FileChannel.readToByteBuffer(): ByteBuffer {
    // The file size is converted to Int. The single read starts at position 0, and flip then
    // exposes the bytes read from position 0.
    val buf = ByteBuffer.allocate(size().toInt())
    read(buf, 0)
    return buf.flip()
}

fun Path.readToByteBuffer(): ByteBuffer {
    return FileChannel.open(this, StandardOpenOption.READ).use {
        it.readToByteBuffer()
    }
}

fun Class<*>.pathToResource(resourceName: String): Path = getResource(resourceName)!!.toURI().toPath()

fun KClass<*>.pathToResource(resourceName: String): Path = java.pathToResource(resourceName)

val Class<*>.allFields: List<Field>
    get() {
        val list = LinkedList<Array<Field>>()
        var c = this
        while (c != Any::class.java) {
            list.add(c.declaredFields)
            c = c.superclass
        }
        // Stops before Any, so Object's fields are excluded; reversing puts superclass fields
        // before subclass fields.
        return list.reversed().map { it.toList() }.flatten()
    }
