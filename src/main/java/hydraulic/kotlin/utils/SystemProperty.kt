package hydraulic.kotlin.utils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegate for system properties arbitrarily nested evaluated against the receiver class's package name.
 */
fun <T: Any> systemProperty(defaultValue: String? = null): ReadWriteProperty<T, String?> =
  object: ReadWriteProperty<T, String?> {
    // The key uses the package of the receiver's runtime class, so a subclass in another package
    // reads a different key.
    override fun getValue(thisRef: T, property: KProperty<*>): String? =
      System.getProperty("${thisRef::class.java.packageName}.${property.nameWithoutSuffix}", defaultValue)
    
    override fun setValue(thisRef: T, property: KProperty<*>, value: String?) {
      val key = "${thisRef::class.java.packageName}.${property.nameWithoutSuffix}"
      // Assigning null removes the key, so later reads return defaultValue again.
      when(value) {
        null -> System.clearProperty(key)
        else -> System.setProperty(key, value)
      }
    }
  }

/**
 * property delegate for boolean system properties that checks if the system property exists, or
 * if it does not exist returns the default value.
 * 
 * receivers package name is prepended to the property key.
 */
fun booleanSystemProperty(defaultValue: Boolean = false): ReadWriteProperty<Any, Boolean> =
  object: ReadWriteProperty<Any, Boolean> {
    // False removes the key, so later reads return defaultValue rather than false.
    override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
      val packageName = thisRef.javaClass.packageName
      if(value)
        System.setProperty("$packageName.${property.nameWithoutSuffix}", "true")
      else System.clearProperty("$packageName.${property.nameWithoutSuffix}")
    }
    
    // Only the key's presence counts, so any stored string, even "false", reads as true.
    override fun getValue(thisRef: Any, property: KProperty<*>): Boolean =
      "${thisRef::class.java.packageName}.${property.nameWithoutSuffix}"
        .let { name ->
          when(name in System.getProperties().stringPropertyNames()) {
            true -> true
            false -> defaultValue
          }
        }
  }

/**
 * Property delegate for system properties nested under the receiver's package and suffix-stripped field name.
 */
fun intSystemProperty(defaultValue: Int): ReadWriteProperty<Any, Int> = object: ReadWriteProperty<Any, Int> {
  override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) {
    System.setProperty("${thisRef.javaClass.packageName}.${property.nameWithoutSuffix}", "$value")
  }
  
  // Returns defaultValue when the key is unset or its value is not a parsable integer.
  override fun getValue(thisRef: Any, property: KProperty<*>): Int =
    Integer.getInteger("${thisRef.javaClass.packageName}.${property.nameWithoutSuffix}", defaultValue)
}

/**
 * Property delegate for system properties nested under the receiver's package and suffix-stripped field name.
 */
fun longSystemProperty(defaultValue: Long): ReadWriteProperty<Any, Long> = object: ReadWriteProperty<Any, Long> {
  override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) {
    System.setProperty("${thisRef.javaClass.packageName}.${property.nameWithoutSuffix}", "$value")
  }
  
  // Returns defaultValue when the key is unset or its value is not a parsable long.
  override fun getValue(thisRef: Any, property: KProperty<*>): Long =
    java.lang.Long.getLong("${thisRef.javaClass.packageName}.${property.nameWithoutSuffix}", defaultValue)
    
}

/**
 * Strips one trailing "Property", so a member named timeoutProperty in package a.b uses the key
 * "a.b.timeout".
 */
private val KProperty<*>.nameWithoutSuffix: String get() = name.removeSuffix("Property")
