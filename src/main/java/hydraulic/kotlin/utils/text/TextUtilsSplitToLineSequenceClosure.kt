/*
 * Removes one trailing carriage return, so "ab\r" becomes "ab"; any other line, empty included,
 * comes back unchanged.
 */
package hydraulic.kotlin.utils.text

internal object TextUtilsSplitToLineSequenceClosure : (String) -> String {
    override fun invoke(it: String): String {
        return if (it.isNotEmpty() && it.last() == '\r') {
            it.dropLast(1)
        } else {
            it
        }
    }
}
