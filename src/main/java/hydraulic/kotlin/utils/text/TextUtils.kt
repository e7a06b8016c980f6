/*
 * Text helpers for splitting text into lines and into shell-like quoted tokens, joining items into
 * line-terminated or bulleted text, converting between camel, Pascal, kebab and natural casing,
 * truncating, hex encoding and dumping bytes, sorting and comparing lines, splitting "a -> b"
 * pairs, and writing string-keyed maps as JSON. Most functions stand alone; sortLines and
 * compareLines build on splitToLineSequence and joinToLines. asJSON and appendJSONValue call each
 * other to render nested maps and lists.
 */
package hydraulic.kotlin.utils.text

/**
 * A backslash in splitQuoted escapes only these characters; before anything else it is kept
 * literally.
 */
private val escapableChars = setOf('"', '\'', '\\')

private const val NEWLINE = 0x0a
private const val BACKSLASH = 0x5c
private const val DOUBLE_QUOTE = 0x22

/**
 * Splits only on '\n', so "a\nb\n" gives "a", "b" and a final empty piece, each then mapped by
 * TextUtilsSplitToLineSequenceClosure.
 */
fun CharSequence.splitToLineSequence(): Sequence<String> {
    return splitToSequence('\n')
        .map(TextUtilsSplitToLineSequenceClosure)
}

fun CharSequence.splitToLineList() = splitToLineSequence().toList()

fun <T> Iterable<T>.joinToLines(
    prefix: String = "",
    separator: String = System.lineSeparator(),
    transform: (T) -> String = TextUtilsJoinToLinesClosure
): String {
    // The separator is also appended after the last item, so the result is line-terminated:
    // ["a","b"] with "\n" gives "a\nb\n", and an empty input gives just the separator.
    return this.joinToString(separator) {
        prefix + transform(it)
    } + separator
}

fun <T> Sequence<T>.joinToLines(
    prefix: String = "",
    separator: String = System.lineSeparator(),
    transform: (T) -> String = TextUtilsSequenceJoinToLinesClosure
): String {
    // Same layout as the Iterable version; the sequence is consumed once.
    return this.joinToString(separator) {
        prefix + transform(it)
    } + separator
}

/**
 * Each line's prefix is the indent spaces, then the bullet, then one space, so indent 2 gives "  •
 * item".
 */
fun <T> Iterable<T>.bulletedList(
    separator: String = System.lineSeparator(),
    indent: Int = 0,
    bullet: String = "\u2022",
    transform: (T) -> String = TextUtilsBulletedListClosure
): String =
    joinToLines(prefix = " ".repeat(indent) + bullet + " ", separator = separator, transform = transform)

fun String.splitQuoted(): Sequence<Pair<String, Char?>> {
    /**
     * Handles a backslash as an escape when it is followed by a quote or another backslash, otherwise keeps it as-is.
     * Also returns the kind of quote that the returned fragment was under quotes with.
     */
    return sequence {
        // quote is the quote currently open; lastQuote is the last quote closed within the current
        // fragment and is cleared when a new fragment starts.
        var quote: Char? = null
        var lastQuote: Char? = null
        var startNewFragment = true
        val buffer = StringBuilder()
        val trimmed = this@splitQuoted.trim()
        val lastIndex = trimmed.lastIndex
        var i = 0
        while (i <= lastIndex) {
            if (startNewFragment) {
                startNewFragment = false
                lastQuote = null
                buffer.clear()
            }
            // A space outside quotes ends the fragment; blank buffers, such as those between
            // repeated spaces or from an empty quoted pair, are not yielded.
            if (trimmed[i] == ' ' && quote == null) {
                val chunk = buffer.toString()
                if (chunk.isNotBlank()) {
                    yield(chunk to lastQuote)
                }
                startNewFragment = true
                i++
                continue
            }

            when (val char = trimmed[i]) {
                '"', '\'' -> {
                    when {
                        // A quote opens only when none is open and closes only on the same
                        // character, so the other kind is literal inside: 'say "hi"' yields say
                        // "hi" with '\''.
                        quote == null -> quote = char
                        quote == char -> {
                            lastQuote = quote
                            quote = null
                        }
                        else -> buffer.append(char)
                    }
                }
                '\\' -> {
                    // A trailing backslash or one before a non-escapable character is kept;
                    // otherwise the backslash is dropped and the next character is taken
                    // literally, so an escaped quote never changes quote state.
                    if (i != lastIndex && escapableChars.contains(trimmed[i + 1])) {
                        buffer.append(trimmed[++i])
                    } else {
                        buffer.append(char)
                    }
                }
                else -> buffer.append(char)
            }
            i++
        }
        // Flushes the last fragment even if a quote is still open.
        buffer.toString().also { str ->
            if (str.isNotBlank()) {
                yield(str to lastQuote)
            }
        }
    }
}

/**
 * Converts PascalCase or camelCase parts to kebab-case.
 */
fun String.toKebabCase(): String {
    val sb = StringBuilder()
    // uppered records whether the previous character was uppercase, so a run of capitals stays in
    // one word.
    var uppered = false
    for (i in indices) {
        this[i].let { c ->
            if (c.isUpperCase()) {
                if (i > 0 && !uppered && sb.last() != '-') {
                    sb.append("-")
                }
                sb.append(c.lowercase())
                uppered = true
            } else if (c == ' ' && sb.lastOrNull() != '-') {
                sb.append('-')
                uppered = false
            } else {
                // When lowercase follows a capital run, a hyphen goes before the last capital:
                // "HTMLParser" builds "htmlp", then "html-p" on 'a', ending as "html-parser";
                // "fooBar" gives "foo-bar".
                if (i > 1 && uppered && sb[sb.lastIndex - 1] != '-') {
                    sb.insert(sb.lastIndex, '-')
                }
                sb.append(c)
                uppered = false
            }
        }
    }
    return sb.toString()
}

/**
 * Converts a kebab-cased phrase to a specified case.
 */
fun String.fromKebabCaseTo(toStyle: CasingStyle): String {
    // Hyphens are turned into spaces and then split on spaces, so spaces in the input would add
    // word breaks.
    require(indexOf(' ') == -1) { "Input string for case conversion cannot have spaces in it: '$this'" }
    return this.replace('-', ' ').split(' ').let { list ->
        when (toStyle) {
            CasingStyle.PASCAL_CASE -> list.joinToString(separator = "", transform = TextUtilsFromKebabCaseToPascalClosure)
            // Only the first word is capitalised and words keep their spaces: "foo-bar" becomes
            // "Foo bar".
            CasingStyle.NATURAL_CASE -> (listOf(list.first().replaceFirstChar { it.uppercaseChar() }) + list.drop(1))
                .joinToString(" ")
            else -> list.joinToString(separator = "", transform = TextUtilsFromKebabCaseToPascalClosure).let { pascal ->
                if (pascal.isEmpty()) pascal else "${pascal[0].lowercaseChar()}${pascal.substring(1)}"
            }
        }
    }
}

/**
 * A space is added before a non-first capital when the next character is lowercase or the previous
 * one is, so "XMLHttpRequest" becomes "XML Http Request".
 */
fun CharSequence.withSpacesBetweenRunTogetherWords(): String {
    val sb = StringBuilder()
    for (i in this.indices) {
        if (i != 0) {
            if (this[i].isUpperCase()) {
                if (
                    (i != this.lastIndex && this[i + 1].isLowerCase()) ||
                    this[i - 1].isLowerCase()
                ) {
                    sb.append(' ')
                }
            }
        }
        sb.append(this[i])
    }
    return sb.toString()
}

fun String.truncate(toLength: Int, ellipsis: String = "\u2026"): String {
    // The result is toLength characters plus the ellipsis; a negative toLength makes substring
    // throw.
    return if (length > toLength) {
        substring(0, toLength) + ellipsis
    } else {
        this
    }
}

fun ByteArray.toHexString(): String =
    joinToString("", transform = TextUtilsToHexStringClosure)

private fun appendHexLine(lines: StringBuilder, offset: Int, hex: StringBuilder, chars: StringBuilder) {
    // The hex column is padded to 48 characters, 16 bytes of three characters each, so a short
    // final row lines up.
    lines.append("%08x: ".format(offset))
        .append("%-48s".format(hex))
        .append("│ ")
        .append(chars)
        .append("\n")
}

fun ByteArray.toHexDump(): String {
    val sb = StringBuilder()
    val hex = StringBuilder()
    val chars = StringBuilder()
    var collected = 0
    var processed = 0
    for (byte in this) {
        // %02x on a Byte prints its unsigned value, so -1 prints as ff.
        hex.append("%02x ".format(byte))
        // Bytes are signed, so values 0x80 to 0xFF are negative here and shown as '.' like control
        // characters.
        if (byte < 0x20) {
            chars.append(".")
        } else {
            chars.append("%c".format(byte))
        }
        ++collected
        // Every 16 bytes a row is written; processed is the offset of that row's first byte.
        if (collected >= 16) {
            appendHexLine(sb, processed, hex, chars)
            hex.clear()
            chars.clear()
            collected = 0
            processed += 16
        }
    }
    // Writes the partial last row; an empty array returns an empty string.
    if (collected > 0) {
        appendHexLine(sb, processed, hex, chars)
    }
    return sb.toString()
}

fun String.sortLines(): String {
    // Lines are sorted in natural String order and rejoined with the system separator, including
    // after the last line.
    return splitToLineSequence()
        .sorted()
        .asIterable()
        .joinToLines()
}

fun CharSequence.toUNIXLineEndings(): String {
    // Drops every '\r', including ones not followed by '\n'.
    return filter { it != '\r' }.toString()
}

/**
 * Returns the zero-based index of the first differing line, or -1 when equal; "a\nb" against
 * "a\nc" gives 1.
 */
fun String.compareLines(other: String): Int {
    val myLines = this.splitToLineSequence()
        .iterator()
    val otherLines = other.splitToLineSequence()
        .iterator()
    var lineNumber = 0
    while (myLines.hasNext() && otherLines.hasNext()) {
        if (myLines.next() != otherLines.next()) {
            return lineNumber
        }
        ++lineNumber
    }
    // When one text runs out first, the count of shared lines is the answer: "a" against "a\nb"
    // gives 1.
    return if (myLines.hasNext() != otherLines.hasNext()) {
        lineNumber
    } else {
        // Equal
        -1
    }
}

fun splitArrow(string: String, requireBothSides: Boolean = false): Pair<String, String?> {
    // Splits only on " -> " with both spaces, so "a->b" stays a single key.
    val split = string.split(" -> ")
    return when (split.size) {
        0 -> throw IllegalArgumentException("Empty string not valid.")
        1 -> if (requireBothSides) {
            throw IllegalArgumentException("Must map one thing to another with a ->")
        } else {
            split[0].trim() to null
        }
        2 -> {
            val (key, value) = split
            key.trim() to value.trim()
        }
        else -> throw IllegalArgumentException("String may not contain more than one arrow: $string")
    }
}

val Map<String, Any?>.asJSON: String
    get() {
        val sb = StringBuilder()
        this.asJSON(sb)
        return sb.toString()
    }

/**
 * Entries with null values are skipped, so their keys do not appear; output looks like { "a": 1 }
 * and the receiver is returned.
 */
fun Map<String, Any?>.asJSON(to: StringBuilder): Map<String, Any?> {
    to.append("{ ")
    var first = true
    for ((key, value) in this) {
        if (value == null) continue
        if (first) {
            first = false
        } else {
            to.append(", ")
        }
        to.append('"').append(key).append("\": ")
        appendJSONValue(to, value)
    }
    to.append(" }")
    return this
}

@Suppress("UNCHECKED_CAST")
private fun appendJSONValue(sb: StringBuilder, value: Any?) {
    when (value) {
        is String -> {
            sb.append('"')
            value.codePoints().forEach { codePoint ->
                when {
                    codePoint == DOUBLE_QUOTE -> sb.append("\\\"")
                    codePoint == BACKSLASH -> sb.append("\\\\")
                    codePoint == NEWLINE -> sb.append("\\n")
                    codePoint < 0x20 -> sb.append("\\u00" + codePoint.toString(16).padStart(2, '0'))
                    else -> sb.appendCodePoint(codePoint)
                }
            }
            sb.append('"')
        }
        is Number -> sb.append(value)
        is Boolean -> sb.append(value)
        is Map<*, *> -> {
            if (value.isEmpty()) {
                sb.append("{}")
            } else {
                // Only the first key is checked to be a String before the whole map is cast.
                require(value.entries.first().key is String) { "Cannot render any map type except Map<String, Any>" }
                sb.append((value as Map<String, Any?>).asJSON)
            }
        }
        is List<*> -> {
            if (value.isEmpty()) {
                sb.append("[]")
            } else {
                sb.append("[ ")
                // Items are comma-separated inside "[ " and " ]", and null items are written as
                // null.
                value.forEachIndexed { i, item ->
                    appendJSONValue(sb, item)
                    if (i < value.lastIndex) {
                        sb.append(", ")
                    }
                }
                sb.append(" ]")
            }
        }
        null -> sb.append("null")
        else -> error("Unsupported type in json map: ${value.javaClass.name}")
    }
}

/**
 * Replaces all matches of this regex in the [string], where only the capture group at [groupIndex]
 * (zero-based, not counting the whole match) is replaced by the result of [transform].
 */
fun Regex.replaceGroupMatch(string: CharSequence, groupIndex: Int, transform: (String) -> String): String {
    return replace(string) { match ->
        val group = match.groups[groupIndex + 1]
        // The match is rebuilt from its text before the group, the transformed group and its text
        // after; a group that did not take part leaves the match unchanged.
        if (group != null) {
            val prior = string.substring(match.range.first until group.range.first)
            val following = string.substring(group.range.last + 1..match.range.last)
            "$prior${transform(group.value)}$following"
        } else {
            match.value
        }
    }
}
