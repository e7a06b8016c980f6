/*
 * Tests expanding shell-style brace patterns into lists of strings and collapsing sorted lists
 * back into one pattern, through both the Kotlin extensions and the StringUtils entry points.
 */
package hydraulic.kotlin.utils.text

import hydraulic.kotlin.utils.InputNotSortedException
import hydraulic.kotlin.utils.assertThrowsWithMessage
import hydraulic.utils.text.StringUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BraceExpansionTest {
    @Test
    fun `expands nested groups and empty alternatives with the first group varying fastest`() {
        assertEquals(listOf("abceg", "abdeg", "afg"), "a{b{c,d}e,f}g".braceExpand())
        // The first group varies fastest: both choices of {a,b} are paired with c before either is
        // paired with d.
        assertEquals(listOf("ac", "bc", "ad", "bd"), "{a,b}{c,d}".braceExpand())
        // An empty alternative yields the text with nothing inserted.
        assertEquals(listOf("x", "x.md"), "x{,.md}".braceExpand())
        assertEquals(listOf("plain"), "plain".braceExpand())
        assertEquals(listOf("a1", "b1"), StringUtils.braceExpand("{a,b}1").asSequence().toList())
    }

    @Test
    fun `collapsing an expansion gives back its pattern`() {
        assertEquals(listOf("src/{a,b,c}.kt"), "src/{a,b,c}.kt".braceExpand().braceCollapse())
        // Collapsing gives one flat group between the shared prefix and suffix, not the nested
        // pattern the list was expanded from.
        assertEquals(listOf("a{bce,bde,f}g"), StringUtils.braceCollapse("a{b{c,d}e,f}g".braceExpand()))
        assertEquals(listOf("apple", "zebra"), listOf("apple", "zebra").braceCollapse())
        // A word that is a prefix of the next one becomes an empty alternative.
        assertEquals(listOf("aa{,a}"), listOf("aa", "aaa").braceCollapse())
    }

    @Test
    fun `unsorted or unbalanced input is rejected`() {
        // The index is the position of the first element smaller than the one before it, here b at
        // 2.
        val e = assertThrowsWithMessage<InputNotSortedException>("index 2") { listOf("a", "c", "b").braceCollapse() }
        assertEquals(2, e.index)
        assertThrowsWithMessage<IllegalArgumentException>("Unbalanced {} pairs") { "a}b{".braceExpand() }
        assertThrowsWithMessage<IllegalArgumentException>("Unterminated {") { "a{b,c".braceExpand() }
    }
}
