package com.garberia.tablet

import android.view.View
import com.garberia.stubs.DeviceHost
import com.garberia.stubs.MacServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CopyOnWriteArrayList

/** The device and the Mac's stand-in, shared by the tests. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    val said = CopyOnWriteArrayList<String>()
    lateinit var mac: MacServer
    var app: ActivityController<MainActivity>? = null
    val activity get() = app!!.get()

    @Before fun device() {
        DeviceHost.prepare()
        mac = MacServer(0, "0.0.0.0") { said.add(it) }.start()
    }

    @After fun tearDown() {
        app?.let { DeviceHost.removeSurface(it.get()) }
        mac.close()
    }

    fun launch(vararg extras: Pair<String, Any>) = DeviceHost.launch("port" to mac.port, *extras).also { app = it }

    fun waitFor(what: String, seconds: Int = 10, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            DeviceHost.pump()
        }
    }

    fun macSaid(prefix: String) = said.firstOrNull { it.startsWith(prefix) }
    fun awaitMac(prefix: String): String { waitFor(prefix) { macSaid(prefix) != null }; return macSaid(prefix)!! }

    /** A private view or field of the activity, by name. */
    fun <T> field(name: String, of: Any = activity): T = ReflectionHelpers.getField(of, name)
    val home get() = field<HomeView>("home")
    fun status() = field<android.widget.TextView>("statusTitle", home).text.toString()
    fun streaming() { waitFor("stream") { status() == "Connected" && home.visibility == View.GONE } }
}
