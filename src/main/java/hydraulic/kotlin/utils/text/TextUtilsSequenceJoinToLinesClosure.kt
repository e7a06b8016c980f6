/*
 * Function object that renders each sequence element with string templating; null becomes "null".
 */
package hydraulic.kotlin.utils.text

internal object TextUtilsSequenceJoinToLinesClosure : (Any?) -> String {
    override fun invoke(it: Any?): String {
        return "$it"
    }
}
