package hydraulic.kotlin.utils.text

import kotlin.math.min

/**
 * Compute the Levenshtein edit distance between this string and the specified target.
 *
 * @return number of edits to match another string
 */
infix fun String.editDistance(target: String): Int {
  val inputLength = this.length
  val targetLength = target.length
  // dist[i][j] holds the distance between the first i chars of this and the first j chars of
  // target. For example, "kitten" against "sitting" gives 3.
  val dist = Array(inputLength + 1) { IntArray(targetLength + 1) }
  
  (0..inputLength).forEach { dist[it][0] = it }
  (0..targetLength).forEach { dist[0][it] = it }
  
  for (i in 1..inputLength)
    for (j in 1..targetLength)
      dist[i][j] = min(
        dist[i-1][j] + 1, // deletion cost
        min(
          dist[i][j-1] + 1, // insertion cost
          dist[i-1][j-1] + if (this[i-1] == target[j-1]) 0 else 1 // substitute cost
        )
      )
  
  return dist[inputLength][targetLength]
}
