package hydraulic.kotlin.utils.text

import hydraulic.kotlin.utils.InputNotSortedException

/**
 * String extension for bash like brace expansion.
 * 
 * Extension that converts a string with a brace expression into a list of strings.
 * 
 * fun main() {
 * 
 *   val sample = "a{b{c,d}e,f}g"
 *   val expanded = sample.braceExpand()
 *   expanded.forEach { print( "$it " ) }
 * }
 * 
 * produces output
 * 
 * abceg abdeg afg
 * 
 * @return expanded list of strings.
 */
fun String.braceExpand() = braceExpandToSequence().toList()

/**
 * For very large expressions creating a list of strings may cause out of memory situations.  This method allows
 * the caller to avoid allocation of lists.
 */
fun String.braceExpandToSequence(): Sequence<String> = expand(this)

/**
 * Collapse a list of sorted brace expanded strings.
 * String elements expected to be sorted and would typically be obtained by calling braceExpand.
 *
 * @return list of possibly brace expanded strings
 */
fun Iterator<String>.braceCollapse(): List<String> {
  val collected = mutableListOf<String>()
  val itemBuffer = mutableListOf<String>()
  for (item in this.withIndex()) {
    // Each item is compared with the one before it. The reported index is that item's position in
    // the input.
    if (itemBuffer.isNotEmpty() && item.value < itemBuffer.last()) throw InputNotSortedException("receiver", item.index)
    if (itemBuffer.size > 1) {
      val withNextListItem = itemBuffer + item.value
      val nextCommonPrefix = withNextListItem.reduce { acc, s -> acc.commonPrefixWith(s) }
      val nextCommonSuffix = withNextListItem.reduce { acc, s -> acc.commonSuffixWith(s) }
      // The group is closed only when the new item would leave it with no common prefix and no
      // common suffix. For example, abceg, abdeg and afg share "a" and "g", so they stay together.
      if (nextCommonPrefix == "" && nextCommonSuffix == "" && nextCommonPrefix != item.value && nextCommonSuffix != item.value) {
        emitCollapsed(itemBuffer, collected)
      }
    }
    itemBuffer += item.value
  }
  if (itemBuffer.isNotEmpty()) {
    emitCollapsed(itemBuffer, collected)
  }
  return collected
}

/**
 * Collapse a list of sorted brace expanded strings.
 * String elements expected to be sorted and would typically be obtained by calling braceExpand.
 *
 * @return list of possibly brace expanded strings
 */
fun Iterable<String>.braceCollapse() = iterator().braceCollapse()

/**
 * For example, [abceg, abdeg, afg] gives prefix "a", suffix "g" and the output "a{bce,bde,f}g".
 */
private fun emitCollapsed(itemBuffer: MutableList<String>, collected: MutableList<String>) {
  val cp = itemBuffer.reduce { acc, s -> acc.commonPrefixWith(s) }
  // The suffix is taken from what the prefix leaves, so the two never overlap: [aa, aaa] gives
  // "aa{,a}" and not "aa{,a}aa".
  val cs = itemBuffer.map { it.removePrefix(cp) }.reduce { acc, s -> acc.commonSuffixWith(s) }
  val inner = itemBuffer.map { it.removePrefix(cp).removeSuffix(cs) }.joinToString(",")
  // A single item, or a group with no common prefix or suffix, is emitted unchanged, item by item.
  if (inner.isNotEmpty() && (cp.isNotEmpty() || cs.isNotEmpty()))
    collected += "$cp{$inner}$cs"
  else collected += itemBuffer
  itemBuffer.clear()
}

private fun expand(input: String): Sequence<String> {
  var stackDepth = 0
  var currentItemStart = -1
  val itemStartsAtDepth = mutableListOf<List<IntRange>>()
  val intRangesForCurrent = mutableListOf<IntRange>()
  
  input.indices.forEach { i ->
    when (input[i]) {
      '{' -> {
        // Only top-level groups are recorded here. Commas and braces nested inside them are
        // handled when each round is expanded again.
        if (stackDepth == 0) currentItemStart = i + 1
        stackDepth++
      }
      ',' -> {
        when (stackDepth) {
          1 -> {
            check(currentItemStart != -1)
            intRangesForCurrent += currentItemStart until i
            currentItemStart = i + 1
          }
          else -> Unit
        }
      }
      '}' -> {
        stackDepth--
        require(stackDepth >= 0) { "Unbalanced {} pairs in input for expansion: $input" }
        if (stackDepth == 0) {
          intRangesForCurrent += currentItemStart until i
          itemStartsAtDepth += intRangesForCurrent.toList()
          intRangesForCurrent.clear()
        }
      }
      else -> Unit
    }
  }
  require(stackDepth == 0) { "Unterminated { in input for expansion: $input" }

  return when {
    itemStartsAtDepth.isEmpty() -> sequenceOf(input)
    else -> sequence {
      val strings = StringBuilder()
      val indices = IntArray(itemStartsAtDepth.size)
      
      while (true) {
        var pos = 0
        itemStartsAtDepth.indices.forEach { cell ->
          val cellRanges = itemStartsAtDepth[cell]
          // For "x{a,b}y" the ranges are 2..2 and 4..4, so the group's braces are at 1 and 5.
          val openBrace = cellRanges.first().start - 1
          val closeBrace = cellRanges.last().last + 1
          val block = cellRanges[indices[cell]]
          
          strings
            .append(input, pos, openBrace)
            .append(input, block.first, block.last + 1)
          pos = closeBrace + 1
        }
        strings.append(input, pos, input.length)
        val round = strings.toString()
        strings.clear()
        
        // Nested groups inside the chosen alternatives are expanded here, lazily.
        yieldAll(round.braceExpandToSequence())
        
        // Advance the indices like an odometer, carrying into the next group on wrap-around
        run carry@{
          // The first group varies fastest, so "{a,b}{c,d}" yields ac, bc, ad, bd.
          indices.forEachIndexed { i, _ ->
            indices[i] ++
            if(indices[i] == itemStartsAtDepth[i].size) indices[i] = 0 else return@carry
          }
        }
        
        // When all indices are back at zero, every combination has been produced, which is the
        // product of the group sizes.
        if (indices.all { it == 0 }) return@sequence
      }
    }
  }
}
