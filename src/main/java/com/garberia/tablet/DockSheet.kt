/*
 * Builds and drives a horizontal dock of favourite tiles, plus two dialogs: a settings sheet and a
 * favourites picker. The tiles come from a JSON array passed to setItems, and the dock redraws
 * whenever it receives new items or the icon size changes. Size, opacity, pinned and auto-hide
 * values live in shared preferences, so each property read goes straight to storage and each write
 * persists the value before it updates the view or calls its callback. The picker works on a copy
 * of the current items and returns the new selection through onSave; it never changes the dock
 * itself, so the caller has to feed the result back through setItems.
 */
package com.garberia.tablet

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/** Dock-style favourites bar. Tiles render from base64-encoded icons. */
class DockSheet(
    private val ctx: Context,
    private val onLaunch: (String) -> Unit,
    private val onEdit: () -> Unit,
    private val onConnection: () -> Unit, private val onStats: (Boolean) -> Unit,
) {
    /**
     * Set by the owner; a long press on a tile passes that tile's JSON object and its view here.
     */
    var onItemMenu: ((JSONObject, View) -> Unit)? = null
    val view = LinearLayout(ctx)

    /**
     * Parsed favourites, replaced as a whole by setItems; each element is read for id, kind,
     * target, title, icon and running.
     */
    private var items = JSONArray()
    private val dp = ctx.resources.displayMetrics.density
    private val prefs = ctx.getSharedPreferences("sm", android.content.Context.MODE_PRIVATE)

    /**
     * Turns the 20–100 opacity into an alpha and scales the corner radius with the icon size. At
     * the default 70, alpha is 70*255/100 = 178 and the stroke alpha is 178/4 = 44; at icon size
     * 56 the radius is 23.52 dp.
     */
    private fun applyStyle() {
        val a = (dockOpacity * 255 / 100).coerceIn(0, 255)
        bg.cornerRadius = iconSize * 0.42f * dp
        bg.setColor(Color.argb(a, 30, 30, 32))
        bg.setStroke((1 * dp).toInt(), Color.argb(a / 4, 255, 255, 255))
    }

    /**
     * Writing this property clamps the value to 40–96 and rebuilds every tile, because every tile
     * measurement is derived from it.
     */
    var iconSize: Int
        get() = prefs.getInt("dockIconSize", 56)
        set(v) { prefs.edit().putInt("dockIconSize", v.coerceIn(40, 96)).apply(); render() }

    /**
     * Writing this property only restyles the background drawable, with no rebuild of the tiles.
     */
    var dockOpacity: Int
        get() = prefs.getInt("dockOpacity", 70)
        set(v) { prefs.edit().putInt("dockOpacity", v.coerceIn(20, 100)).apply(); applyStyle() }

    /**
     * The dock does not use this value itself; it stores the value and notifies onStyleChanged.
     */
    var handleOpacity: Int
        get() = prefs.getInt("handleOpacity", 25)
        set(v) { prefs.edit().putInt("handleOpacity", v.coerceIn(0, 100)).apply(); onStyleChanged?.invoke() }
    var onStyleChanged: (() -> Unit)? = null  // called when the handle opacity changes

    /**
     * When pinned, tapping a tile does not hide the dock.
     */
    var pinned: Boolean
        get() = prefs.getBoolean("dockPinned", false)
        set(v) { prefs.edit().putBoolean("dockPinned", v).apply(); onPinnedChanged?.invoke(v) }
    var onPinnedChanged: ((Boolean) -> Unit)? = null

    /** Auto-hide delay in seconds. 0 = stay. */
    var autoHideSeconds: Int
        get() = prefs.getInt("dockAutoHide", 5)
        set(v) { prefs.edit().putInt("dockAutoHide", v.coerceIn(0, 30)).apply() }

    val isVisible get() = view.visibility == View.VISIBLE
    fun show() { view.visibility = View.VISIBLE }
    fun hide() { view.visibility = View.GONE }

    /** Items with this id dropped — a JSON copy with kind, target and title only. */
    fun itemsWithout(id: String): JSONArray {
        val out = JSONArray()
        for (i in 0 until items.length()) {
            val it = items.getJSONObject(i)
            if (it.optString("id") != id)
                out.put(JSONObject()
                    .put("kind", it.optString("kind"))
                    .put("target", it.optString("target"))
                    .put("title", it.optString("title")))
        }
        return out
    }

    /**
     * The drawable is shared by applyStyle and the dock background. It is declared before init so
     * it exists when init calls applyStyle.
     */
    private val bg = GradientDrawable()

    /**
     * The dock starts hidden and stays that way until show() is called.
     */
    init {
        view.orientation = LinearLayout.HORIZONTAL
        view.gravity = Gravity.CENTER
        view.background = bg
        view.visibility = View.GONE
        // consume taps on the bar background
        view.isClickable = true
        applyStyle()
        render()
    }

    /**
     * If the JSON does not parse, the list becomes empty and the dock shows its hint text instead
     * of tiles.
     */
    fun setItems(json: String) {
        items = try { JSONArray(json) } catch (e: Exception) { JSONArray() }
        render()
    }

    /**
     * Every measurement scales with iconSize. With a size of 56 and a density of 2, a tile is 112
     * px, the gap is 20 px, the inner padding is 17 px and the side padding is 10+17 = 27 px.
     */
    private fun render() {
        applyStyle()
        view.removeAllViews()
        val size = (iconSize * dp).toInt()
        val gap = (iconSize * 0.18f * dp).toInt()
        val innerPad = (iconSize * 0.16f * dp).toInt()
        view.setPadding(gap / 2 + innerPad, innerPad, gap / 2 + innerPad, innerPad)

        if (items.length() == 0) {
            val hint = TextView(ctx).apply {
                text = "No favourites · three-finger tap → Settings → Favourites"
                setTextColor(Color.LTGRAY)
                textSize = 13f
                setPadding(gap, size / 3, gap, size / 3)
            }
            view.addView(hint); return
        }

        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val cell = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(gap / 2, 0, gap / 2, 0)
            }
            val icon = ImageView(ctx)
            val b64 = item.optString("icon")
            // Tiles without an icon string fall back to a stock framework drawable.
            if (b64.isNotEmpty()) {
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                icon.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
            } else {
                icon.setImageResource(android.R.drawable.ic_menu_compass)
            }
            icon.scaleType = ImageView.ScaleType.FIT_CENTER
            cell.addView(icon, LinearLayout.LayoutParams(size, size))
            // URL tiles show their title, truncated, under the icon.
            if (item.optString("kind") == "url") {
                val label = TextView(ctx).apply {
                    text = item.optString("title").take(10)
                    setTextColor(Color.WHITE)
                    // The label size follows the icon size; 56/6 gives about 9.3 sp, and the value
                    // is clamped to the range 8–12.
                    textSize = (iconSize / 6f).coerceIn(8f, 12f)
                    gravity = Gravity.CENTER
                }
                cell.addView(label)
            }

            // A dot is added under every tile. It is transparent when the item is not running, so
            // all tiles keep the same height.
            val dot = View(ctx).apply {
                val gd = GradientDrawable().apply { shape = GradientDrawable.OVAL
                    setColor(if (item.optBoolean("running")) Color.parseColor("#E0E0E0") else Color.TRANSPARENT) }
                background = gd
            }
            cell.addView(dot, LinearLayout.LayoutParams((3.5f * dp).toInt(), (3.5f * dp).toInt()).apply {
                topMargin = (3 * dp).toInt()
            })

            cell.isClickable = true
            // The tile hides the dock first unless it is pinned, then launches by the item's id.
            cell.setOnClickListener { if (!pinned) hide(); onLaunch(item.optString("id")) }
            // Returning true consumes the long press, so the tap listener does not also fire.
            cell.setOnLongClickListener { v -> onItemMenu?.invoke(item, v); true }
            view.addView(cell)
        }
    }

    /** Settings sheet for this dock (opened from the three-finger tap menu). */
    fun showSettings() {
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((24 * dp).toInt(), (4 * dp).toInt(), (24 * dp).toInt(), (8 * dp).toInt())
        }
        // The click handlers below capture this variable, not its value, so they can dismiss the
        // dialog once it has been assigned after show().
        var shown: android.app.AlertDialog? = null
        settingsHeader(col, "DOCK")
        col.addView(Button(ctx).apply {
            text = "Favourites… (apps and Chrome tabs)"
            setOnClickListener { shown?.dismiss(); onEdit() }
        })
        col.addView(Switch(ctx).apply {
            text = "Keep the dock pinned (always visible)"
            // The switch is checked before the listener is attached, so setting its initial state
            // does not write the pinned value again.
            isChecked = pinned
            setPadding(0, (8 * dp).toInt(), 0, (4 * dp).toInt())
            setOnCheckedChangeListener { _, on -> pinned = on }
        })
        settingsSlider(col, "Icon size", " dp", 40, iconSize, 96) { iconSize = it }
        settingsSlider(col, "Dock background", "%", 20, dockOpacity, 100) { dockOpacity = it }
        settingsSlider(col, "Bottom bar visibility", "%", 0, handleOpacity, 100) { handleOpacity = it }
        settingsSlider(col, "Auto-hide after", " s (0 = stay)", 0, autoHideSeconds, 30) {
            autoHideSeconds = it
        }
        col.addView(TextView(ctx).apply {
            text = "Open the dock: swipe up from near the bottom edge or tap the bottom bar. " +
                "Three-finger tap opens these settings."
            textSize = 12f
            alpha = 0.7f
            setPadding(0, (8 * dp).toInt(), 0, 0)
        })
        settingsHeader(col, "CONNECTION")
        col.addView(Button(ctx).apply {
            text = "Connection to Mac… (USB / Wi-Fi)"
            setOnClickListener { shown?.dismiss(); onConnection() }
        })
        settingsHeader(col, "DIAGNOSTICS")
        col.addView(Switch(ctx).apply {
            text = "Show stream stats overlay"
            // The value is read through the owner-supplied lambda because this class does not
            // track whether the stats overlay is visible.
            isChecked = this@DockSheet.statsShown()
            setOnCheckedChangeListener { _, on -> onStats(on) }
        })
        shown = android.app.AlertDialog.Builder(ctx)
            .setTitle("Sidekik settings")
            .setView(android.widget.ScrollView(ctx).also { it.addView(col) })
            .setPositiveButton("Done", null)
            .show()
    }

    /** Asked by the settings sheet for the initial state of the stats toggle. */
    var statsShown: () -> Boolean = { false }

    private fun settingsHeader(col: LinearLayout, t: String) {
        col.addView(TextView(ctx).apply {
            text = t
            textSize = 12f
            setTypeface(null, android.graphics.Typeface.BOLD)
            alpha = 0.7f
            setPadding(0, (18 * dp).toInt(), 0, (4 * dp).toInt())
        })
    }

    /**
     * A SeekBar starts at zero, so the range is shifted by min. For the range 40–96 with value 56,
     * the bar max is 56 and the progress is 16; progress 20 reports 60.
     */
    private fun settingsSlider(col: LinearLayout, label: String, unit: String, min: Int, value: Int,
                                max: Int, onChange: (Int) -> Unit) {
        val bar = SeekBar(ctx)
        val title = TextView(ctx).apply { setPadding(0, (8 * dp).toInt(), 0, 0) }
        fun label(v: Int) { title.text = "$label: $v$unit" }
        label(value)
        bar.max = max - min
        bar.progress = value - min
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // The label follows every change, but onChange runs only for changes made by the user.
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                label(min + p)
                if (fromUser) onChange(min + p)
            }
            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
        col.addView(title); col.addView(bar)
    }

    /**
     * Favourites editor: a checklist of Chrome tabs and Mac apps in one list;
     * the user ticks up to 6 and saves.
     */
    fun showPicker(appsJson: String, onSave: (JSONArray) -> Unit) {
        // If the input does not parse, the picker shows no tabs and no apps, but the URL box still
        // works.
        val apps = try { JSONObject(appsJson) } catch (e: Exception) { JSONObject() }
        // Preselect what's already on the dock, keyed by item id.
        val chosen = LinkedHashMap<String, JSONObject>()
        for (i in 0 until items.length()) {
            val it = items.getJSONObject(i)
            chosen[it.optString("id")] = JSONObject()
                .put("kind", it.optString("kind")).put("target", it.optString("target"))
                .put("title", it.optString("title"))
        }
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding((20*dp).toInt(), 0, (20*dp).toInt(), 0) }
        val countView = TextView(ctx).apply { setPadding((20*dp).toInt(), (8*dp).toInt(), 0, 0) }
        // This is the limit of 6 that the checkbox listener and the Save handler both enforce.
        fun refreshCount() { countView.text = "${chosen.size} of 6 selected" }

        // Chrome tabs open now, then a free-text box to add any URL.
        val tabs = apps.optJSONArray("tabs") ?: JSONArray()
        if (tabs.length() > 0) {
            header(col, "Chrome tabs open now")
            for (i in 0 until tabs.length()) {
                val t = tabs.getJSONObject(i)
                // The key is built from the URL, so a tab whose URL is already a key is shown
                // pre-ticked and never stored twice.
                val key = "url:${t.optString("url")}"
                val label = t.optString("title").ifBlank { t.optString("url") }
                row(col, chosen, countView, key, label, t.optString("url"), null,
                    JSONObject().put("kind", "url").put("target", t.optString("url"))
                        .put("title", t.optString("title").ifBlank { t.optString("url") }))
            }
        }
        header(col, "Add a website")
        val urlBox = EditText(ctx).apply {
            hint = "https://… (opens or switches to it in Chrome)"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        col.addView(urlBox)

        // Mac apps.
        header(col, "Mac apps")
        val appList = apps.optJSONArray("apps") ?: JSONArray()
        for (i in 0 until appList.length()) {
            val a = appList.getJSONObject(i)
            // App rows are keyed by bundle id. They show "running" as a subtitle and carry their
            // icon for display only; the icon is not stored in the saved item.
            val bid = a.optString("bundleId")
            row(col, chosen, countView, "app:$bid", a.optString("title"),
                if (a.optBoolean("running")) "running" else null, a.optString("icon"),
                JSONObject().put("kind", "app").put("target", bid).put("title", a.optString("title")))
        }

        refreshCount()
        val wrapper = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; addView(countView); addView(android.widget.ScrollView(ctx).also { it.addView(col) }) }
        android.app.AlertDialog.Builder(ctx).setTitle("Favourites").setView(wrapper)
            .setPositiveButton("Save") { _, _ ->
                // Include a typed-in URL (if any) before persisting.
                val typed = urlBox.text.toString().trim()
                if (typed.isNotEmpty() && chosen.size < 6) {
                    val url = if ("://" in typed) typed else "https://$typed"
                    chosen["url:$url"] = JSONObject().put("kind", "url").put("target", url)
                        .put("title", url.removePrefix("https://").removePrefix("http://").take(24))
                }
                // The chosen items are handed to onSave and the dock is left unchanged.
                onSave(JSONArray(chosen.values.toList()))
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * This builds one checkbox row; it shares the chosen map and the counter with every other row
     * in the picker.
     */
    private fun row(col: LinearLayout, chosen: LinkedHashMap<String, JSONObject>, countView: TextView,
                    key: String, label: String, subtitle: String?, iconB64: String?, item: JSONObject) {
        val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        val check = CheckBox(ctx).apply {
            isChecked = chosen.containsKey(key)
            setOnCheckedChangeListener { _, on ->
                if (on) { if (chosen.size >= 6) isChecked = false else chosen[key] = item }
                else chosen.remove(key)
                countView.text = "${chosen.size} of 6 selected"
            }
        }
        row.addView(check)
        if (!iconB64.isNullOrEmpty()) {
            val bytes = Base64.decode(iconB64, Base64.DEFAULT)
            row.addView(ImageView(ctx).apply { setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) },
                LinearLayout.LayoutParams((32*dp).toInt(), (32*dp).toInt()).apply { rightMargin = (12*dp).toInt() })
        }
        val texts = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        texts.addView(TextView(ctx).apply { text = label; textSize = 15f })
        if (subtitle != null) texts.addView(TextView(ctx).apply { text = subtitle; textSize = 11f; maxLines = 1 })
        row.addView(texts)
        // Tapping anywhere on the row toggles the box, which goes through the same limit check.
        row.setOnClickListener { check.toggle() }
        col.addView(row)
    }

    /**
     * This is the section heading used in the picker; the settings sheet uses settingsHeader
     * instead.
     */
    private fun header(col: LinearLayout, t: String) {
        col.addView(TextView(ctx).apply { text = t; textSize = 13f; setTypeface(null, android.graphics.Typeface.BOLD)
            setPadding(0, (16*dp).toInt(), 0, (6*dp).toInt()) })
    }
}
