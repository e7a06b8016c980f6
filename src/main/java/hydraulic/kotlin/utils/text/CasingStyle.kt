package hydraulic.kotlin.utils.text

/**
 * Supported casing styles for input
 */
enum class CasingStyle {
  /**
   * Casing style in camelCase
   */
  CAMEL_CASE,
  /**
   * Casing style in PascalCase
   */
  PASCAL_CASE,
  /**
   * Casing style in Natural case
   */
  NATURAL_CASE
}
