/*
 * Base class for the Robolectric tests that launch the activity. Every test gets a fresh MacServer
 * on a free port, launches with that port, and collects each line the server logs in [said]. Tests
 * then pump the main looper with waitFor until a condition holds. They read the activity's private
 * views by field name, so a renamed field breaks them only at run time.
 */
package com.garberia.tablet

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garberia.stubs.DeviceHost
import com.garberia.stubs.MacServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The device and the Mac's stand-in, shared by the tests. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    /**
     * The server's threads append while the test thread reads; a copy-on-write list lets reads
     * iterate without locking.
     */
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

    /** Runs the main looper one task at a time, its clock in step with the wall clock, until [cond]. */
    fun waitFor(what: String, seconds: Int = 10, cond: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + seconds * 1000
        while (!cond()) {
            assertTrue("timed out: $what; status ${status()}; mac said $said", System.currentTimeMillis() < end)
            // When the looper is idle, 5 ms of real sleep plus 5 ms on the looper clock let the
            // network threads catch up and let delayed tasks such as timeouts come due. Otherwise
            // one task runs, and then the condition is checked again.
            if (looper.isIdle) { Thread.sleep(5); ShadowSystemClock.advanceBy(Duration.ofMillis(5)) } else looper.runOneTask()
        }
    }

    fun macSaid(prefix: String) = said.firstOrNull { it.startsWith(prefix) }
    /**
     * Returns the first matching line, even one logged before the call.
     */
    fun awaitMac(prefix: String): String { waitFor(prefix) { macSaid(prefix) != null }; return macSaid(prefix)!! }

    /** A private view or field, by name. */
    fun <T> field(name: String, of: Any = activity): T = ReflectionHelpers.getField(of, name)
    val home get() = field<HomeView>("home")
    val dock get() = field<DockSheet>("dock")
    fun status() = field<TextView>("statusTitle", home).text.toString()
    fun detail() = field<TextView>("statusDetail", home).text.toString()
    /**
     * A prefix match, so "USB" also accepts a label with details after it.
     */
    fun connectedOver(label: String, seconds: Int = 10) = waitFor("connected over $label", seconds) { status().startsWith("Connected over $label") }
    fun streaming() = waitFor("stream") { status() == "Connected" && home.visibility == View.GONE }

    /** The view showing [text] (exactly) under [v]. */
    fun find(text: String, v: View = activity.window.decorView) = first(v) { it is TextView && it.text.toString() == text }
    fun click(text: String) = find(text)!!.performClick()

    /** The Back key, pressed and released. */
    fun back() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }

    /** One touch event to the activity; pointers are (x, y) pairs. */
    fun touch(action: Int, vararg p: Pair<Float, Float>) { val e = fingers(action, *p); activity.dispatchTouchEvent(e); e.recycle() }
}

/** The first view under [v], [v] included, that [pick] takes. */
fun first(v: View, pick: (View) -> Boolean): View? = if (pick(v)) v
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { first(g.getChildAt(it), pick) } }

/** A finger touch event now; pointers are (x, y) pairs. */
fun fingers(action: Int, vararg p: Pair<Float, Float>): MotionEvent {
    // Pointer ids are 0, 1, 2… in argument order; down time and event time are both now, and
    // pressure and size are both 1.
    val props = Array(p.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    val coords = Array(p.size) { MotionEvent.PointerCoords().apply { x = p[it].first; y = p[it].second } }
    val t = SystemClock.uptimeMillis()
    return MotionEvent.obtain(t, t, action, p.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
}
