package com.garberia.tablet

import java.util.concurrent.ConcurrentHashMap

/** Live pipeline counters: input fps, displayed fps, bitrate (Mbit/s),
 *  decode→render latency, RTT, and input-stall events.
 *  [tick] smooths over ~1 s windows. */
class Stats {
    @Volatile var received = 0
    @Volatile var rendered = 0
    @Volatile var bytes = 0L
    @Volatile var fpsIn = 0
    @Volatile var fpsOut = 0
    @Volatile var mbps = 0.0
    @Volatile var inputStalls = 0

    private var lastReceived = 0
    private var lastRendered = 0
    private var lastBytes = 0L
    private var lastTick = System.nanoTime()

    // Decode→render latency keyed by presentation timestamp; only the
    // newest 64 entries are kept.
    private val queuedAt = ConcurrentHashMap<Long, Long>()
    @Volatile var decodeMs = 0
    private var latencySum = 0L
    private var latencyCount = 0

    /** Remember when this frame was queued. */
    fun onQueued(ptsUs: Long) {
        queuedAt[ptsUs] = System.nanoTime()
        // Evicts the smallest timestamps first. With 65 entries, one is removed.
        if (queuedAt.size > 64) queuedAt.keys.sorted().take(queuedAt.size - 64).forEach { queuedAt.remove(it) }
    }

    /** The frame was rendered; accumulate its queue→render latency. */
    fun onRendered(ptsUs: Long) {
        // Counted even when the queue entry was already evicted; such frames add no latency
        // sample.
        rendered++
        queuedAt.remove(ptsUs)?.let { t ->
            synchronized(this) {
                // Converted from nanoseconds to whole milliseconds, truncating, so 1.9 ms counts
                // as 1.
                latencySum += (System.nanoTime() - t) / 1_000_000
                latencyCount++
            }
        }
    }

    /**
     * -1 means no round trip has been measured yet, and hud then omits it.
     */
    @Volatile var rttMs = -1   // ping round trip

    /** Recomputes rates once at least 1 s has passed and returns true;
     *  returns false otherwise. */
    fun tick(): Boolean {
        val now = System.nanoTime()
        val dt = (now - lastTick) / 1e9
        if (dt < 1.0) return false
        // Adding 0.5 rounds to nearest: 59 frames over 1.02 s is 57.8, giving 58.
        fpsIn = ((received - lastReceived) / dt + 0.5).toInt()
        fpsOut = ((rendered - lastRendered) / dt + 0.5).toInt()
        // For example, 2,500,000 bytes over 1.0 s gives 20.0 Mbps.
        mbps = (bytes - lastBytes) * 8.0 / dt / 1e6
        synchronized(this) {
            // Averages only the renders since the last tick; with no renders it reports 0.
            decodeMs = if (latencyCount > 0) (latencySum / latencyCount).toInt() else 0
            latencySum = 0; latencyCount = 0
        }
        lastReceived = received; lastRendered = rendered; lastBytes = bytes; lastTick = now
        return true
    }

    fun hud(decoderName: String, streamInfo: String): String {
        val m = String.format("%.1f", mbps)
        return "$streamInfo\n$decoderName\nin $fpsIn fps · out $fpsOut fps · $m Mbps" +
            "\ndecode→render $decodeMs ms" +
            (if (rttMs >= 0) " · rtt $rttMs ms" else "") +
            (if (inputStalls > 0) " · stalls $inputStalls" else "")
    }
}
