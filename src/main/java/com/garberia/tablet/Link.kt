package com.garberia.tablet

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

/**
 * The app's tiny persistence + intent glue: where the Mac's Wi-Fi address is
 * remembered, which link mode is wanted, and how host, port and link extras
 * from a launch intent are applied.
 */
class Link(ctx: Context) {
    /**
     * Preferences file shared by every Link instance; each setter writes asynchronously with
     * apply().
     */
    private val p = ctx.getSharedPreferences("sm", Context.MODE_PRIVATE)

    var mode: Int
        get() = p.getInt("mode", Proto.LINK_AUTO)
        set(v) { p.edit().putInt("mode", v).apply() }

    /** Set when the mode was chosen by hand; a link intent clears it. */
    var explicit: Boolean
        get() = p.getBoolean("modeExplicit", false)
        set(v) { p.edit().putBoolean("modeExplicit", v).apply() }

    /** The Mac's last known Wi-Fi address, remembered across launches. */
    var wifiHost: String?
        get() = p.getString("wifiHost", null)?.takeIf { it.isNotBlank() && !isLoopback(it) }
        set(v) { p.edit().putString("wifiHost", v?.trim()).apply() }

    var port: Int
        get() = p.getInt("port", Proto.DEFAULT_PORT)
        set(v) { p.edit().putInt("port", v).apply() }

    /**
     * Held in memory only and never persisted; any link extra, even an unknown token, resets it to
     * 0.
     */
    @Volatile var avoidLoopbackUntil: Long = 0

    /**
     * Fold a (re)launch intent into persisted state. Extras that are absent
     * keep their previous value, so every `am start` is safe to replay.
     * @return true if anything changed that warrants reconnecting.
     */
    fun applyIntent(intent: Intent?): Boolean {
        if (intent == null) return false
        var changed = false
        intent.getStringExtra("link")?.let { k ->
            avoidLoopbackUntil = 0L
            // Unknown tokens keep the current mode.
            val v = modeFromKey(k) ?: return@let
            // An explicit mode counts as a change even when the value matches, so a link intent
            // always drops the hand-chosen flag and triggers a reconnect.
            if (v != mode || explicit) { mode = v; explicit = false; changed = true }
        }
        // Blank and loopback hosts are ignored here, and the getter also hides them if they were
        // stored some other way.
        intent.getStringExtra("host")?.let { h ->
            if (h.isNotBlank() && !isLoopback(h) && h != wifiHost) {
                wifiHost = h; changed = true
            }
        }
        // A missing extra reads as 0, and non-positive values are ignored, so the stored port
        // stays.
        intent.getIntExtra("port", 0).takeIf { it > 0 }?.let { pt ->
            if (pt != port) { port = pt; changed = true }
        }
        return changed
    }

    companion object {
        fun modeFromKey(k: String): Int? = when (k.lowercase()) {
            "usb" -> Proto.LINK_USB
            "wifi" -> Proto.LINK_WIFI
            "auto" -> Proto.LINK_AUTO
            else -> null
        }
        fun modeName(m: Int) = when (m) {
            Proto.LINK_USB -> "USB cable"
            Proto.LINK_WIFI -> "Wi-Fi"
            else -> "Automatic"
        }
        /**
         * Matches only these three exact spellings, case-sensitively.
         */
        fun isLoopback(h: String) = h == "127.0.0.1" || h == "localhost" || h == "::1"
    }
}
