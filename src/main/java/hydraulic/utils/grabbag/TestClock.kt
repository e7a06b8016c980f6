/*
 * A controllable Clock for tests whose time moves only when read or when tick is called.
 */
package hydraulic.utils.grabbag

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.TemporalAmount

class TestClock @JvmOverloads constructor(startingAt: Instant = Instant.now(), private val tickSize: TemporalAmount = Duration.ofSeconds(1), private val zone: ZoneId = ZoneId.systemDefault()) : Clock() {
    private var time: Instant = startingAt
    override fun getZone(): ZoneId = zone
    override fun withZone(zone: ZoneId): Clock = TestClock(time, tickSize, zone)
    @Synchronized fun tick(by: TemporalAmount) { time += by }
    /**
     * Returns the current time and then advances it by tickSize, so with the defaults successive
     * reads give t, t+1s, t+2s.
     */
    @Synchronized override fun instant(): Instant = time.also { time += tickSize }
}
