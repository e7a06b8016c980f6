/*
 * Uppercases the first character of a word, so "case" becomes "Case"; an empty word comes back
 * unchanged.
 */
package hydraulic.kotlin.utils.text

internal object TextUtilsFromKebabCaseToPascalClosure : (String) -> CharSequence {
    override fun invoke(word: String): CharSequence {
        return if (word.isEmpty()) word else word[0].uppercaseChar() + word.substring(1)
    }
}
