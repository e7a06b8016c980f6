/*
 * Exercises helpers from the same package: the exception assertion used across these tests, a
 * property delegate that may be read only once, the Locker wrapper that runs blocks under an
 * object's monitor, and delegates backed by JVM system properties. The system-property test saves
 * and clears the four keys it touches before running and puts the old values back in a finally
 * block, so it neither depends on nor leaks global JVM state.
 */
package hydraulic.kotlin.utils

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.IOException

class HelpersTest {
    @Test
    fun `assertThrowsWithMessage returns the exception and fails otherwise`() {
        // The expected text only has to appear inside the message, so "boom" matches "a boom", and
        // the caught exception is returned for further checks.
        val e = assertThrowsWithMessage<IllegalStateException>("boom") { error("a boom") }
        assertEquals("a boom", e.message)
        // Turns a failing assertion into its message, so the three cases below can check the
        // wording for a wrong message, a wrong type and nothing thrown.
        fun failure(body: () -> Unit) = assertThrows(AssertionError::class.java, body).message!!
        assertTrue(failure { assertThrowsWithMessage<IllegalStateException>("other") { error("boom") } }
            .startsWith("Exception IllegalStateException didn't have expected message substring 'other'"))
        assertEquals("Expected an exception of type IllegalStateException but got java.io.IOException",
            failure { assertThrowsWithMessage<IllegalStateException>("x") { throw IOException("x") } })
        assertEquals("No exception was thrown when a Throwable should have been.",
            failure { assertThrowsWithMessage<Throwable>("x") {} })
    }

    private class Holder {
        /**
         * The initializer runs on the first read, and a second read ends in an AssertionError
         * instead of returning 42 again.
         */
        val value by ReadOnceProperty<Holder, Int> { 42 }
    }

    @Test
    fun `a read-once property fails on the second read`() {
        val holder = Holder()
        assertEquals(42, holder.value)
        assertThrowsWithMessage<AssertionError>("should only be reached once") { holder.value }
    }

    @Test
    fun `Locker runs blocks under the object's monitor`() {
        val locker = Locker(StringBuilder())
        assertFalse(locker.isLocked)
        // Inside the block the receiver is the wrapped StringBuilder, isLocked is true, and the
        // block's result is returned.
        assertEquals("x", locker.locked { assertTrue(locker.isLocked); append("x").toString() })
        assertThrowsWithMessage<IllegalStateException>("You may not call back into this object") {
            // With reentrancy turned off, a nested call on the same Locker from the thread already
            // holding it is refused.
            locker.locked { locker.locked(reentrancy = false) {} }
        }
    }

    private class Settings {
        /**
         * The key is the package name plus the property name with its Property suffix removed, so
         * nameProperty reads hydraulic.kotlin.utils.name.
         */
        var nameProperty by systemProperty<Settings>("default")
        var verbose by booleanSystemProperty()
        var count by intSystemProperty(3)
        var size by longSystemProperty(4L)
    }

    @Test
    fun `system property delegates use the package and the name without Property`() {
        val keys = listOf("name", "verbose", "count", "size").map { "hydraulic.kotlin.utils.$it" }
        val old = keys.associateWith { System.getProperty(it) }
        keys.forEach { System.clearProperty(it) }
        val (name, verbose, count, size) = keys
        try {
            val s = Settings()
            assertEquals("default", s.nameProperty)
            s.nameProperty = "x"
            assertEquals("x", System.getProperty(name))
            // Assigning null clears the property instead of storing a string.
            s.nameProperty = null
            assertNull(System.getProperty(name))

            assertFalse(s.verbose)
            s.verbose = true
            assertEquals("true", System.getProperty(verbose))
            // false is stored by clearing the key, not by writing "false".
            s.verbose = false
            assertNull(System.getProperty(verbose))

            assertEquals(3, s.count)
            s.count = 7
            assertEquals(7, s.count)
            // A value that does not parse as an Int is ignored, and the default 3 comes back.
            System.setProperty(count, "seven")
            assertEquals(3, s.count)

            assertEquals(4L, s.size)
            s.size = 5L
            assertEquals("5", System.getProperty(size))
        } finally {
            old.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        }
    }
}
