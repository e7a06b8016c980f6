/*
 * Static Java entry points that forward text operations to Kotlin top-level functions, turning
 * Kotlin sequences into Java iterators or lists and Java Functions into Kotlin function values.
 */
package hydraulic.utils.text;

import hydraulic.kotlin.utils.text.BraceExpansionKt;
import hydraulic.kotlin.utils.text.TextUtilsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public class StringUtils {

    public static Iterator<String> braceExpand(String pattern) {
        return BraceExpansionKt.braceExpandToSequence(pattern).iterator();
    }

    public static List<String> braceCollapse(Iterable<String> input) {
        return BraceExpansionKt.braceCollapse(input);
    }

    /**
     * Joins with an empty prefix and the platform line separator, rendering each element with
     * toString.
     */
    public static String joinToLines(Iterable<String> elements) {
        return TextUtilsKt.joinToLines(elements, "", System.lineSeparator(), Object::toString);
    }

    public static String joinToLines(Iterable<String> elements, String prefix) {
        return TextUtilsKt.joinToLines(elements, prefix, System.lineSeparator(), Object::toString);
    }

    /**
     * The method reference stringer::apply adapts the Java Function to the function type the
     * Kotlin call expects.
     */
    public static <T> String joinToLines(Iterable<T> elements, String prefix, Function<T, String> stringer) {
        return TextUtilsKt.joinToLines(elements, prefix, System.lineSeparator(), stringer::apply);
    }

    public static String sortLines(String text) {
        return TextUtilsKt.sortLines(text);
    }

    public static List<String> splitToLines(String text) {
        List<String> list = new ArrayList<>();
        // Drains the whole sequence into a new ArrayList, so the caller gets a complete list
        // instead of a lazy sequence.
        TextUtilsKt.splitToLineSequence(text).iterator().forEachRemaining(list::add);
        return list;
    }

    public static int compareLines(String s1, String s2) {
        return TextUtilsKt.compareLines(s1, s2);
    }
}
