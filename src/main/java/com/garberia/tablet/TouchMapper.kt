/*
 * Classifies each gesture with one mode field. ACTION_DOWN starts PENDING and posts [hold] on
 * [main]. From there, moving past SLOP_PX makes it DRAG, the hold timer makes it HELD, a second
 * finger makes it SCROLL and a third makes it THREE. ACTION_UP or ACTION_CANCEL closes whichever
 * mode is open and returns to IDLE. Every command leaves through emit, which turns view pixels
 * into fractions of the picture before calling [send].
 */
package com.garberia.tablet

import android.graphics.RectF
import android.os.Handler
import android.os.SystemClock
import android.view.MotionEvent
import kotlin.math.abs

/**
 * Turns touches on the picture into the Mac's pointer input: tap → click, double tap →
 * double-click, drag → button down / moves / up, press & hold → right-click, two fingers →
 * scroll, three-finger tap → [onThreeFinger] (nothing sent). x and y are fractions (0..1) of
 * [rect], the letterboxed picture; dx and dy of a scroll are fractions of it too.
 */
class TouchMapper(
    private val main: Handler,
    private val rect: () -> RectF,
    private val send: (Int, Int, Int, Int, Float, Float, Float, Float) -> Unit,
    private val onThreeFinger: () -> Unit,
) {
    /**
     * Kinds, buttons and flags are plain ints passed as the first, second and fourth arguments of
     * [send]; the third is the click count, 0 for moves and scrolls.
     */
    companion object {
        // kind
        const val KIND_MOVE = 1
        const val KIND_DOWN = 2
        const val KIND_UP = 3
        const val KIND_CLICK = 4
        const val KIND_SCROLL = 5
        // button
        const val BUTTON_LEFT = 0
        const val BUTTON_RIGHT = 1
        // flags
        const val FLAG_STYLUS = 1

        /**
         * Distances are raw view pixels, tested per axis. A finger must move more than 16 px on
         * one axis to start a drag, and a second tap must land within 48 px (3 × SLOP_PX) of the
         * last tap to count as a double.
         */
        const val SLOP_PX = 16f
        const val HOLD_MS = 500L
        const val DOUBLE_TAP_MS = 300L
    }

    /**
     * HELD means the right click already went out, so the release sends nothing. THREE stays set
     * until the last finger lifts, so a fourth finger cannot fall back to SCROLL.
     */
    private enum class Mode { IDLE, PENDING, DRAG, HELD, SCROLL, THREE }
    private var mode = Mode.IDLE
    private var downX = 0f
    private var downY = 0f
    private var flags = 0
    /**
     * The last point sent: the finger's position in DRAG, the fingers' centroid in SCROLL. Scroll
     * deltas are measured from it, and a drag cut short is released here.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var lastTapAt = 0L
    private var lastTapX = 0f
    private var lastTapY = 0f

    /**
     * Removed on a move past the slop, a second finger, a release or a cancel; the mode check
     * ignores it if it still runs after the gesture left PENDING.
     */
    private val hold = Runnable {
        if (mode == Mode.PENDING) {
            mode = Mode.HELD
            emit(KIND_CLICK, BUTTON_RIGHT, 1, downX, downY)
        }
    }

    /**
     * Example: with rect (0, 0, 1000, 500), a touch at (500, 250) sends x = 0.5, y = 0.5, and a
     * touch on the letterbox bar at y = 600 is clamped to 1. Deltas are divided but not clamped.
     * Nothing is sent while the picture has no area.
     */
    private fun emit(kind: Int, button: Int, clicks: Int, px: Float, py: Float, dx: Float = 0f, dy: Float = 0f) {
        val r = rect()
        if (r.width() <= 0f || r.height() <= 0f) return
        val x = ((px - r.left) / r.width()).coerceIn(0f, 1f)
        val y = ((py - r.top) / r.height()).coerceIn(0f, 1f)
        send(kind, button, clicks, flags, x, y, dx / r.width(), dy / r.height())
    }

    /** The fingers' centre, leaving out pointer [skip] (one that is lifting). */
    private fun centroid(e: MotionEvent, skip: Int = -1): Pair<Float, Float> {
        var sx = 0f; var sy = 0f
        for (i in 0 until e.pointerCount) if (i != skip) { sx += e.getX(i); sy += e.getY(i) }
        val n = e.pointerCount - (if (skip >= 0) 1 else 0)
        return sx / n to sy / n
    }

    fun handle(e: MotionEvent) {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                flags = if (e.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) FLAG_STYLUS else 0
                mode = Mode.PENDING
                downX = e.x; downY = e.y
                main.postDelayed(hold, HOLD_MS)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                main.removeCallbacks(hold)
                // A second finger ends a drag by releasing the left button at the last sent point
                // before scrolling begins.
                if (mode == Mode.DRAG) emit(KIND_UP, BUTTON_LEFT, 1, lastX, lastY)
                mode = if (e.pointerCount >= 3 || mode == Mode.THREE) Mode.THREE else Mode.SCROLL
                val (cx, cy) = centroid(e); lastX = cx; lastY = cy
            }
            MotionEvent.ACTION_POINTER_UP -> if (mode == Mode.SCROLL) {
                // The centroid jumps when a finger lifts: measure the next move from the rest.
                val (cx, cy) = centroid(e, e.actionIndex); lastX = cx; lastY = cy
            }
            MotionEvent.ACTION_MOVE -> when (mode) {
                Mode.PENDING -> if (abs(e.x - downX) > SLOP_PX || abs(e.y - downY) > SLOP_PX) {
                    main.removeCallbacks(hold)
                    mode = Mode.DRAG
                    emit(KIND_DOWN, BUTTON_LEFT, 1, downX, downY)
                    emit(KIND_MOVE, BUTTON_LEFT, 0, e.x, e.y)
                    lastX = e.x; lastY = e.y
                }
                Mode.DRAG -> { emit(KIND_MOVE, BUTTON_LEFT, 0, e.x, e.y); lastX = e.x; lastY = e.y }
                Mode.SCROLL -> {
                    val (cx, cy) = centroid(e)
                    // Example on a 2560 × 1600 picture: two fingers moving from y = 800 to y = 640
                    // give dy = −160 px, which is sent as −0.1.
                    emit(KIND_SCROLL, BUTTON_LEFT, 0, cx, cy, cx - lastX, cy - lastY)
                    lastX = cx; lastY = cy
                }
                else -> {}
            }
            MotionEvent.ACTION_UP -> {
                main.removeCallbacks(hold)
                when (mode) {
                    Mode.PENDING -> {
                        val now = SystemClock.uptimeMillis()
                        // Example: taps at (500, 250) and (505, 250) released 100 ms apart send 2
                        // clicks. Releases 300 ms or more apart, or taps 48 px or more apart, send
                        // two single clicks.
                        val double = now - lastTapAt < DOUBLE_TAP_MS &&
                            abs(downX - lastTapX) < 3 * SLOP_PX && abs(downY - lastTapY) < 3 * SLOP_PX
                        emit(KIND_CLICK, BUTTON_LEFT, if (double) 2 else 1, downX, downY)
                        // A double tap ends the sequence, so a third tap is a fresh single click.
                        lastTapAt = if (double) 0L else now; lastTapX = downX; lastTapY = downY
                    }
                    Mode.DRAG -> emit(KIND_UP, BUTTON_LEFT, 1, e.x, e.y)
                    Mode.THREE -> onThreeFinger()
                    else -> {}
                }
                mode = Mode.IDLE
            }
            MotionEvent.ACTION_CANCEL -> {
                main.removeCallbacks(hold)
                // A cancelled drag still releases the button, at the last point sent, so the other
                // side is not left with it held down.
                if (mode == Mode.DRAG) emit(KIND_UP, BUTTON_LEFT, 1, lastX, lastY)
                mode = Mode.IDLE
            }
        }
    }

    /** Stylus hover moves the Mac's pointer. */
    fun hover(e: MotionEvent) {
        if (e.actionMasked == MotionEvent.ACTION_HOVER_MOVE || e.actionMasked == MotionEvent.ACTION_HOVER_ENTER) {
            flags = FLAG_STYLUS
            emit(KIND_MOVE, BUTTON_LEFT, 0, e.x, e.y)
        }
    }
}
