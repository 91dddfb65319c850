package com.garberia.tablet

import android.util.Log
import android.view.Surface
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.Executors

class StreamClient(
    private val link: Link,
    private val discovery: MacDiscovery,
    private val panelWidth: Int,
    private val panelHeight: Int,
    private val maxRefresh: Int,
    private val dpi: Int,
    private val model: String,
    private val surfaceProvider: () -> Surface?,
    private val listener: Listener
) {
    interface Listener {
        fun onStatus(text: String)
        fun onStreamStarted(width: Int, height: Int, fps: Int, info: String)
        fun onHud(text: String)
        fun onError(text: String)
        fun onApps(json: String)                  // app list from the Mac
        fun onDock(json: String)
        fun onLinkChanged()                       // the Mac announced a link change
    }

    /** Thrown to make the stream loop leave the current socket and dial the desired side. */
    private class Relink : Exception("link mode changed")

    @Volatile var connected: Boolean = false
        private set

    val stats = Stats()
    private val outLock = Any()
    /**
     * This single thread runs input and app commands in submission order.
     */
    private val inputExec = Executors.newSingleThreadExecutor { r ->
        Thread(r, "sm-input").apply { priority = Thread.MAX_PRIORITY }
    }

    private var thread: Thread? = null
    @Volatile private var running = false
    @Volatile private var socket: Socket? = null
    private var out: OutputStream? = null
    private var decoder: VideoDecoder? = null
    private var lastCsd: ByteArray? = null
    private var streamInfo = ""
    private var streamFps = 60
    private var hudTicks = 0

    // — link resilience —
    // nanoTime when USB-forwarded loopback first started failing; 0 = not currently failing.
    private var usbFailingSince = 0L
    // nanoTime of the last Wi-Fi probe made because USB looked unavailable.
    private var lastWifiProbe = 0L

    // What is actually carrying the stream right now: "USB" / "Wi-Fi x.x.x.x". Set once
    // connected; an empty string while down. Shown in the HUD and status.
    @Volatile var linkLabel: String = ""
        private set

    fun start() {
        running = true
        thread = Thread({ loop() }, "sm-net").also { it.priority = Thread.MAX_PRIORITY; it.start() }
    }

    fun stop() {
        running = false
        // Closing the socket unblocks the net thread's blocking read so the join can finish.
        try { socket?.close() } catch (e: Exception) { }
        thread?.join(1500)
        decoder?.release(); decoder = null
        discovery.stop()
        inputExec.shutdown()
    }

    /** Ask the host for a fresh keyframe. */
    fun requestKeyframe() = sendControl(Proto.CTL_REQUEST_KEYFRAME, ByteArray(0))

    private fun loop() {
        var attempt = 0
        while (running) {
            // LINK_USB is USB only, LINK_WIFI is Wi-Fi only, and any other value tries both.
            val mode = link.mode

            // Discovery only matters when Wi-Fi can be the route (any mode but USB-only).
            if (mode != Proto.LINK_USB) discovery.start() else discovery.stop()

            listener.onStatus(waitingText(mode))
            val s = connectAny(mode)
            if (s == null) {
                if (!running) break
                // The first four failed rounds wait 500 ms; after that each waits 1.5 s until a
                // connection succeeds.
                Thread.sleep(if (++attempt < 5) 500 else 1500)
                continue
            }
            attempt = 0
            try {
                session(s)
            } catch (r: Relink) {
                Log.i(TAG, "reconnecting: ${r.message}")
            } catch (e: Exception) {
                if (running) Log.w(TAG, "session ended: $e")
            } finally {
                // The decoder and lastCsd are cleared, so the next session always rebuilds its
                // decoder from a fresh config packet.
                connected = false
                linkLabel = ""
                try { s.close() } catch (e: Exception) { }
                socket = null
                decoder?.release(); decoder = null
                lastCsd = null
            }
            // No sleep: the next loop iteration re-evaluates then connects immediately,
            // on whichever side the desired mode dictates.
        }
    }

    private fun waitingText(mode: Int): String = when (mode) {
        Proto.LINK_USB -> "Waiting for your Mac over USB…\n" +
            (if (System.nanoTime() < link.avoidLoopbackUntil) "The adb link is wireless, not a cable. " else "") +
            "Plug in the cable (USB debugging on), or choose Wi-Fi below."
        Proto.LINK_WIFI -> "Waiting for your Mac over Wi-Fi…\n${wifiHint()}"
        else -> "Looking for your Mac…\nPlug in the USB cable, or open Sidekik on the Mac " +
            "on the same Wi-Fi (${wifiHint()})"
    }

    private fun wifiHint(): String {
        val found = discovery.getSummary()
        val saved = link.wifiHost
        return when {
            found != null -> "found $found"
            saved != null -> "trying $saved · looking for Sidekik on this network"
            else -> "looking for Sidekik on this network (start the Mac app, same Wi-Fi)"
        }
    }

    /** Try every known endpoint that the desired [mode] permits. Returns a connected socket, or null. */
    private fun connectAny(mode: Int): Socket? {
        val port = link.port
        val now = System.nanoTime()
        val candidates = ArrayList<Pair<String, Int>>()
        // Loopback is skipped in Wi-Fi-only mode and while it is being avoided after a
        // wireless-tunnel notice.
        if (mode != Proto.LINK_WIFI && now > link.avoidLoopbackUntil) {
            candidates.add("127.0.0.1" to port)
        }

        // In USB mode, Wi-Fi becomes a candidate only when the link choice is not explicit and
        // the USB forward has continuously failed for over 10 s; then Wi-Fi is probed at most
        // once every 45 s. A USB choice made by hand never falls back.
        val usbOutage = usbFailingSince != 0L && now - usbFailingSince > 10_000_000_000L
        val probeWifi = mode == Proto.LINK_USB && !link.explicit && usbOutage && now - lastWifiProbe > 45_000_000_000L
        if (probeWifi) {
            lastWifiProbe = now
            Log.i(TAG, "USB unavailable for a while; checking the Mac over Wi-Fi")
        }
        if (mode != Proto.LINK_USB || probeWifi) {
            link.wifiHost?.let { candidates.add(it to port) }
            // A discovered host is added only if it isn't already listed, and it uses the port
            // that discovery reported.
            discovery.host?.let { h -> if (candidates.none { it.first == h }) candidates.add(h to discovery.port) }
        }
        for ((host, p) in candidates) {
            if (!running) return null
            val s = Socket()
            try {
                s.tcpNoDelay = true
                s.receiveBufferSize = 256 * 1024
                // The loopback forward either answers at once or not at all, so it gets a shorter
                // timeout than Wi-Fi.
                val timeout = if (Link.isLoopback(host)) 400 else 1500
                s.connect(InetSocketAddress(host, p), timeout)
                // Any loopback success clears the outage clock.
                if (Link.isLoopback(host)) usbFailingSince = 0
                return s
            } catch (e: Exception) {
                try { s.close() } catch (_: Exception) { }
                // Only the first loopback failure is recorded, so the outage is measured from its
                // start.
                if (Link.isLoopback(host) && usbFailingSince == 0L) usbFailingSince = now
                Log.d(TAG, "connect $host:$p failed: ${e.javaClass.simpleName}")
            }
        }
        return null
    }

    private fun session(s: Socket) {
        socket = s
        val loop = Link.isLoopback(s.inetAddress.hostAddress)
        linkLabel = if (loop) "USB" else "Wi-Fi ${s.inetAddress.hostAddress}"
        connected = true
        // Remember the Mac's Wi-Fi address unless this was the USB tunnel, so a later USB
        // drop can fall back to Wi-Fi.
        if (!loop) link.wifiHost = s.inetAddress.hostAddress
        discovery.stop()
        Log.i(TAG, "connected via $linkLabel")

        val cout = s.getOutputStream(); out = cout
        val din = DataInputStream(BufferedInputStream(s.getInputStream(), 256 * 1024))

        // Identify ourselves.
        sendHandshake()

        // Hello.
        val hello = ByteArray(32)
        // Reads time out after 15 s while waiting for the hello, so a peer that accepts but never
        // answers doesn't hang the loop.
        s.soTimeout = 15000
        din.readFully(hello)
        s.soTimeout = 0 // blocking reads while streaming
        val hb = ByteBuffer.wrap(hello)
        // A wrong magic throws, which the loop treats as a failed session and then redials.
        val magic = hb.int; require(magic == Proto.MAGIC_SERVER) { "bad hello" }
        hb.short // version
        val codec = hb.get().toInt(); hb.get() // flags
        val outW = hb.int; val outH = hb.int
        val fps = hb.short.toInt()
        streamFps = if (fps > 0) fps else 60
        // A zero width produces the "switching link" status instead of the stream geometry.
        streamInfo = if (outW > 0) "${outW}×${outH} @${fps} ${if (codec == Proto.CODEC_HEVC) "HEVC" else "H.264"}" else "…"
        listener.onStatus(
            if (outW > 0) "Connected over $linkLabel · starting $streamInfo"
            else "Connected over $linkLabel · switching link…"
        )
        Log.i(TAG, "hello $streamInfo")

        val header = ByteArray(16)
        var buf = ByteArray(1024 * 1024)
        while (running) {
            din.readFully(header)

            // A hello re-sent on the live socket means the computer restarted its stream:
            // adopt the new geometry and keep going.
            if (ByteBuffer.wrap(header).int == Proto.MAGIC_SERVER) {
                val rest = ByteArray(16)
                din.readFully(rest)
                val b = ByteBuffer.wrap(header + rest)
                b.int; b.short
                val c = b.get().toInt(); b.get()
                val w = b.int; val h = b.int
                val f = b.short.toInt()
                if (f > 0) streamFps = f
                streamInfo = "${w}×${h} @$streamFps ${if (c == Proto.CODEC_HEVC) "HEVC" else "H.264"}"
                Log.i(TAG, "stream restarted by the computer: $streamInfo")
                // streamInfo is already updated here; the decoder itself waits for the next
                // config.
                lastCsd = null // force the next config packet to rebuild the decoder
                continue
            }

            val hb2 = ByteBuffer.wrap(header)
            val type = hb2.get().toInt() and 0xFF
            val flags = hb2.get().toInt() and 0xFF
            hb2.short
            val size = hb2.int
            val pts = hb2.long
            // Sizes are capped at 64 MiB, so a corrupt length ends the session instead of forcing
            // a huge allocation.
            require(size in 0..(64 * 1024 * 1024)) { "bad packet size $size" }
            // Grows at least twofold. For example, a 1 MiB buffer receiving a 1.5 MiB packet
            // becomes 2 MiB. It never shrinks during the session.
            if (size > buf.size) buf = ByteArray(maxOf(size, buf.size * 2))
            if (size > 0) din.readFully(buf, 0, size)

            when (type) {
                Proto.PKT_CONFIG -> handleConfig(buf, size)
                Proto.PKT_FRAME -> {
                    stats.received++; stats.bytes += size
                    val d = decoder
                    if (d != null) {
                        d.feed(buf, size, pts, (flags and 1) != 0)
                    } else {
                        // Frames can't be decoded until a config packet has built a decoder, so a
                        // keyframe is requested to get back in sync.
                        requestKeyframe()
                    }
                }
                Proto.PKT_PING -> {
                    // The ping's pts is sent straight back so the host can measure round-trip
                    // time.
                    val resp = ByteBuffer.allocate(8).putLong(pts).array()
                    sendControl(Proto.CTL_PONG, resp)
                }
                Proto.PKT_LINK -> handleLink(buf, size, loop)
                Proto.PKT_DOCK -> listener.onDock(String(buf, 0, size, Charsets.UTF_8))
                Proto.PKT_APPS -> listener.onApps(String(buf, 0, size, Charsets.UTF_8))
            }

            if (stats.tick()) {
                sendStats()
                val line = stats.hud(decoder?.name ?: "-", "$streamInfo · $linkLabel")
                listener.onHud(line)
                hudTicks++
                if (hudTicks % 5 == 0) Log.i(TAG, "stats: ${line.replace('\n', ' ')}")
            }
        }
    }

    /**
     * The host asked to be reached another way. Adopt the new endpoint as the desired
     * target; if this socket is on the wrong side, throw [Relink] so the outer loop
     * redials immediately.
     */
    private fun handleLink(buf: ByteArray, size: Int, onLoopback: Boolean) {
        if (size < 5) return
        val bb = ByteBuffer.wrap(buf, 0, size)
        val hostMode = bb.get().toInt()
        val flags = bb.get().toInt() and 0xFF
        val port = bb.short.toInt() and 0xFFFF
        val hostLen = bb.get().toInt() and 0xFF
        // The host is read only if its length fits in the payload after the 5-byte prefix;
        // otherwise it is treated as empty.
        val host = if (hostLen in 1..(size - 5)) String(buf, 5, hostLen, Charsets.UTF_8) else ""
        // Flag bit 0: the adb tunnel behind 127.0.0.1 is wireless, not a cable.
        val wirelessTunnel = (flags and 1) != 0

        link.mode = hostMode
        link.explicit = false // the Mac stated a fact; future drops may fall back again
        if (port > 0) link.port = port
        if (!host.isBlank() && !Link.isLoopback(host)) link.wifiHost = host
        Log.i(TAG, "link from Mac: ${Link.modeName(hostMode)} host=$host port=$port" +
            (if (wirelessTunnel) " (tunnel is wireless adb)" else ""))
        listener.onLinkChanged()

        if (wirelessTunnel && onLoopback) {
            // Keep away from the loopback forward for a minute.
            link.avoidLoopbackUntil = System.nanoTime() + 60_000_000_000L
            throw Relink()
        }
        // USB-only mode needs the loopback socket and Wi-Fi-only needs a network one. Any other
        // mode keeps the current socket.
        if (hostMode == Proto.LINK_USB && !onLoopback) throw Relink()
        if (hostMode == Proto.LINK_WIFI && onLoopback) throw Relink()
    }

    private fun handleConfig(buf: ByteArray, size: Int) {
        // Config layout: width and height as ints, a codec byte, three ignored bytes, then
        // codec-specific data from offset 12 on.
        if (size < 12) return
        val bb = ByteBuffer.wrap(buf, 0, size)
        val w = bb.int; val h = bb.int
        val codec = bb.get().toInt(); bb.get(); bb.get()
        bb.get()
        val csd = buf.copyOfRange(12, size)
        val mime = if (codec == Proto.CODEC_HEVC) "video/hevc" else "video/avc"

        // Rebuild only when geometry/codec/csd actually changed.
        val same = decoder != null && decoder!!.width == w && decoder!!.height == h &&
            decoder!!.mime == mime && lastCsd?.contentEquals(csd) == true
        if (same) return

        val surface = surfaceProvider() ?: run {
            listener.onError("No surface"); return
        }
        // The old decoder is released before the new one is created on the same surface.
        decoder?.release(); decoder = null
        try {
            val d = VideoDecoder(surface, mime, w, h, csd, stats) { ptsUs -> sendAck(ptsUs) }
            decoder = d; lastCsd = csd
            streamInfo = "${w}×${h} @${streamFps} ${if (codec == Proto.CODEC_HEVC) "HEVC" else "H.264"}"
            listener.onStreamStarted(w, h, streamFps, "$streamInfo · $linkLabel · ${d.name}" + (if (d.lowLatencySupported) " · low-latency" else ""))
        } catch (e: Exception) {
            Log.e(TAG, "decoder init failed", e)
            listener.onError("Decoder failed: ${e.message}")
        }
    }

    private fun sendHandshake() {
        // The name is capped at 200 bytes, so its length fits the short field.
        val nameBytes = model.toByteArray(Charsets.UTF_8).take(200).toByteArray()
        // Low two bits echo the link mode; bit 2 marks an explicit link choice.
        val flags = (link.mode and 0x3) or (if (link.explicit) 4 else 0)
        // The fixed part is 32 bytes: magic 4, version 2, flags 2, width 4, height 4, refresh 2,
        // dpi 2, name length 2, padding 2, reserved 8.
        val bb = ByteBuffer.allocate(32 + nameBytes.size)
        bb.putInt(Proto.MAGIC_CLIENT)
        bb.putShort(Proto.VERSION.toShort())
        bb.putShort(flags.toShort())
        bb.putInt(panelWidth)
        bb.putInt(panelHeight)
        bb.putShort(maxRefresh.toShort())
        bb.putShort(dpi.toShort())
        bb.putShort(nameBytes.size.toShort())
        bb.putShort(0)
        bb.putInt(0); bb.putInt(0)
        bb.put(nameBytes)
        // outLock keeps this write from interleaving with control messages sent from sm-input or
        // the decode callback.
        synchronized(outLock) { out?.write(bb.array()); out?.flush() }
    }

    private fun sendAck(ptsUs: Long) {
        val b = ByteBuffer.allocate(8).putLong(ptsUs).array()
        sendControl(Proto.CTL_FRAME_ACK, b)
    }

    /** Launch an app on the Mac. */
    fun sendLaunch(id: String) {
        inputExec.execute { sendControl(Proto.CTL_LAUNCH, id.toByteArray(Charsets.UTF_8)) }
    }

    fun requestApps() {
        inputExec.execute { sendControl(Proto.CTL_LIST_APPS, ByteArray(0)) }
    }

    /** Send the dock contents to the Mac as JSON. */
    fun sendDock(json: String) {
        inputExec.execute { sendControl(Proto.CTL_SET_DOCK, json.toByteArray(Charsets.UTF_8)) }
    }

    /** Ask the Mac for a refresh. */
    fun requestRefresh() {
        inputExec.execute { sendControl(Proto.CTL_REFRESH, ByteArray(0)) }
    }

    /** Send an action for an app to the Mac, as "action\nid". */
    fun sendAppAction(action: String, id: String) {
        inputExec.execute { sendControl(Proto.CTL_APP_ACTION, "$action\n$id".toByteArray(Charsets.UTF_8)) }
    }

    // — input —

    fun sendInput(kind: Int, button: Int, clicks: Int, flags: Int, x: Float, y: Float, dx: Float, dy: Float) {
        // Input is dropped while no session is live rather than queued.
        if (!connected) return
        val b = ByteBuffer.allocate(20)
        b.put(kind.toByte()); b.put(button.toByte()); b.put(clicks.toByte()); b.put(flags.toByte())
        b.putFloat(x); b.putFloat(y); b.putFloat(dx); b.putFloat(dy)
        // The payload is built on the caller's thread but written on sm-input, so the caller never
        // blocks on the socket. The single thread keeps events in order.
        inputExec.execute { sendControl(Proto.CTL_INPUT, b.array()) }
    }

    private fun sendStats() {
        val b = ByteBuffer.allocate(16)
        b.putInt(stats.fpsOut); b.putInt(stats.inputStalls); b.putInt(stats.decodeMs); b.putInt(0)
        sendControl(Proto.CTL_STATS, b.array())
    }

    private fun sendControl(type: Int, payload: ByteArray) {
        // Every control message has an 8-byte header: the type byte, a zero byte, a zero short,
        // and the payload length. An ack is 8 + 8 = 16 bytes.
        val b = ByteBuffer.allocate(8 + payload.size)
        b.put(type.toByte()); b.put(0); b.putShort(0); b.putInt(payload.size)
        b.put(payload)
        try {
            synchronized(outLock) {
                out?.write(b.array()); out?.flush()
            }
        } catch (e: Exception) { Log.w(TAG, "control send failed: $e") }
    }

    companion object { const val TAG = "SMClient" }
}
