package hydraulic.kotlin.utils

/**
 * Indicates that the input sequence was not sorted when expected. [index] refers
 * to the index of the unsorted item, if determined.
 */
class InputNotSortedException(paramName: String, val index: Int = -1) :
    IllegalArgumentException("Parameter '$paramName' must be sorted, unsorted item found at index $index.")
