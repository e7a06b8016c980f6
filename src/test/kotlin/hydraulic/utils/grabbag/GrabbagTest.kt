/*
 * Checks small helpers: the unreachable and once-only assertions, hashing objects to HSL colours,
 * and a test clock that moves forward on each read.
 */
package hydraulic.utils.grabbag

import hydraulic.kotlin.utils.assertThrowsWithMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.time.Duration
import java.time.Instant

class GrabbagTest {
    @Test
    fun `unreachable and once-only assertions fail`() {
        assertThrowsWithMessage<IllegalStateException>("Unreachable code.") { unreachable() }
        assertThrowsWithMessage<IllegalStateException>("Unreachable code: here") { unreachable("here") }
        val once = ExecutedOnceAssertion()
        once.checkHappensOnce("twice")
        assertThrowsWithMessage<AssertionError>("twice") { once.checkHappensOnce("twice") }
    }

    @Test
    fun `objects hash to stable HSL colours`() {
        // "abc".hashCode() is 96354: hue 96354 mod 359, then (96354 / 360) picks S and L.
        assertEquals(Triple(142, 0.25f, 0.75f), hashToHSLColor("abc"))
        assertEquals(hashToHSLColor("abc"), hashToHSLColor("abc"))
        // Passing its own choices changes saturation and lightness but leaves the hue alone.
        assertEquals(Triple(142, 0.9f, 0.9f), hashToHSLColor("abc", floatArrayOf(0.1f, 0.9f)))
        // A hash of -1 still lands inside the hue range, at 358, rather than going negative.
        assertEquals(Triple(358, 0.25f, 0.25f), hashToHSLColor(object { override fun hashCode() = -1 }))
        assertEquals(Triple(0, 0.25f, 0.25f), hashToHSLColor(0))
        assertEquals(0, fastSmallIntegerHash(0))
    }

    @Test
    fun `the test clock moves by its tick on each read`() {
        val start = Instant.parse("2026-01-01T00:00:00Z")
        val clock = TestClock(start, Duration.ofSeconds(2))
        assertEquals(start, clock.instant())
        assertEquals(start.plusSeconds(2), clock.instant())
        clock.tick(Duration.ofMinutes(1))
        // Two reads moved the clock 4 seconds and tick added 60 more, so the next read is 64
        // seconds after the start.
        assertEquals(start.plusSeconds(64), clock.instant())
    }
}
