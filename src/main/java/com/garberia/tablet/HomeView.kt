/*
 * Builds a two-column, scrollable Sidekik settings screen in code and keeps a few of its views in
 * fields so they can be updated later. The left column holds the status, connection and display
 * cards, and the right column holds the dock and gesture cards. Taps are not acted on here but
 * passed to the constructor callbacks, except that dock controls write straight into the shared
 * DockSheet. The mode buttons and host field read their values from Link. The init block builds
 * every view once, and setStatus, setFound, refreshLink and setOverlay only restyle, refill or
 * show and hide those existing views.
 */
package com.garberia.tablet

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.view.View

/**
 * The Sidekik home screen: connection status, connection mode, display and dock settings, and a
 * gesture reference.
 */
class HomeView(
    ctx: Context,
    private val dock: DockSheet,
    private val link: Link,
    private val onModeChange: (Int) -> Unit,
    private val onHostSave: (String?) -> Unit,
    private val onFavourites: () -> Unit,
    private val onStats: (Boolean) -> Unit,
    private val statsShown: () -> Boolean,
    private val onBack: () -> Unit,
    private val onRefresh: () -> Unit,
) : FrameLayout(ctx) {

    /**
     * Palette for every fill, stroke and text colour built below.
     */
    companion object {
        val LIME = Color.parseColor("#D4FF3A")
        val INK = Color.parseColor("#111111")
        val HOT = Color.parseColor("#FF4D1F")
        val PAPER = Color.parseColor("#FFFDF5")
        val MUTED = Color.parseColor("#5C5C5C")
    }

    /**
     * Screen density, used by d() to turn dp sizes into whole pixels.
     */
    private val dp = ctx.resources.displayMetrics.density
    private val black = Typeface.create("sans-serif-black", Typeface.NORMAL)
    private val mono = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)

    private val statusTitle = TextView(ctx)
    private val statusDetail = TextView(ctx)
    /**
     * Status dot, whose fill and alpha setStatus changes; pulseAnim is kept so a later call can
     * cancel it or see that it is already running.
     */
    private val pulse = View(ctx)
    private var pulseAnim: android.animation.ObjectAnimator? = null
    private val foundLine = TextView(ctx)
    /**
     * Keyed by the Proto link constants so refreshLink can restyle each button against link.mode.
     */
    private val modeButtons = mutableMapOf<Int, TextView>()
    private val hostEdit = EditText(ctx)

    /**
     * Truncates rather than rounds: at density 1.5, d(2.5f) is 3.75, which becomes 3 pixels.
     */
    private fun d(v: Float) = (dp * v).toInt()

    /** A rounded, ink-outlined face with a solid ink shadow offset to the bottom right. */
    private fun brutal(fill: Int, radius: Float = 22f, shadow: Float = 7f, stroke: Float = 3f): Drawable {
        // The ink shadow layer is inset from the top-left and the face from the bottom-right by
        // the same amount, so the shadow shows only along the right and bottom. At density 2 with
        // shadow 7, that band is 14 px wide.
        val sh = android.graphics.drawable.GradientDrawable().apply {
            cornerRadius = dp * radius; setColor(INK)
        }
        val face = android.graphics.drawable.GradientDrawable().apply {
            cornerRadius = dp * radius; setColor(fill); setStroke(d(stroke), INK)
        }
        // Layer 0 is drawn first, so the shadow sits under the face.
        return android.graphics.drawable.LayerDrawable(arrayOf(sh, face)).apply {
            setLayerInset(0, d(shadow), d(shadow), 0, 0)
            setLayerInset(1, 0, 0, d(shadow), d(shadow))
        }
    }

    private fun label(t: String) = TextView(context).apply {
        text = t.uppercase(); typeface = mono; setTextColor(INK); letterSpacing = 0.12f
        textSize = 12f; setPadding(0, 0, 0, d(10f))
    }

    private fun body(t: String, size: Float = 15f, color: Int = INK) = TextView(context).apply {
        text = t; setTextColor(color); textSize = size; setLineSpacing(0f, 1.15f)
    }

    private fun card(vararg views: View) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = brutal(PAPER)
        // Right and bottom padding are 7 dp larger than left and top, matching the default shadow
        // inset so content sits centred on the face.
        setPadding(d(22f), d(18f), d(29f), d(25f))
        views.forEach { addView(it) }
    }

    private fun button(t: String, fill: Int, textColor: Int, onClick: () -> Unit) = TextView(context).apply {
        text = t; typeface = black; setTextColor(textColor); textSize = 16f; gravity = Gravity.CENTER
        background = brutal(fill, 16f, 5f)
        // The extra 5 dp on the right and bottom matches the 5 dp shadow passed to brutal for
        // buttons.
        setPadding(d(22f), d(12f), d(27f), d(17f))
        setOnClickListener { onClick() }
        // While pressed, nudge the button down and right towards its shadow.
        setOnTouchListener { v, e ->
            when (e.actionMasked) {
                // A 4 dp shift moves the face almost onto its 5 dp shadow, which reads as a press.
                android.view.MotionEvent.ACTION_DOWN -> { v.translationX = d(4f).toFloat(); v.translationY = d(4f).toFloat() }
                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> { v.translationX = 0f; v.translationY = 0f }
            }
            // Returning false leaves the event unconsumed, so the click listener still fires;
            // returning true would stop onClick.
            false
        }
    }

    private fun toggle(t: String, on: Boolean, onChange: (Boolean) -> Unit) = Switch(context).apply {
        text = t; isChecked = on; setTextColor(INK); textSize = 15f
        // The first matching state set wins, so the empty set, which matches anything, must stay
        // last as the unchecked fallback.
        thumbTintList = android.content.res.ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(HOT, PAPER)
        )
        trackTintList = android.content.res.ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(INK, Color.parseColor("#BDBDBD"))
        )
        setPadding(0, d(6f), 0, d(6f))
        // Set after isChecked, so applying the initial value does not call onChange.
        setOnCheckedChangeListener { _, checked -> onChange(checked) }
    }

    /**
     * Maps the range min..max onto a SeekBar running 0..(max - min). For icon size (40, 64, 96),
     * max is 56 and progress is 24; dragging to 30 shows "70 dp" and calls onChange(70).
     */
    private fun slider(t: String, unit: String, min: Int, value: Int, max: Int, onChange: (Int) -> Unit): View =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, d(8f), 0, 0)
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            val name = body(t)
            // The unit is appended with no separator, so callers put any space inside it, as in "
            // dp".
            val valueText = body("$value$unit").apply { typeface = mono; gravity = Gravity.END }
            row.addView(name, LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(valueText)
            addView(row)
            addView(SeekBar(context).apply {
                this.max = max - min; progress = value - min
                progressTintList = android.content.res.ColorStateList.valueOf(INK)
                thumbTintList = android.content.res.ColorStateList.valueOf(HOT)
                progressBackgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#9E9E9E"))
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) {
                        valueText.text = "${min + p}$unit"
                        // The label follows every change, but only user drags are reported back,
                        // so setting progress in code never writes to the caller.
                        if (fromUser) onChange(min + p)
                    }
                    override fun onStartTrackingTouch(s: SeekBar) {}
                    override fun onStopTrackingTouch(s: SeekBar) {}
                })
            })
        }

    private fun gap(h: Float) = View(context).apply {
        // Spacer with a width of 1 px and a height given in dp.
        layoutParams = LinearLayout.LayoutParams(1, d(h))
    }

    /**
     * Properties and init run in text order, so these null initialisers must stay above init. If
     * they were declared below it, they would reset the views that init assigns.
     */
    private var actionRow: View? = null
    private var refreshHint: View? = null

    init {
        setBackgroundColor(LIME)
        // A clickable root consumes touches on empty areas, so they do not reach views beneath
        // this one.
        isClickable = true

        val left = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val right = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        // Wordmark.
        left.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(context).apply { setImageResource(R.drawable.ic_logo) },
                LinearLayout.LayoutParams(d(132f), d(132f)))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL; setPadding(d(16f), 0, 0, 0)
                addView(TextView(context).apply {
                    text = "Sidekik"; setTypeface(black); setTextColor(INK)
                    textSize = 52f; includeFontPadding = false
                })
                addView(TextView(context).apply {
                    text = "YOUR MAC'S SIDEKICK SCREEN"; typeface = mono; setTextColor(INK)
                    letterSpacing = 0.14f; textSize = 13f
                })
            })
        })
        left.addView(gap(26f))

        statusTitle.apply { typeface = black; setTextColor(INK); textSize = 26f }
        statusTitle.text = "Looking for your Mac…"
        statusDetail.apply { setTextColor(MUTED); textSize = 15f; setLineSpacing(0f, 1.2f) }
        statusDetail.setPadding(0, d(8f), 0, 0)
        val backButton = button("Back to the Mac screen  →", HOT, PAPER) { onBack() }
        val refreshButton = button("↻  Refresh picture", PAPER, INK) { onRefresh() }
        actionRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // Hidden at first; setOverlay shows it.
            visibility = GONE
            addView(backButton, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = d(12f) })
            addView(refreshButton)
        }
        refreshHint = body("Picture frozen after the Mac slept or locked? Tap Refresh picture.", 13f, MUTED).apply {
            setPadding(0, d(10f), 0, 0); visibility = GONE
        }

        left.addView(card(
            label("Status"),
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                pulse.background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL; setColor(HOT); setStroke(d(2.5f), INK)
                }
                addView(pulse, LinearLayout.LayoutParams(d(18f), d(18f)).apply { rightMargin = d(12f) })
                addView(statusTitle, LinearLayout.LayoutParams(0, -2, 1f))
            },
            statusDetail,
            refreshHint!!
        ).apply {
            // Added after the card's other children so the buttons come last, with a gap above.
            addView(actionRow, LinearLayout.LayoutParams(-2, -2).apply { topMargin = d(16f) })
        })
        left.addView(gap(22f))

        // Connection mode.
        val modes = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // List order sets the button order from left to right.
        listOf(Proto.LINK_AUTO to "Auto", Proto.LINK_USB to "USB cable", Proto.LINK_WIFI to "Wi-Fi")
            .forEach { (m, name) ->
                val b = button(name, PAPER, INK) {
                    // onModeChange runs only for a different mode, but refreshLink runs on every
                    // tap, so the highlight is always redrawn.
                    if (link.mode != m) onModeChange(m)
                    refreshLink()
                }
                modeButtons[m] = b
                modes.addView(b, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = d(10f) })
            }
        foundLine.apply { setTextColor(MUTED); textSize = 14f }
        foundLine.setPadding(0, d(14f), 0, 0)
        hostEdit.apply {
            hint = "Mac IP (optional, found automatically)"
            // A null host leaves the field empty so the hint shows.
            setText(link.wifiHost ?: "")
            setTextColor(INK); setHintTextColor(Color.parseColor("#8A8A8A"))
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = EditorInfo.IME_ACTION_DONE
            isSingleLine = true
            backgroundTintList = android.content.res.ColorStateList.valueOf(INK)
            // Every editor action saves, not only Done. Trimmed blank text becomes null, so
            // clearing the field passes null to onHostSave. Returning true marks the action as
            // handled.
            setOnEditorActionListener { _, _, _ ->
                onHostSave(text.toString().trim().ifEmpty { null }); true
            }
        }
        left.addView(card(
            label("Connection"), modes,
            body("Auto uses the cable when it is plugged in and falls back to Wi-Fi.", 13f, MUTED)
                .apply { setPadding(0, d(12f), 0, 0) },
            foundLine,
            hostEdit
        ))
        left.addView(gap(22f))

        // Display options.
        left.addView(card(
            label("Display"),
            toggle("Show stream stats overlay", statsShown(), onStats),
            body("Resolution, frame rate and codec live in the Sidekik menu on the Mac.", 13f, MUTED)
        ))

        // Dock options.
        val dockCard = card(
            label("Dock"),
            button("★  Choose favourites", HOT, PAPER) { onFavourites() },
            gap(10f),
            toggle("Keep the dock pinned", dock.pinned) { dock.pinned = it },
            slider("Icon size", " dp", 40, dock.iconSize, 96) { dock.iconSize = it },
            slider("Dock background", "%", 20, dock.dockOpacity, 100) { dock.dockOpacity = it },
            slider("Bottom bar visibility", "%", 0, dock.handleOpacity, 100) { dock.handleOpacity = it },
            slider("Auto-hide after", " s", 0, dock.autoHideSeconds, 30) { dock.autoHideSeconds = it }
        )
        // Let the favourites button wrap its text instead of filling the card's width.
        (dockCard.getChildAt(1).layoutParams as LinearLayout.LayoutParams).width = -2
        // Dock controls write into dock on every change, including each seekbar step during a
        // drag, not only on release.
        right.addView(dockCard)
        right.addView(gap(22f))

        // Gestures reference.
        right.addView(card(
            label("Gestures"),
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Each row gives the gesture name all spare width and sets its meaning at the
                // right end, in muted text.
                listOf(
                    "Tap" to "click",
                    "Double tap" to "double-click",
                    "Drag" to "drag / select",
                    "Press & hold" to "right-click",
                    "Two fingers" to "scroll",
                    "Swipe up from the bottom" to "dock",
                    "Three-finger tap" to "this page"
                ).forEach { (k, v) ->
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        setPadding(0, d(3f), 0, d(3f))
                        addView(body(k).apply { typeface = Typeface.DEFAULT_BOLD }, LinearLayout.LayoutParams(0, -2, 1f))
                        addView(body(v, 15f, MUTED))
                    })
                }
            }
        ))

        // With zero widths and equal weights, the two columns split the width evenly after the 30
        // dp gap.
        val cols = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(d(48f), d(28f), d(48f), d(48f))
            addView(left, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = d(30f) })
            addView(right, LinearLayout.LayoutParams(0, -2, 1f))
        }
        // isFillViewport stretches the columns to at least the screen height when the content is
        // shorter.
        addView(ScrollView(context).apply { isFillViewport = true; addView(cols) }, FrameLayout.LayoutParams(-1, -1))

        // Highlights the current mode's button and shows the saved host. setStatus with streaming
        // false then starts the pulsing dot.
        refreshLink()
        setStatus("Looking for your Mac…", "", false)
    }

    /**
     * A blank detail, including whitespace only, is hidden so its top padding leaves no gap.
     * streaming picks a lime, steady dot or a hot, pulsing one.
     */
    fun setStatus(title: String, detail: String, streaming: Boolean) {
        statusTitle.text = title
        statusDetail.text = detail
        statusDetail.visibility = if (detail.isBlank()) GONE else VISIBLE
        (pulse.background as android.graphics.drawable.GradientDrawable)
            .setColor(if (streaming) LIME else HOT)
        // Steady dot while streaming, pulsing dot otherwise.
        if (streaming) {
            // Cancelling can leave the dot part-faded, so alpha is reset to fully opaque.
            pulseAnim?.cancel(); pulse.alpha = 1f
        } else {
            // Covers both no animator and a stopped one, so repeated non-streaming calls never
            // stack a second animator on the dot.
            if (pulseAnim?.isRunning != true) {
                // Fades between full and quarter alpha, 700 ms each way, with no end.
                pulseAnim = android.animation.ObjectAnimator.ofFloat(pulse, "alpha", 1f, 0.25f).apply {
                    duration = 700
                    repeatMode = android.animation.ValueAnimator.REVERSE
                    repeatCount = android.animation.ValueAnimator.INFINITE
                    start()
                }
            }
        }
    }

    /**
     * Replaces the text under the connection buttons.
     */
    fun setFound(text: String) { foundLine.text = text }

    fun refreshLink() {
        modeButtons.forEach { (m, b) ->
            val on = m == link.mode
            // Builds new drawables on every call, filling the selected mode with ink and lime text
            // and the rest with paper and ink text.
            b.background = brutal(if (on) INK else PAPER, 16f, 5f)
            b.setTextColor(if (on) LIME else INK)
        }
        // Skipped while the field has focus so an edit in progress is not overwritten by the
        // stored host.
        if (!hostEdit.hasFocus()) hostEdit.setText(link.wifiHost ?: "")
    }

    /** Shows the back/refresh actions and the refresh hint only while [over] is true. */
    fun setOverlay(over: Boolean) {
        // Both views start hidden and are switched together.
        actionRow?.visibility = if (over) VISIBLE else GONE
        refreshHint?.visibility = if (over) VISIBLE else GONE
    }
}
