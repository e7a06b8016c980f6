/*
 * Property delegate that computes its value on the first read and is checked so that it happens
 * only once.
 */
package hydraulic.kotlin.utils

import hydraulic.utils.grabbag.ExecutedOnceAssertion

import kotlin.reflect.KProperty

class ReadOnceProperty<in O, out T>(getter: () -> T) {
    private var getter: (() -> T)? = getter
    private val assertion = ExecutedOnceAssertion()
    operator fun getValue(thisRef: O, property: KProperty<*>): T {
        assertion.checkHappensOnce()
        val function = getter!!
        // Dropping the reference releases the lambda and whatever it captured.
        getter = null
        return function.invoke()
    }
}
