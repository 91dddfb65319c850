/*
 * Gesture tests at two levels. Through the launched activity, the 2560 × 1600 picture fills the
 * screen and the server logs each input command. On a TouchMapper alone, output is recorded as
 * kind/button/clicks@x,y, and the Robolectric looper clock drives the hold timer.
 */
package com.garberia.tablet

import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Pointer-down for the second pointer: its index, 1, sits in the action's pointer-index bits.
 */
private const val POINTER_2_DOWN = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)

class TouchTest : Harness() {
    @Test fun tapClicksAndTwoFingersScroll() {
        launch("link" to "usb")
        streaming()
        touch(ACTION_DOWN, 640f to 400f); touch(ACTION_UP, 640f to 400f)
        // 640 / 2560 and 400 / 1600 both give 0.25.
        assertEquals("mac: input click left clicks=1 stylus=false x=0.250 y=0.250 dx=0.000 dy=0.000", awaitMac("mac: input"))
        touch(ACTION_DOWN, 1000f to 800f); touch(POINTER_2_DOWN, 1000f to 800f, 1200f to 800f)
        touch(ACTION_MOVE, 1000f to 640f, 1200f to 640f)
        // The centroid (1100, 640) gives x = 1100 / 2560 ≈ 0.430 and y = 0.4; the 160 px upward
        // move gives dy = −160 / 1600 = −0.1.
        assertEquals("mac: input scroll left clicks=0 stylus=false x=0.430 y=0.400 dx=0.000 dy=-0.100", awaitMac("mac: input scroll"))
    }

    @Test fun stylusHoverMovesThePointer() {
        launch("link" to "usb")
        streaming()
        val t = SystemClock.uptimeMillis()
        val e = MotionEvent.obtain(t, t, MotionEvent.ACTION_HOVER_MOVE, 1280f, 400f, 0).apply { source = InputDevice.SOURCE_STYLUS }
        activity.dispatchGenericMotionEvent(e)
        assertEquals("mac: input move left clicks=0 stylus=true x=0.500 y=0.250 dx=0.000 dy=0.000", awaitMac("mac: input"))
    }

    @Test fun swipeUpFromTheBottomEdgeOpensTheDockInsteadOfTheMac() {
        launch("link" to "usb")
        streaming()
        // The touch starts at y = 1580, at the bottom edge of the 1600 px screen, so the swipe
        // goes to the dock.
        touch(ACTION_DOWN, 500f to 1580f); touch(ACTION_MOVE, 500f to 1300f); touch(ACTION_UP, 500f to 1300f)
        assertTrue(dock.isVisible)
        // Waiting for more acks lets time pass, so any input that had been sent would be logged by
        // now.
        waitFor("input flushed") { mac.acked.size > 30 }
        assertEquals(null, macSaid("mac: input"))
    }

    @Test fun gestureRules() {
        val sent = mutableListOf<String>()
        var home = 0
        val main = Handler(Looper.getMainLooper())
        val t = TouchMapper(main, { RectF(0f, 0f, 1000f, 500f) },
            { k, b, c, _, x, y, _, _ -> sent.add("$k/$b/$c@$x,$y") }, { home++ })
        fun ev(action: Int, vararg p: Pair<Float, Float>) = t.handle(fingers(action, *p))
        fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Tap, then a second tap close by in time: click, then double-click.
        ev(ACTION_DOWN, 500f to 250f); ev(ACTION_UP, 500f to 250f); idle(100)
        ev(ACTION_DOWN, 505f to 250f); ev(ACTION_UP, 505f to 250f); idle(1000)
        assertEquals(listOf("4/0/1@0.5,0.5", "4/0/2@0.505,0.5"), sent); sent.clear()
        // A small wobble stays a tap; a move past the slop drags: down, moves, up.
        ev(ACTION_DOWN, 100f to 100f); ev(ACTION_MOVE, 108f to 100f); ev(ACTION_MOVE, 300f to 100f); ev(ACTION_UP, 400f to 100f)
        // The 8 px wobble stays inside the slop. The button goes down at the first touch, (100,
        // 100) → (0.1, 0.2), and comes up where the finger lifts.
        assertEquals(listOf("2/0/1@0.1,0.2", "1/0/0@0.3,0.2", "3/0/1@0.4,0.2"), sent); sent.clear()
        idle(1000)
        // Press & hold: a right click once, and no left click on release.
        ev(ACTION_DOWN, 200f to 50f); idle(600); ev(ACTION_UP, 200f to 50f)
        // 600 ms passes HOLD_MS, so the right click goes out at (200, 50) → (0.2, 0.1) before the
        // release.
        assertEquals(listOf("4/1/1@0.2,0.1"), sent); sent.clear()
        // Three-finger tap: the home page, nothing sent.
        ev(ACTION_DOWN, 100f to 100f); ev(POINTER_2_DOWN, 100f to 100f, 200f to 100f)
        ev(MotionEvent.ACTION_POINTER_DOWN or (2 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f to 100f, 200f to 100f, 300f to 100f)
        ev(ACTION_UP, 100f to 100f)
        // Idling past HOLD_MS shows that the second finger cancelled the hold.
        idle(600)
        assertEquals(listOf<String>(), sent)
        assertEquals(1, home)
    }

    @Test fun threeFingerTapOpensTheHomePage() {
        launch("link" to "usb")
        streaming()
        touch(ACTION_DOWN, 500f to 500f); touch(POINTER_2_DOWN, 500f to 500f, 700f to 500f)
        touch(MotionEvent.ACTION_POINTER_DOWN or (2 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500f to 500f, 700f to 500f, 900f to 500f)
        touch(ACTION_UP, 500f to 500f)
        assertEquals(View.VISIBLE, home.visibility)
    }
}
