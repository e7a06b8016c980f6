/*
 * Checks file, reflection and exception helpers against a fresh temporary directory that JUnit
 * injects into dir for each test. The cases cover copying class-path resources, finding a
 * directory's single entry, walking a subtree, reading a file into a ByteBuffer, listing fields
 * through a class hierarchy, unwrapping exceptions and timing a block with start and finish log
 * lines.
 */
package hydraulic.kotlin.utils

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import kotlin.io.path.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.readText
import kotlin.io.path.writeText

class MiscTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `resources are copied to new files or into directories`() {
        // copyResourceTo returns the path it wrote, and sample.txt is looked up relative to
        // MiscTest's class.
        val copy = MiscTest::class.copyResourceTo("sample.txt", dir.resolve("copy.txt"))
        assertEquals("sample\n", copy.readText())
        val sub = dir.resolve("sub").createDirectories()
        // When the target is an existing directory, the resource keeps its own name inside it.
        assertEquals(sub.resolve("sample.txt"), MiscTest::class.copyResourceTo("sample.txt", sub))
        assertEquals("sample\n", sub.resolve("sample.txt").readText())
        // An existing regular file as the target is refused rather than overwritten.
        assertThrowsWithMessage<IllegalArgumentException>("is not a directory") { MiscTest::class.copyResourceTo("sample.txt", copy) }
        assertThrowsWithMessage<IllegalArgumentException>("Cannot open missing.txt") { MiscTest::class.copyResourceTo("missing.txt", dir) }
        assertEquals("sample\n", MiscTest::class.pathToResource("sample.txt").readText())
    }

    @Test
    fun `single entries, subtrees and byte buffers`() {
        // The dot file shows that singleEntry skips hidden entries: with .hidden and b present, b
        // still counts as the only one.
        dir.resolve(".hidden").createFile()
        val only = dir.resolve("b").createDirectories()
        assertEquals(only, dir.singleEntry)
        only.resolve("c").writeText("hello")
        dir.resolve("a").createFile()
        // Once a second visible entry exists, singleEntryOrNull returns null while singleEntry
        // throws.
        assertNull(dir.singleEntryOrNull)
        assertThrowsWithMessage<IllegalStateException>("Expected a single directory entry") { dir.singleEntry }
        assertThrowsWithMessage<IllegalArgumentException>("Not a directory") { only.resolve("c").singleEntryOrNull }

        // Unlike singleEntry, subTree includes hidden files and lists directories as well as their
        // contents, here sorted and relative to dir.
        assertEquals(listOf(".hidden", "a", "b", "b/c").map(::Path), dir.subTree(relative = true))
        assertEquals(dir.resolve(".hidden"), dir.subTree().first())

        // The buffer comes back ready to read, with position 0 and a limit equal to the five bytes
        // of the file.
        val buffer = only.resolve("c").readToByteBuffer()
        assertEquals("hello", String(buffer.array(), 0, buffer.limit()))
        assertEquals(0, buffer.position())
    }

    private open class Base { val a = 1 }
    private class Derived : Base() { val b = 2 }

    @Test
    fun `allFields lists superclass fields first`() {
        assertEquals(listOf("a", "b"), Derived::class.java.allFields.map { it.name })
    }

    @Test
    fun `exceptions are unwrapped by type and followed to the root`() {
        val cause = IOException("inner")
        assertSame(cause, assertThrowsWithMessage<IOException>("inner") {
            // The wrapper of the named type is stripped and its cause is thrown itself, so the
            // same IOException instance comes out.
            unwrapException(ExecutionException::class) { throw ExecutionException(cause) }
        })
        assertThrowsWithMessage<IllegalStateException>("inner") {
            // A wrapper of another type propagates unchanged; built from a cause, its message is
            // the cause's text, which is why "inner" still matches.
            unwrapException(ExecutionException::class) { throw IllegalStateException(cause) }
        }
        assertEquals(1, unwrapException { 1 })
        // rootCause follows causes to the end of the chain and returns the exception itself when
        // it has no cause.
        assertSame(cause, RuntimeException(IllegalStateException(cause)).rootCause)
        assertSame(cause, cause.rootCause)
    }

    @Test
    fun `logElapsed logs both lines even when the block throws`() {
        val lines = mutableListOf<String>()
        // The block's exception still propagates, after both the starting and the finished lines
        // have been logged.
        assertThrowsWithMessage<IllegalStateException>("failed") { logElapsed("job", { lines += it }) { error("failed") } }
        assertEquals("job [starting]", lines[0])
        // The elapsed time varies between runs, so only the shape of the line is checked.
        assertTrue(lines[1].matches(Regex("job \\[finished, took \\d+ msec]")), lines[1])
        assertEquals(5, logElapsed("job", {}) { 5 })
    }
}
