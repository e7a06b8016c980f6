/*
 * Covers UserError, for problems the user should fix, and the file checks that throw a
 * missing-file exception listing the nearest existing parent directory. JUnit creates a fresh dir
 * for each test, and the missing-file test fills it with one file and one directory, so the
 * listing and the spelling suggestion are predictable.
 */
package hydraulic.utils.error

import hydraulic.kotlin.utils.assertExists
import hydraulic.kotlin.utils.assertIsDirectory
import hydraulic.kotlin.utils.assertIsFile
import hydraulic.kotlin.utils.assertThrowsWithMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.createDirectory
import kotlin.io.path.createFile

class UserErrorTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `verify and rethrow make user errors`() {
        UserError.verify(true, "unused")
        assertThrowsWithMessage<UserError>("bad input") { UserError.verify(false, "bad input") }
        // verifyNotNull returns the value when it is present.
        assertEquals("v", UserError.verifyNotNull("v", "unused"))
        assertThrowsWithMessage<UserError>("missing") { UserError.verifyNotNull(null, "missing") }

        val wrapped = assertThrowsWithMessage<UserError>("gone") {
            // A FileNotFoundException counts as the IOException type asked for, so it is turned
            // into a UserError.
            UserError.rethrow(IOException::class, "Could not read") { throw FileNotFoundException("gone") }
        }
        // With a message given, that message replaces the original exception's text.
        assertEquals("Could not read", wrapped.message)
        val plain = assertThrowsWithMessage<UserError>("gone") {
            UserError.rethrow(IOException::class) { throw IOException("gone") }
        }
        // Without one, the original exception's message is used.
        assertEquals("gone", plain.message)
        val user = UserError("as is")
        // A UserError thrown in the block is passed on as the same object, not wrapped again.
        assertSame(user, assertThrowsWithMessage<UserError>("as is") { UserError.rethrow(Exception::class) { throw user } })
        // Exceptions not of the named type propagate unchanged.
        assertThrowsWithMessage<IllegalStateException>("other") { UserError.rethrow(IOException::class) { error("other") } }
        assertEquals(1, UserError.rethrow(IOException::class) { 1 })
    }

    @Test
    fun `missing files name the reason and list the nearest parent`() {
        dir.resolve("alpha.txt").createFile()
        dir.resolve("beta").createDirectory()
        val nl = System.lineSeparator()
        val e = assertThrowsWithMessage<ExtendedNoSuchFileException>("required because config is read") {
            // The reason follows the path with its first letter lowered, then the containing
            // directory's entries as bullets, one per line.
            dir.resolve("alpah.txt").assertExists("Config is read")
        }
        assertEquals(
            "${dir.resolve("alpah.txt")}, required because config is read${nl}Contents of containing directory:$nl• alpha.txt$nl• beta$nl",
            e.message
        )
        // Of the entries, alpha.txt is closest to the misspelt alpah.txt.
        assertEquals("alpha.txt", e.getMostSimilarFileName())

        // When the parent is missing too, the listing is of the nearest existing ancestor, three
        // levels up, shown relative to the file.
        val deep = assertThrowsWithMessage<ExtendedNoSuchFileException>("Contents of ../../..:") {
            dir.resolve("no/such/file").assertExists()
        }
        // Limiting listings to beta, which is not that ancestor, drops the listing and leaves just
        // the path.
        deep.parentsInWhichContentsLoggingIsOK = setOf(dir.resolve("beta"))
        assertEquals(dir.resolve("no/such/file").toString(), deep.message)
        assertFalse(deep.isOKToLogContents())

        // beta is empty, so there is no name to suggest.
        assertNull(ExtendedNoSuchFileException(dir.resolve("beta/x"), null).getMostSimilarFileName())
    }

    @Test
    fun `files and directories are told apart`() {
        val file = dir.resolve("f").createFile()
        assertEquals(file, file.assertIsFile())
        assertEquals(dir, dir.assertIsDirectory())
        // An existing entry of the wrong kind fails a require check, while a missing one gets the
        // missing-file exception.
        assertThrowsWithMessage<IllegalArgumentException>("Failed requirement") { dir.assertIsFile() }
        assertThrowsWithMessage<IllegalArgumentException>("Failed requirement") { file.assertIsDirectory() }
        assertThrowsWithMessage<ExtendedNoSuchFileException>("nope") { dir.resolve("nope").assertIsFile() }
    }
}
