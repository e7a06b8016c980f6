/*
 * Checks the text helpers: splitting, joining, sorting and comparing lines, case conversion,
 * quoted-word splitting, arrow mappings, regex group replacement, hex output and rendering maps as
 * JSON. Several results end lines with the platform separator, held in nl, so those expectations
 * are built from it rather than from a literal newline.
 */
package hydraulic.kotlin.utils.text

import hydraulic.kotlin.utils.assertThrowsWithMessage
import hydraulic.utils.text.StringUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TextUtilsTest {
    private val nl = System.lineSeparator()

    @Test
    fun `lines are split, joined, sorted and compared`() {
        // Both CRLF and LF end a line, and an empty line between them is kept.
        assertEquals(listOf("a", "b", "", "c"), "a\r\nb\n\nc".splitToLineList())
        assertEquals(listOf("a", "b"), StringUtils.splitToLines("a\r\nb"))
        assertEquals("> 1|> 2|", listOf(1, 2).joinToLines(prefix = "> ", separator = "|"))
        // Without an explicit separator, each item, the last one included, is followed by the
        // platform line separator.
        assertEquals("> 1${nl}> 2$nl", StringUtils.joinToLines(listOf(1, 2), "> ") { "$it" })
        // Each item gets the indent as spaces, then the bullet and one space.
        assertEquals("  - x\n  - y\n", listOf("x", "y").bulletedList(separator = "\n", indent = 2, bullet = "-"))
        assertEquals("a${nl}b${nl}c$nl", "c\nb\r\na".sortLines())
        assertEquals("a${nl}b$nl", StringUtils.sortLines("b\na"))
        assertEquals("a\nb\n", "a\r\nb\r\n".toUNIXLineEndings())
    }

    @Test
    fun `compareLines gives the first differing line, the shorter count, or -1`() {
        // compareLines returns the index of the first line that differs, here 1 for b against x.
        assertEquals(1, "a\nb\nc".compareLines("a\nx\nc"))
        // When one text is a prefix of the other, the result is the shorter line count, 2, in
        // either order.
        assertEquals(2, "a\nb".compareLines("a\nb\nc"))
        assertEquals(2, "a\nb\nc".compareLines("a\nb"))
        // Texts that differ only in their line endings count as equal and give -1.
        assertEquals(-1, "a\r\nb".compareLines("a\nb"))
        assertEquals(0, StringUtils.compareLines("x", "y"))
    }

    @Test
    fun `case conversions and words`() {
        assertEquals("camel-case", "camelCase".toKebabCase())
        assertEquals("pascal-case", "PascalCase".toKebabCase())
        // A run of capitals stays one word up to the capital that starts a lowercase word, so
        // HTMLParser splits before Parser.
        assertEquals("html-parser", "HTMLParser".toKebabCase())
        assertEquals("parse-html", "parseHTML".toKebabCase())
        assertEquals("foo-bar", "Foo Bar".toKebabCase())
        assertEquals("html-parser", "HTML parser".toKebabCase())
        assertEquals("MyBigApp", "my-big-app".fromKebabCaseTo(CasingStyle.PASCAL_CASE))
        assertEquals("myBigApp", "my-big-app".fromKebabCaseTo(CasingStyle.CAMEL_CASE))
        assertEquals("My big app", "my-big-app".fromKebabCaseTo(CasingStyle.NATURAL_CASE))
        assertThrowsWithMessage<IllegalArgumentException>("cannot have spaces") { "my app".fromKebabCaseTo(CasingStyle.CAMEL_CASE) }
        assertEquals("XML Http Request", "XMLHttpRequest".withSpacesBetweenRunTogetherWords())
        // A longer string is cut to the given length with an ellipsis added, and one of exactly
        // that length is left alone.
        assertEquals("abc\u2026", "abcdef".truncate(3))
        assertEquals("abc", "abc".truncate(3))
        // kitten becomes sitting in three single-character edits: k to s, e to i, and g added at
        // the end.
        assertEquals(3, "kitten" editDistance "sitting")
        assertEquals(3, "" editDistance "abc")
    }

    @Test
    fun `splitQuoted honours both quotes, escapes and runs of spaces`() {
        // Runs of spaces separate words, and each word is paired with the quote that enclosed it
        // or null. A backslash before a quote or a backslash escapes it, a backslash before any
        // other character is kept, and an unclosed quote still yields its text, with null as the
        // quote.
        val input = """ a  "b c" 'it"s'  f\"g h\\i\x 'open x """
        assertEquals(
            listOf("a" to null, "b c" to '"', "it\"s" to '\'', "f\"g" to null, "h\\i\\x" to null, "open x" to null),
            input.splitQuoted().toList()
        )
    }

    @Test
    fun `splitArrow takes one or both sides`() {
        assertEquals("a" to null, splitArrow(" a "))
        assertEquals("a" to "b", splitArrow(" a  ->  b "))
        assertThrowsWithMessage<IllegalArgumentException>("Must map one thing") { splitArrow("a", requireBothSides = true) }
        assertThrowsWithMessage<IllegalArgumentException>("more than one arrow") { splitArrow("a -> b -> c") }
    }

    @Test
    fun `replaceGroupMatch replaces only the group`() {
        // Group index 0 names the first capture group, not the whole match, so only the digit is
        // doubled and the x stays.
        assertEquals("x2 x4", Regex("x(\\d)").replaceGroupMatch("x1 x2", 0) { "${it.toInt() * 2}" })
        // Where the chosen group takes no part in a match, as in 20 with no px, that match is left
        // untouched.
        assertEquals("10em 20", Regex("(\\d+)(px)?").replaceGroupMatch("10px 20", 1) { "em" })
    }

    @Test
    fun `hex strings and dumps`() {
        assertEquals("000f7fff", byteArrayOf(0, 15, 127, -1).toHexString())
        val bytes = "ABCDEFGHIJKLMNOP".toByteArray() + byteArrayOf(0x1f, -1, 0x7e)
        // Each row holds 16 bytes: an eight-digit hex offset, each byte as two hex digits and a
        // space, then a bar and the printable characters. The short last row is padded to 48
        // columns, three per byte, and bytes outside printable ASCII show as dots.
        val expected = "00000000: " + (0x41..0x50).joinToString("") { "%02x ".format(it) } + "│ ABCDEFGHIJKLMNOP\n" +
            "00000010: " + "1f ff 7e ".padEnd(48) + "│ ..~\n"
        assertEquals(expected, bytes.toHexDump())
    }

    @Test
    fun `maps render as JSON`() {
        val map = mapOf(
            "s" to "q\"b\\n\n\u0001", "n" to 1, "b" to true, "skip" to null,
            "l" to listOf(1, null, "x"), "m" to mapOf("k" to emptyList<Any>()), "e" to emptyMap<String, Any>()
        )
        // Null map values are dropped while nulls inside lists stay, and quotes, backslashes,
        // newlines and other control characters are escaped in strings.
        assertEquals(
            """{ "s": "q\"b\\n\n\u0001", "n": 1, "b": true, "l": [ 1, null, "x" ], "m": { "k": [] }, "e": {} }""",
            map.asJSON
        )
        // Nested maps must have String keys.
        assertThrowsWithMessage<IllegalArgumentException>("except Map<String, Any>") { mapOf("m" to mapOf(1 to 2)).asJSON }
        assertThrowsWithMessage<IllegalStateException>("Unsupported type") { mapOf("x" to Any()).asJSON }
    }
}
