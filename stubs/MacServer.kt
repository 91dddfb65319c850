// Stand-in for the Mac side (the screen-sharing server that runs on the Mac), which is not part of
// this project. It speaks the tablet's wire protocol (StreamClient.kt, Proto.kt) from the Mac's
// end over a real TCP socket, one client at a time, but it is no encoder: frame payloads are small
// made-up bytes. Its apps and browser tabs come from mac-apps.json beside it. Everything it
// receives is printed; lines typed on its standard input are the Mac's own menu:
//   link usb|wifi|auto [host] [port] [wireless]     restart W H FPS
package com.garberia.stubs

import com.garberia.tablet.Proto
import com.garberia.tablet.TouchMapper
import org.json.JSONArray
import org.json.JSONObject
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

class MacServer(
    port: Int = Proto.DEFAULT_PORT,
    bind: String = "0.0.0.0",
    private val appsFile: File = File("stubs/mac-apps.json"),
    private val log: (String) -> Unit = ::println,
) {
    private val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(bind, port)) }
    val port: Int = server.localPort
    /** Every pts the client acknowledged with CTL_FRAME_ACK. */
    val acked: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    /** Every frame pts sent. */
    val sent: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    @Volatile var dock = JSONArray()
        private set
    @Volatile private var client: Socket? = null
    @Volatile private var out: OutputStream? = null
    @Volatile private var width = 1920
    @Volatile private var height = 1080
    @Volatile private var fps = 60
    @Volatile private var keyframe = true
    private var frame = 0L

    fun start(): MacServer {
        Thread({ while (!server.isClosed) try { serve(server.accept()) } catch (e: Exception) { } }, "mac-accept")
            .apply { isDaemon = true; start() }
        log("mac: listening on ${server.inetAddress.hostAddress}:$port")
        return this
    }

    fun close() { server.close(); client?.close() }

    private fun serve(s: Socket) {
        client = s; s.tcpNoDelay = true
        val din = DataInputStream(s.getInputStream())
        out = s.getOutputStream()
        try {
            val hs = ByteArray(32).also { din.readFully(it) }
            val b = ByteBuffer.wrap(hs)
            require(b.int == Proto.MAGIC_CLIENT) { "bad handshake" }
            b.short
            val flags = b.short.toInt()
            val w = b.int; val h = b.int; val hz = b.short.toInt(); val dpi = b.short.toInt()
            val model = String(ByteArray(b.short.toInt()).also { din.readFully(it) }, Charsets.UTF_8)
            log("mac: handshake from ${s.inetAddress.hostAddress} panel ${w}x$h ${hz}Hz $dpi dpi model=$model " +
                "link=${listOf("auto", "usb", "wifi", "?")[flags and 3]} explicit=${flags and 4 != 0}")
            width = w; height = h; fps = 60
            hello(); config(); sendDock()
            val pacer = Thread({ pace(s) }, "mac-frames").apply { isDaemon = true; start() }
            try { controls(din) } finally { pacer.interrupt() }
        } catch (e: Exception) {
            log("mac: client gone ($e)")
        } finally {
            s.close(); client = null
        }
    }

    private fun send(type: Int, flags: Int, pts: Long, payload: ByteArray) {
        val b = ByteBuffer.allocate(16 + payload.size)
        b.put(type.toByte()); b.put(flags.toByte()); b.putShort(0); b.putInt(payload.size); b.putLong(pts); b.put(payload)
        synchronized(this) { out?.write(b.array()); out?.flush() }
    }

    private fun hello() {
        val b = ByteBuffer.allocate(32)
        b.putInt(Proto.MAGIC_SERVER); b.putShort(Proto.VERSION.toShort()); b.put(Proto.CODEC_H264.toByte()); b.put(0)
        b.putInt(width); b.putInt(height); b.putShort(fps.toShort())
        synchronized(this) { out?.write(b.array()); out?.flush() }
        log("mac: hello ${width}x$height @$fps H.264")
    }

    private fun config() {
        // These fixed parameter-set bytes are sent unchanged for every width and height, including
        // after a restart command, because nothing here encodes the stream.
        val csd = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, 0xce.toByte(), 0x3c, 0x80.toByte())
        val b = ByteBuffer.allocate(12 + csd.size).putInt(width).putInt(height).put(Proto.CODEC_H264.toByte())
        b.position(12); b.put(csd)
        send(Proto.PKT_CONFIG, 0, 0, b.array())
        keyframe = true
    }

    /** Frames at the stream's fps (the first, and any asked for, a keyframe), a ping each second. */
    private fun pace(s: Socket) {
        try {
            while (!s.isClosed) {
                Thread.sleep(1000L / fps)
                val key = keyframe; keyframe = false
                val pts = frame * 1_000_000 / fps
                val nal = if (key) 0x65 else 0x41
                // Each payload is a start code, one NAL header byte and the low two bytes of the
                // frame counter, not coded picture data, so only the decoder stub in DeviceHost
                // passes it through without error.
                send(Proto.PKT_FRAME, if (key) 1 else 0, pts, byteArrayOf(0, 0, 0, 1, nal.toByte(), frame.toByte(), (frame shr 8).toByte()))
                sent.add(pts)
                if (++frame % fps == 0L) send(Proto.PKT_PING, 0, System.nanoTime() / 1000, ByteArray(0))
            }
        } catch (e: Exception) { }
    }

    private fun controls(din: DataInputStream) {
        while (true) {
            val h = ByteArray(8).also { din.readFully(it) }
            val type = h[0].toInt()
            val payload = ByteArray(ByteBuffer.wrap(h, 4, 4).int).also { din.readFully(it) }
            val b = ByteBuffer.wrap(payload)
            val text = String(payload, Charsets.UTF_8)
            when (type) {
                Proto.CTL_REQUEST_KEYFRAME -> { log("mac: keyframe requested"); keyframe = true }
                Proto.CTL_PONG -> log("mac: pong rtt ${(System.nanoTime() / 1000 - b.long) / 1000.0} ms")
                Proto.CTL_STATS -> log("mac: stats fps=${b.int} stalls=${b.int} decode=${b.int} ms · ${acked.size} frames acked")
                Proto.CTL_FRAME_ACK -> acked.add(b.long)
                // Input is only printed here: no pointer moves and no click or scroll reaches
                // anything on this side.
                Proto.CTL_INPUT -> log("mac: input " + input(b))
                // A launch opens nothing here; it only marks the dock items whose id matches as
                // running and resends the dock, just as quit below only marks them as stopped.
                Proto.CTL_LAUNCH -> { log("mac: launch $text"); mark(text, true) }
                Proto.CTL_LIST_APPS -> { log("mac: list apps"); send(Proto.PKT_APPS, 0, 0, apps().toString().toByteArray()) }
                Proto.CTL_SET_DOCK -> { log("mac: set dock $text"); setDock(JSONArray(text)) }
                Proto.CTL_APP_ACTION -> {
                    val (action, id) = text.split("\n", limit = 2)
                    log("mac: $action $id")
                    if (action == "quit") mark(id, false)
                }
                Proto.CTL_REFRESH -> { log("mac: refresh"); config() }
                else -> log("mac: unknown control $type")
            }
        }
    }

    private fun input(b: ByteBuffer): String {
        val kind = when (b.get().toInt()) {
            TouchMapper.KIND_MOVE -> "move"; TouchMapper.KIND_DOWN -> "down"; TouchMapper.KIND_UP -> "up"
            TouchMapper.KIND_CLICK -> "click"; TouchMapper.KIND_SCROLL -> "scroll"; else -> "?"
        }
        val button = if (b.get().toInt() == TouchMapper.BUTTON_RIGHT) "right" else "left"
        val clicks = b.get().toInt()
        val stylus = b.get().toInt() and TouchMapper.FLAG_STYLUS != 0
        return "$kind $button clicks=$clicks stylus=$stylus x=%.3f y=%.3f dx=%.3f dy=%.3f"
            .format(b.float, b.float, b.float, b.float)
    }

    private fun apps() = JSONObject(appsFile.readText())

    /** Replace the dock (at most 6 items, each with the id "kind:target") and send it. */
    fun setDock(items: JSONArray) {
        val icons = apps().getJSONArray("apps").let { a -> (0 until a.length()).associate { a.getJSONObject(it).let { o -> o.getString("bundleId") to o.optString("icon") } } }
        val d = JSONArray()
        for (i in 0 until minOf(6, items.length())) {
            val it = items.getJSONObject(i)
            val kind = it.getString("kind"); val target = it.getString("target")
            d.put(JSONObject().put("id", "$kind:$target").put("kind", kind).put("target", target)
                .put("title", it.optString("title")).put("running", it.optBoolean("running"))
                .put("icon", if (kind == "app") icons[target] ?: "" else ""))
        }
        dock = d; sendDock()
    }

    private fun mark(id: String, running: Boolean) {
        for (i in 0 until dock.length()) dock.getJSONObject(i).let { if (it.getString("id") == id) it.put("running", running) }
        sendDock()
    }

    private fun sendDock() { if (client != null) send(Proto.PKT_DOCK, 0, 0, dock.toString().toByteArray()) }

    /** The Mac's menu: `link usb|wifi|auto [host] [port] [wireless]` or `restart W H FPS`. */
    fun command(line: String) {
        val w = line.trim().split(Regex("\\s+"))
        when (w[0]) {
            "link" -> {
                val mode = when (w.getOrNull(1)) { "usb" -> Proto.LINK_USB; "wifi" -> Proto.LINK_WIFI; else -> Proto.LINK_AUTO }
                val host = w.getOrNull(2)?.takeIf { it != "-" && it != "wireless" } ?: ""
                val port = w.getOrNull(3)?.toIntOrNull() ?: 0
                val hb = host.toByteArray()
                val b = ByteBuffer.allocate(5 + hb.size).put(mode.toByte()).put(if ("wireless" in w) 1 else 0)
                    .putShort(port.toShort()).put(hb.size.toByte()).put(hb)
                send(Proto.PKT_LINK, 0, 0, b.array())
                log("mac: link sent: $line")
            }
            "restart" -> {
                width = w[1].toInt(); height = w[2].toInt(); fps = w[3].toInt()
                hello(); config()
            }
            else -> log("mac: commands: link usb|wifi|auto [host] [port] [wireless] · restart W H FPS")
        }
    }
}

/** Options: --port N, --bind ADDRESS, --apps FILE. */
fun main(args: Array<String>) {
    val opt = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val mac = MacServer(opt["--port"]?.toInt() ?: Proto.DEFAULT_PORT, opt["--bind"] ?: "0.0.0.0",
        File(opt["--apps"] ?: "stubs/mac-apps.json")).start()
    generateSequence(::readLine).forEach { if (it.isNotBlank()) try { mac.command(it) } catch (e: Exception) { println("mac: $e") } }
    Thread.currentThread().join()
}
