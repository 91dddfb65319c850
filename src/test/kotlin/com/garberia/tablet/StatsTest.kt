/*
 * Unit test of Stats' once-a-second tick. A tick before a second has passed returns false; the
 * next tick turns the counts into rates. The HUD line gains rtt only once rtt is set.
 */
package com.garberia.tablet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StatsTest {
    @Test fun tickComputesRatesOncePerSecond() {
        val s = Stats()
        assertFalse(s.tick())
        s.received = 60; s.bytes = 2_500_000
        for (pts in 0L until 70) s.onQueued(pts)
        for (pts in 0L until 70) s.onRendered(pts) // the 6 evicted still count as rendered
        Thread.sleep(1000)
        assertTrue(s.tick())
        assertTrue(s.fpsIn in 30..60) // 60 over 1 s, or fewer if the sleep ran long
        assertTrue(s.fpsOut in 35..70)
        // 2.5 MB in about one second is 20 Mbit/s, or less if the sleep ran long.
        assertTrue(s.mbps in 10.0..20.0)
        assertEquals(listOf(0, 0), listOf(s.decodeMs, s.inputStalls))
        assertFalse(s.hud("d", "i").contains("rtt"))
        s.rttMs = 3; s.inputStalls = 2
        assertTrue(s.hud("d", "i").endsWith("decode→render 0 ms · rtt 3 ms · stalls 2"))
        assertFalse(s.tick())
    }
}
