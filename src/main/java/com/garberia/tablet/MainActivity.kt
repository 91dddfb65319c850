/*
 * Shows a Mac's screen as live video in a full-screen activity, with a home view, a dock, an edge
 * handle and a stats HUD layered over the video in one FrameLayout. Creating the surface starts a
 * StreamClient sized to the panel. Its listener callbacks are posted to the main thread and switch
 * between the home view and the video. onStreamStarted sets streamW and streamH, and streamW > 0
 * then gates touch forwarding, letterboxing, the HUD and the dock. Every change of connection goes
 * through stopClient and then startClient, because startClient does nothing while a client exists.
 * Auto-hide timers for the dock all share the one hideDock runnable.
 */
package com.garberia.tablet

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.InputDevice
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import kotlin.math.abs

class MainActivity : Activity(), StreamClient.Listener {
    private lateinit var link: Link
    private lateinit var discovery: MacDiscovery
    /**
     * Null when no session runs; startClient is a no-op unless this is null, so any restart must
     * call stopClient first.
     */
    private var client: StreamClient? = null

    private lateinit var root: FrameLayout
    private lateinit var surfaceView: SurfaceView
    private lateinit var hudView: TextView
    private lateinit var dock: DockSheet
    private lateinit var home: HomeView
    private lateinit var touch: TouchMapper
    private lateinit var gestures: GestureDetector
    private lateinit var pill: View

    private var surface: Surface? = null
    /**
     * Zero means no stream is showing; onStreamStarted sets it and stopClient resets it, and most
     * UI branches test streamW > 0.
     */
    private var streamW = 0
    private var streamH = 0
    /**
     * The user's HUD preference; the HUD view is only made visible when this is on and a stream is
     * running.
     */
    private var showHud = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * Points at the "found" line only while the connection dialog is open; the dialog's dismiss
     * listener clears it, so refreshFound stops writing to a closed dialog.
     */
    private var foundLine: TextView? = null
    /**
     * Set by requestFavourites and consumed once by onApps; app lists that arrive when this is
     * false are dropped.
     */
    private var waitingForApps = false
    // The latest dock JSON received from the Mac.
    private var lastDockJson = "[]"
    /**
     * A single Runnable instance, so removeCallbacks can cancel whatever auto-hide timer showDock
     * or the menu's dismiss listener posted.
     */
    private val hideDock = Runnable { dock.hide() }

    companion object { const val TAG = "SMMain" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setDecorFitsSystemWindows(false)
        // Called with the default of 60 fps before any stream exists; onStreamStarted calls it
        // again with the stream's real rate.
        applyBestDisplayMode()

        link = Link(this)
        link.applyIntent(intent)
        // Discovery changes are posted to the main handler so that refreshFound updates views on
        // the UI thread.
        discovery = MacDiscovery(this).also { it.onChanged = { main.post { refreshFound() } } }

        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        surfaceView = SurfaceView(this)
        root.addView(surfaceView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))

        hudView = TextView(this).apply {
            setTextColor(Color.parseColor("#B0FFB0"))
            setBackgroundColor(Color.parseColor("#99000000"))
            typeface = Typeface.MONOSPACE
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setPadding(24, 16, 24, 16)
            visibility = View.GONE
        }
        root.addView(hudView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.START))

        // The callbacks are, in order: launch an item on the Mac, fetch favourites, open the
        // connection dialog, and switch the HUD, which behaves like toggleHud and only shows while
        // streaming.
        dock = DockSheet(
            this,
            { id -> client?.sendLaunch(id) },
            { requestFavourites() },
            { showConnectionDialog() },
            { on -> showHud = on; hudView.visibility = if (on && streamW > 0) View.VISIBLE else View.GONE },
        )
        dock.statsShown = { showHud }
        dock.onItemMenu = { item, anchor -> showItemMenu(item, anchor) }
        // Starts empty until onDock delivers the Mac's list.
        dock.setItems("[]")

        home = HomeView(
            this, dock, link,
            { m -> link.mode = m; link.explicit = true; Log.i(TAG, "home: picked ${Link.modeName(m)}"); stopClient(); startClient() },
            { h -> link.wifiHost = h?.takeIf { Link.isLoopback(it) == false }
                  Toast.makeText(this, if (h == null) "Mac address cleared" else "Mac address saved", Toast.LENGTH_SHORT).show()
                  stopClient(); startClient() },
            { dock.hide(); requestFavourites() },
            { on -> showHud = on; hudView.visibility = if (on && streamW > 0) View.VISIBLE else View.GONE },
            { showHud },
            { hideHome() },                                 //用户主动回到视频
            { client?.requestRefresh()                      // 重下一张完整画面（丢包/花屏时救急）
              Toast.makeText(this, "Refreshing the picture…", Toast.LENGTH_SHORT).show()
              hideHome() },
        )
        // 主页盖在视频之上、HUD 与坞之下；连上后隐藏。
        root.addView(home, root.indexOfChild(hudView),
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val dockLp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        // The dock sits 14dp above the bottom edge; the handle's wrapper is added after it and
        // shares the bottom-centre gravity.
        dockLp.bottomMargin = (14 * resources.displayMetrics.density).toInt()
        root.addView(dock.view, dockLp)

        // 坞隐藏时的呼出把手：底边一条不透明度可调的小横条，110dp × 5dp；
        // 外面套一层 FrameLayout 扩大触点，点击呼出坞。
        val dp = resources.displayMetrics.density
        pill = View(this).apply {
            background = GradientDrawable().apply {
                cornerRadius = 8 * dp; setColor(Color.WHITE) }
            visibility = View.GONE
        }
        val pillWrap = FrameLayout(this).apply {
            setPadding((24 * dp).toInt(), (10 * dp).toInt(), (24 * dp).toInt(), (4 * dp).toInt())
            setOnClickListener { showDock() }
            addView(pill, FrameLayout.LayoutParams((110 * dp).toInt(), (5 * dp).toInt(), Gravity.CENTER))
        }
        root.addView(pillWrap, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        // handleOpacity is read as a percentage, so 40 gives an alpha of 0.4.
        dock.onStyleChanged = { pill.alpha = dock.handleOpacity / 100f }
        // 固定状态变化时先取消自动收起计时；固定且正在推流时显示坞。
        dock.onPinnedChanged = { on -> main.removeCallbacks(hideDock); if (on && streamW > 0) dock.show() }
        // Applies the current opacity once at startup, so the handle matches the setting before
        // any style change.
        pill.alpha = dock.handleOpacity / 100f

        setContentView(root)

        // TouchMapper gets the main handler, the surface view's bounds in root coordinates (which
        // lets it map touches onto the letterboxed video), a sender that forwards input through
        // the current client, and a callback that opens the home overlay.
        touch = TouchMapper(main,
            { RectF(surfaceView.left.toFloat(), surfaceView.top.toFloat(), surfaceView.right.toFloat(), surfaceView.bottom.toFloat()) },
            { kind, b, buttons, d, code, m, dx, dy -> client?.sendInput(kind, b, buttons, d, code, m, dx, dy) },
            { showHomeOverlay() })

        refreshConnectButton()

        // The surface lifecycle drives the session: creation starts the client, and destruction
        // stops it before the surface reference is dropped. The client reads the surface through a
        // lambda, so it always sees the current value.
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surface = holder.surface
                // 先声明 60fps 固定源帧率；流开始后再按实际帧率声明一次。
                holder.surface.setFrameRate(60f, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE)
                startClient()
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) { stopClient(); surface = null }
        })

        // Any re-layout of the root, such as rotation, recomputes the letterbox. The call is
        // posted so that layout params are not changed in the middle of a layout pass.
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (streamW > 0) main.post { applyLetterbox() }
        }

        // These gestures only apply when no stream is being controlled, because onTouchEvent
        // reaches the detector only in that case.
        gestures = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) { showConnectionDialog() }
            override fun onDoubleTap(e: MotionEvent): Boolean { toggleHud(); return true }
        })
    }

    // 长按坞中的项目 → 弹出菜单。
    private fun showItemMenu(item: JSONObject, anchor: View) {
        Log.i(TAG, "dock long-press: ${item.optString("title")}")
        // Keep the dock on screen while the menu is showing.
        main.removeCallbacks(hideDock)
        val id = item.optString("id")
        val title = item.optString("title").take(28)
        val running = item.optBoolean("running")
        val isApp = item.optString("kind") == "app"
        // Gravity.TOP opens the menu above the dock item that was long-pressed.
        val pm = PopupMenu(this, anchor, Gravity.TOP)
        // Item ids 1 to 6 are the cases of the when block below; minimize and quit are only
        // offered for running items.
        pm.menu.add(0, 1, 0, (if (running) "Switch to " else "Open ") + title)
        if (running) {
            // For items whose kind is not "app", the minimize and quit labels name Chrome instead
            // of the item title.
            pm.menu.add(0, 2, 1, if (isApp) "Minimize $title" else "Minimize Chrome")
            pm.menu.add(0, 3, 2, if (isApp) "Quit $title" else "Quit Chrome")
        }
        pm.menu.add(0, 4, 3, "Remove from dock")
        pm.menu.add(0, 5, 4, "Hide dock")
        pm.menu.add(0, 6, 5, "Sidekik home")
        pm.setOnMenuItemClickListener { mi ->
            when (mi.itemId) {
                1 -> { if (!dock.pinned) dock.hide(); client?.sendLaunch(id) }  // 启动后收起（已固定则保留）
                2 -> client?.sendAppAction("minimize", id)
                3 -> client?.sendAppAction("quit", id)
                // Removal sends the Mac the dock list minus this id. Nothing here calls setItems,
                // so the local dock changes only when a new list comes back through onDock.
                4 -> client?.sendDock(dock.itemsWithout(id).toString()) // remove = edit the dock
                5 -> { main.removeCallbacks(hideDock); dock.hide() }    // hide even when pinned
                6 -> showHomeOverlay()
            }
            // Returning true marks every menu click as handled.
            true
        }
        pm.setOnDismissListener {
            // Resume hiding the dock once the menu closes (unless pinned).
            if (dock.isVisible && !dock.pinned && dock.autoHideSeconds > 0)
                main.postDelayed(hideDock, dock.autoHideSeconds * 1000L)
        }
        pm.show()
    }

    // Ask the Mac for its app list; the reply opens a picker that edits the dock.
    private fun requestFavourites() {
        // A null client also fails this check, so the request is never sent without a live
        // connection.
        if (client?.connected != true) { Toast.makeText(this, "Connect to the Mac first", Toast.LENGTH_SHORT).show(); return }
        waitingForApps = true
        Toast.makeText(this, "Fetching apps from the Mac…", Toast.LENGTH_SHORT).show()
        client?.requestApps()
    }

    /**
     * Overlay mode marks the home view as covering a running video, unlike the status screen that
     * onStatus shows.
     */
    private fun showHomeOverlay() {
        dock.hide()
        home.setOverlay(true)
        home.refreshLink()
        home.visibility = View.VISIBLE
    }

    // 退回视频：隐藏主页覆盖层；坞已固定时重新显示。
    private fun hideHome() {
        // Nothing happens without a stream, because there would be no video behind the home view.
        if (streamW > 0) {
            home.visibility = View.GONE
            home.setOverlay(false)
            if (dock.pinned) dock.show()
        }
    }

    private fun showDock() {
        dock.show()
        main.removeCallbacks(hideDock)
        // A pinned dock, or autoHideSeconds of 0, never auto-hides. For example, 5 seconds posts
        // hideDock after 5000 ms.
        if (!dock.pinned && dock.autoHideSeconds > 0)
            main.postDelayed(hideDock, dock.autoHideSeconds * 1000L)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches are forwarded to the Mac only while a stream is showing and the client is
        // connected; otherwise the gesture detector gets them.
        if (streamW > 0 && client?.connected == true) {
            // 坞显示且未固定时，按下即收起坞，这次触摸不送给 Mac。
            if (event.actionMasked == MotionEvent.ACTION_DOWN) dockTouch = false
            if (dock.isVisible) {
                if (!dock.pinned && event.actionMasked == MotionEvent.ACTION_DOWN) {
                    dock.hide(); dockTouch = true; return true
                }
            }
            if (dockTouch) return true
            // 底边上滑呼出坞：只在底部 140dp 内开始的触点上判断。
            val dp = resources.displayMetrics.density
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // The edge zone is measured from the root's bottom. With density 2 and a root
                    // 1600px tall, a press below y = 1320 starts the check.
                    if (event.y > root.height - 140 * dp) {
                        // The press is copied with obtain because the framework can reuse the
                        // event object, and every path that drops this copy recycles it.
                        edgeDown = MotionEvent.obtain(event); return true
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    val d = edgeDown
                    if (d != null) {
                        val upward = d.y - event.y
                        val side = abs(event.x - d.x)
                        // The swipe must rise more than 70dp and be steeper than 1.5 times its
                        // sideways drift. At density 2, a rise of 150px with 40px of drift passes
                        // (150 > 140 and 150 > 60).
                        if (upward > 70 * dp && upward > 1.5f * side) {
                            d.recycle(); edgeDown = null
                            showDock(); return true
                        }
                        // Moving 24dp sideways or 24dp downward rules out a dock swipe: the held
                        // press is sent first, and then this move falls through to the mapper.
                        // While the gesture is still undecided, moves are swallowed.
                        if (side > 24 * dp || upward < -24 * dp) {
                            touch.handle(d); d.recycle(); edgeDown = null
                        } else return true
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // A tap inside the edge zone ends here: the held press is sent, and the
                    // release follows it just below.
                    edgeDown?.let { touch.handle(it); it.recycle(); edgeDown = null }
                }
            }
            // Events that none of the branches above consumed reach the Mac in their original
            // order.
            touch.handle(event)
            return true
        }
        if (gestures.onTouchEvent(event)) return true
        return super.onTouchEvent(event)
    }
    // 底边按下的事件副本；判明不是上滑后再补送给 Mac。
    private var edgeDown: MotionEvent? = null
    // Set by the press that hid the dock; the rest of that touch is withheld from the Mac too.
    private var dockTouch = false

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (streamW > 0 && client?.connected == true &&
            event.isFromSource(InputDevice.SOURCE_STYLUS)) {
            touch.hover(event); return true
        }
        return super.onGenericMotionEvent(event)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // The link settings from the intent are applied even if the restart check below is
        // skipped.
        val changed = link.applyIntent(intent)
        // Only intents that carry a link or host extra can restart the session.
        if (!intent.hasExtra("link") && !intent.hasExtra("host")) return
        // Only restart the stream when the current connection doesn't match
        // the requested transport.
        val label = client?.linkLabel ?: ""
        val connected = client?.connected == true
        // LINK_WIFI is matched by any label starting with "Wi-Fi". LINK_AUTO and LINK_USB are
        // matched only by a USB link, so an automatic-mode session over Wi-Fi restarts.
        val satisfied = connected && (if (link.mode == Proto.LINK_WIFI) label.startsWith("Wi-Fi") else label == "USB")
        Log.i(TAG, "intent: ${Link.modeName(link.mode)} host=${link.wifiHost} changed=$changed link=$label satisfied=$satisfied")
        refreshConnectButton()
        if (!satisfied) { stopClient(); startClient() }
    }

    // Keep the system bars hidden; a swipe from an edge shows them briefly.
    override fun onResume() { super.onResume(); hideSystemBars() }
    /**
     * System bars that a swipe revealed are hidden again whenever the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) hideSystemBars() }

    private fun hideSystemBars() {
        window.insetsController?.apply {
            hide(WindowInsets.Type.systemBars())
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    private fun applyBestDisplayMode(streamFps: Int = 60) {
        // Without a display, the mode request is skipped.
        val d = display ?: return
        if (streamFps <= 0) return  // 没有有效帧率 → 不动模式
        val cur = d.mode
        // 只在【当前分辨率】的模式里选：优先刷新率是流帧率整数倍的模式，
        // 没有就用该分辨率的全部模式；再取其中刷新率最高的。不跨分辨率切换。
        val same = d.supportedModes.filter { it.physicalWidth == cur.physicalWidth && it.physicalHeight == cur.physicalHeight }
        // Refresh rates are rounded before the modulo, so 119.88 Hz counts as 120. For a 60 fps
        // stream, 120 is aligned (120 % 60 = 0) and 90 is not (90 % 60 = 30).
        val aligned = same.filter { (it.refreshRate + 0.5f).toInt() % streamFps == 0 }
        // If there is no mode at the current resolution, nothing is requested.
        val best = (aligned.ifEmpty { same }).maxByOrNull { it.refreshRate } ?: return
        window.attributes = window.attributes.apply { preferredDisplayModeId = best.modeId }
        Log.i(TAG, "display mode ${best.physicalWidth}x${best.physicalHeight}@${best.refreshRate}")
    }

    /**
     * Reports the long side as width and the short side as height whatever the orientation, so a
     * portrait 1600x2560 panel gives 2560x1600. The rate is the highest across all supported
     * modes, not just the current resolution's. It assumes a display is attached.
     */
    private fun panel(): Triple<Int, Int, Int> {
        val m = display!!.mode
        val w = maxOf(m.physicalWidth, m.physicalHeight)
        val h = minOf(m.physicalWidth, m.physicalHeight)
        val hz = display!!.supportedModes.maxOf { it.refreshRate }.toInt()
        return Triple(w, h, hz)
    }

    private fun startClient() {
        if (client != null) return
        // These panel values go to the StreamClient constructor with the density and model.
        val (w, h, hz) = panel()
        val dpi = resources.displayMetrics.densityDpi
        // 上报给 Mac 的型号：Build.MODEL 为空时回退 Build.DEVICE。
        val model = Build.MODEL.takeIf { it.isNotBlank() } ?: Build.DEVICE
        Log.i(TAG, "panel ${w}x$h ${hz}Hz ${dpi} dpi mode=${Link.modeName(link.mode)} wifiHost=${link.wifiHost}:${link.port} model=$model")
        client = StreamClient(link, discovery, w, h, hz, dpi, model, { surface }, this).also { it.start() }
    }

    /**
     * Resetting streamW makes the UI behave as if no stream were running until onStreamStarted
     * fires again.
     */
    private fun stopClient() { client?.stop(); client = null; streamW = 0 }

    private fun toggleHud() {
        showHud = !showHud
        hudView.visibility = if (showHud && streamW > 0) View.VISIBLE else View.GONE
    }

    private fun refreshConnectButton() { home.refreshLink() }
    private fun refreshFound() {
        // With no summary, the text depends on whether discovery is still searching.
        val s = discovery.getSummary() ?: if (discovery.isSearching) "searching… (open Sidekik on the Mac, same Wi-Fi)" else "not searching"
        val line = "Mac on Wi-Fi: $s"
        foundLine?.text = line
        home.setFound(line)
    }

    private fun showConnectionDialog() {
        val dp = resources.displayMetrics.density
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * dp).toInt(), (8 * dp).toInt(), (24 * dp).toInt(), 0)
        }
        val group = RadioGroup(this)
        listOf(
            Proto.LINK_AUTO to "Automatic — USB when the cable is in, otherwise Wi-Fi",
            Proto.LINK_USB to "USB cable — lowest latency (needs USB debugging)",
            Proto.LINK_WIFI to "Wi-Fi — no cable, a little more latency",
        ).forEach { (m, label) ->
            group.addView(RadioButton(this).apply { id = 100 + m; text = label; isChecked = (m == link.mode); setPadding(0, (10 * dp).toInt(), 0, (10 * dp).toInt()) })
        }
        col.addView(group)

        val found = TextView(this).apply { setPadding(0, (16 * dp).toInt(), 0, (4 * dp).toInt()) }
        foundLine = found
        col.addView(found)

        val hostField = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            hint = "Mac IP for Wi-Fi (optional, found automatically)"
            setText(link.wifiHost ?: "")
        }
        col.addView(hostField)

        val connected = if (client?.connected == true) "Connected over ${client?.linkLabel}." else "Not connected."
        // Discovery is not started in USB-only mode.
        if (link.mode != Proto.LINK_USB) discovery.start()
        refreshFound()

        AlertDialog.Builder(this)
            .setTitle("Connection to Mac")
            .setMessage("$connected The choice is shared with the Mac's menu; the last change on either side wins.")
            .setView(col)
            .setPositiveButton("Connect") { _, _ ->
                val mode = group.checkedRadioButtonId - 100
                val host = hostField.text.toString().trim()
                // A loopback entry leaves the saved host as it was, and an empty field clears it.
                if (host.isNotEmpty() && !Link.isLoopback(host)) link.wifiHost = host
                else if (host.isEmpty()) link.wifiHost = null
                // The mode and the explicit flag change only when a different, valid mode was
                // chosen.
                if (mode in 0..2 && mode != link.mode) { link.mode = mode; link.explicit = true }
                refreshConnectButton()
                Log.i(TAG, "user picked ${Link.modeName(link.mode)} host=${link.wifiHost}")
                // Connect always restarts the session, even when nothing changed.
                stopClient(); startClient()
            }
            .setNegativeButton("Cancel", null)
            .setOnDismissListener { foundLine = null }
            .show()
    }

    private fun applyLetterbox() {
        // This guard avoids dividing by zero before a stream or a layout exists.
        if (streamW == 0 || root.width == 0) return
        val pw = root.width; val ph = root.height
        val w: Int; val h: Int
        // Aspect ratios are compared by cross-multiplying in Long to avoid overflow and rounding.
        // Root 2560x1600 with a 1920x1080 stream: 2764800 is not greater than 3072000, so w = 2560
        // and h = 2560*1080/1920 = 1440.
        if (pw.toLong() * streamH > ph.toLong() * streamW) { h = ph; w = ph * streamW / streamH }
        else { w = pw; h = pw * streamH / streamW }
        val lp = surfaceView.layoutParams as FrameLayout.LayoutParams
        // Layout params are reassigned only on a change, because this runs from the root's layout
        // listener and reassigning triggers another layout.
        if (lp.width != w || lp.height != h) { lp.width = w; lp.height = h; lp.gravity = Gravity.CENTER; surfaceView.layoutParams = lp }
    }

    // ---- StreamClient.Listener (results are posted to the main thread) ----
    override fun onStatus(text: String) {
        main.post {
            // The first line becomes the title and the rest the detail, so "A\nB\nC" gives "A" and
            // "B\nC"; a single line gives an empty detail.
            val p = text.split("\n", limit = 2); home.setStatus(p[0], if (1 < p.size) p[1] else "", false)
            // A status update turns the home view back into the full status screen and hides the
            // HUD, the handle and the dock. streamW is left as it is.
            home.setOverlay(false)
            home.visibility = View.VISIBLE; hudView.visibility = View.GONE
            pill.visibility = View.GONE
            dock.hide()
            refreshConnectButton(); refreshFound()
        }
    }
    // 坞数据以 JSON 字符串原样交给 DockSheet；lastDockJson 记下最新一份。
    override fun onDock(json: String) {
        main.post { lastDockJson = json; dock.setItems(json) }
    }
    override fun onApps(json: String) {
        main.post {
            // App lists that no requestFavourites asked for are ignored.
            if (!waitingForApps) return@post
            waitingForApps = false
            // The picker's result goes to the Mac as the new dock; the local dock follows when
            // onDock delivers it.
            dock.showPicker(json) { newDock -> client?.sendDock(newDock.toString()) }
        }
    }
    override fun onStreamStarted(width: Int, height: Int, fps: Int, info: String) {
        main.post {
            // streamW and streamH are set first, because applyLetterbox and the checks below
            // depend on them.
            streamW = width; streamH = height
            applyBestDisplayMode(fps)  // 按流的实际帧率选整数倍刷新率的屏幕模式
            // 渲染节奏也声明成流的帧率。
            surface?.setFrameRate(fps.toFloat(), Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE)
            applyLetterbox()
            // The detail is cut at the first " · c2." and then at the first " · OMX", so "1080p ·
            // c2.x" shows as "1080p".
            home.setStatus("Connected", info.substringBefore(" · c2.").substringBefore(" · OMX"), true)
            home.visibility = View.GONE
            pill.visibility = View.VISIBLE
            if (dock.pinned) dock.show()
            if (showHud) hudView.visibility = View.VISIBLE
            Toast.makeText(
                this,
                "Touch controls the Mac · swipe up for the dock · three-finger tap for Sidekik home",
                Toast.LENGTH_LONG,
            ).show()
            Log.i(TAG, "stream started $info")
        }
    }

    override fun onHud(text: String) {
        // While the HUD is off, incoming stats are dropped rather than stored.
        main.post { if (showHud) hudView.text = text }
    }
    override fun onError(text: String) {
        main.post {
            // Unlike onStatus, an error leaves the dock, the handle, the HUD and the overlay mode
            // as they were.
            home.setStatus("Something went wrong", text, false)
            home.visibility = View.VISIBLE
        }
    }
    override fun onLinkChanged() {
        main.post { refreshConnectButton() }
    }

    // Back: home overlay → video; unpinned dock → hide it; otherwise open the home overlay.
    override fun onBackPressed() {
        when {
            // Without a stream, Back falls through to the default Activity behaviour.
            streamW == 0 -> super.onBackPressed()
            home.visibility == View.VISIBLE -> hideHome()   // now overlaying video → back to video
            dock.isVisible && !dock.pinned -> dock.hide()
            else -> showHomeOverlay()
        }
    }
}
