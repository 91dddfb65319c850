package com.garberia.tablet

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.garberia.stubs.MacServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress

class ConnectTest : Harness() {
    @Test fun usbCableHandshakeAndStatus() {
        launch("link" to "usb")
        val hs = awaitMac("mac: handshake")
        // explicit=false: a link chosen by the launch intent does not count as picked by hand.
        assertEquals("mac: handshake from 127.0.0.1 panel 2560x1600 120Hz 320 dpi model=robolectric link=usb explicit=false", hs)
        connectedOver("USB · starting 2560×1600 @60 H.264")
    }

    @Test fun nothingAnsweringWaitsAndRedials() {
        val port = mac.port
        mac.close()
        launch("link" to "usb")
        waitFor("waiting") { status() == "Waiting for your Mac over USB…" }
        // Reopening on the same port lets the app's own redial find the server without a new
        // launch.
        mac = MacServer(port) { said.add(it) }.start()
        connectedOver("USB")
    }

    @Test fun wifiHostFromTheIntent() {
        launch("link" to "wifi", "host" to "127.0.0.2")
        connectedOver("Wi-Fi 127.0.0.2")
        assertEquals("127.0.0.2", Link(activity).wifiHost)
    }

    @Test fun wifiHostFoundByDiscovery() {
        launch("link" to "wifi")
        waitFor("waiting") { status() == "Waiting for your Mac over Wi-Fi…" }
        val nsd = shadowOf(activity.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val found = NsdServiceInfo().apply { serviceName = "Studio Mac"; serviceType = "_garberia._tcp." }
        // The test fires the discovery callback and then the resolve callback by hand on the
        // shadow NsdManager; single() requires exactly one listener of each kind.
        nsd.getDiscoveryListeners(MacDiscovery.TYPE)!!.single().onServiceFound(found)
        nsd.getResolveListeners(found)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = "Studio Mac"; port = mac.port; hostAddresses = listOf(InetAddress.getByName("127.0.0.2"))
        })
        connectedOver("Wi-Fi 127.0.0.2")
        assertTrue(find("Mac on Wi-Fi: Studio Mac (127.0.0.2)") != null)
    }
}

/** The Mac reachable over Wi-Fi only: its USB forward (127.0.0.1) answers nothing. */
class UsbOutageTest : Harness() {
    @Before fun wifiOnly() { mac.close(); mac = MacServer(0, "127.0.0.2") { said.add(it) }.start() }

    @Test fun usbModeProbesWifiAfterATenSecondOutage() {
        val start = System.nanoTime()
        launch("link" to "usb", "host" to "127.0.0.2")
        connectedOver("Wi-Fi 127.0.0.2", 20)
        // The fallback to Wi-Fi must not come sooner than ten seconds, and the 20 s wait leaves
        // room for it.
        assertTrue(System.nanoTime() - start > 10_000_000_000L)
    }

    @Test fun aUsbChoiceByHandNeverFallsBackToWifi() {
        launch("link" to "wifi", "host" to "127.0.0.2")
        connectedOver("Wi-Fi 127.0.0.2")
        click("USB cable")
        val start = System.nanoTime()
        // Ends after 11 s or on a second handshake. A second handshake would mean a redial
        // somewhere else, and the status check below would then fail.
        waitFor("past the outage", 15) { System.nanoTime() - start > 11_000_000_000L || said.count { it.startsWith("mac: handshake") } > 1 }
        assertEquals("Waiting for your Mac over USB…", status())
    }
}
