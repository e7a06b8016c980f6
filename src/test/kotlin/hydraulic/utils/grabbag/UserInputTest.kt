/*
 * Tests how loosely typed input becomes URLs: bare host names get a scheme and a path, and
 * file-like input is resolved against a base directory, with braces and globs expanded. Four empty
 * files are created under base so that globs and bare names have something to match.
 */
package hydraulic.utils.grabbag

import hydraulic.kotlin.utils.assertThrowsWithMessage
import hydraulic.utils.error.UserError
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.createFile

class UserInputTest {
    @TempDir
    lateinit var base: Path

    @Test
    fun `lazy URLs get a scheme and a path`() {
        // With no scheme, https and a root path are added, while localhost with a port gets http.
        assertEquals(URI("https://example.org/"), UserInput.url("example.org"))
        assertEquals(URI("http://localhost:8080/"), UserInput.url("localhost:8080"))
        assertEquals(URI("https://example.org/x?y"), UserInput.url("https://example.org/x?y"))
        val typo = assertThrowsWithMessage<UserError>("Illegal character in authority") { UserInput.url("http://a b") }
        // A syntax error reports the index where it was found and the parser's reason.
        assertEquals("URL has a typo or syntax error in it at index 7 (Illegal character in authority): http://a b", typo.message)
    }

    @Test
    fun `input becomes paths under the base directory or URLs`() {
        for (name in listOf("x.txt", "y.txt", "z.md", "notes.md")) base.resolve(name).createFile()
        fun urls(input: String) = UserInput.lazyInputToURLs(base, input)
        // Backslashes are read as separators, and the brace group yields one URI per alternative.
        assertEquals(listOf(base.resolve("docs/a.md").toUri(), base.resolve("docs/b.md").toUri()), urls("docs\\{a,b}.md"))
        // Relative paths are resolved against base and then normalized.
        assertEquals(listOf(base.resolve("z.md").toUri()), urls("./sub/../z.md"))
        assertEquals(listOf(Path.of("/abs/x").toUri()), urls("/abs/x"))
        // Glob matches come back in sorted order and are compared after normalizing.
        assertEquals(listOf(base.resolve("x.txt"), base.resolve("y.txt")), urls("*.txt").map { Path.of(it).normalize() })
        assertEquals(listOf(base.resolve("z.md").toUri()), urls("file://$base/z.md"))
        // notes.md names an existing file under base and becomes a file URI, while
        // example.{org,com} below becomes two web URLs.
        assertEquals(listOf(base.resolve("notes.md").toUri()), urls("notes.md"))
        assertEquals(listOf(URI("https://example.org/"), URI("https://example.com/")), urls("example.{org,com}"))
    }

    @Test
    fun `unusable paths are user errors`() {
        assertThrowsWithMessage<UserError>("absolute Windows path") { UserInput.lazyInputToURLs(base, "C:\\x") }
        assertThrowsWithMessage<UserError>("file: URL must specify a path") { UserInput.lazyInputToURLs(base, "file:") }
        val glob = assertThrowsWithMessage<UserError>("missing") { UserInput.lazyInputToURLs(base, "missing/*.txt") }
        assertEquals("Could not expand glob missing/*.txt", glob.message)
    }
}
