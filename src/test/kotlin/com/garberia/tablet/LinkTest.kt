/*
 * Checks how the link mode changes and when a change forces a new connection. It covers commands
 * from the server, relaunch intents, and Link.applyIntent called directly, whose result reports
 * whether anything changed.
 */
package com.garberia.tablet

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.garberia.stubs.DeviceHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkTest : Harness() {
    private fun handshakes() = said.count { it.startsWith("mac: handshake") }

    @Test fun theMacMovesTheLinkToWifi() {
        launch("link" to "usb")
        connectedOver("USB")
        // The server names the Wi-Fi address and port; the app keeps the host and redials there.
        mac.command("link wifi 127.0.0.2 ${mac.port}")
        connectedOver("Wi-Fi 127.0.0.2")
        assertEquals(Proto.LINK_WIFI, Link(activity).mode)
        assertEquals("127.0.0.2", Link(activity).wifiHost)
    }

    @Test fun redialOnlyWhenOnTheWrongSide() {
        launch("link" to "wifi", "host" to "127.0.0.2")
        connectedOver("Wi-Fi")
        mac.command("link auto")
        waitFor("adopted") { Link(activity).mode == Proto.LINK_AUTO }
        val pongs = said.count { it.startsWith("mac: pong") }
        // A new pong after the adoption shows the same connection kept running, and the handshake
        // count confirms there was no redial.
        waitFor("a second on the same socket") { said.count { it.startsWith("mac: pong") } > pongs }
        assertEquals(1, handshakes())
        mac.command("link usb")
        connectedOver("USB")
        assertEquals(2, handshakes())
        // A wireless adb tunnel: kept away from the loopback forward.
        mac.command("link usb wireless")
        waitFor("avoided") { detail().startsWith("The adb link is wireless, not a cable.") }
    }

    @Test fun relaunchReconnectsOnlyWhenTheLinkDoesNotSatisfyIt() {
        launch("link" to "usb")
        connectedOver("USB")
        // An intent the current USB link already satisfies leaves the connection alone.
        app!!.newIntent(DeviceHost.intent("link" to "usb"))
        streaming()
        assertEquals(1, handshakes())
        app!!.newIntent(DeviceHost.intent("link" to "wifi", "host" to "127.0.0.2"))
        connectedOver("Wi-Fi 127.0.0.2")
        assertEquals(2, handshakes())
    }

    @Test fun applyIntentRules() {
        val link = Link(RuntimeEnvironment.getApplication())
        fun apply(vararg e: Pair<String, Any>) = link.applyIntent(DeviceHost.intent(*e))
        assertFalse(link.applyIntent(null))
        // "WiFi" is accepted as the Wi-Fi mode; repeating the same mode then returns false.
        assertTrue(apply("link" to "WiFi"))
        assertFalse(apply("link" to "wifi"))
        link.explicit = true
        assertTrue(apply("link" to "wifi")) // the same mode still drops the hand-chosen flag
        assertFalse(link.explicit)
        link.avoidLoopbackUntil = 5
        // "cable" reports no change and leaves the mode on Wi-Fi, yet it still clears
        // avoidLoopbackUntil.
        assertFalse(apply("link" to "cable"))
        assertEquals(Proto.LINK_WIFI, link.mode)
        assertEquals(0L, link.avoidLoopbackUntil)
        // A loopback host with port 0, or a blank host with a negative port, is rejected; a named
        // host and a positive port are both taken.
        assertFalse(apply("host" to "127.0.0.1", "port" to 0))
        assertFalse(apply("host" to " ", "port" to -4))
        assertTrue(apply("host" to "mac.local"))
        assertTrue(apply("port" to 5000))
        assertEquals("mac.local" to 5000, link.wifiHost to link.port)
        assertFalse(apply(Intent.EXTRA_TEXT to "x"))
    }
}
