/*
 * Covers the dock sheet built from the dock list the server sends. The tests check the tiles and
 * their icons, launching from a tile, the running dot, the long-press menu, the favourites picker
 * and what it saves, and the refusal when no server is connected. The dock's state is read from
 * its private items array, one JSON object per tile.
 */
package com.garberia.tablet

import android.app.AlertDialog
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

class DockTest : Harness() {
    private fun item(kind: String, target: String, title: String, running: Boolean = false) =
        JSONObject().put("kind", kind).put("target", target).put("title", title).put("running", running)
    /**
     * The dock's private JSON list, read by reflection; tile(i) is the dock view's i-th child.
     */
    private fun items() = field<JSONArray>("items", dock)
    private fun tile(i: Int) = dock.view.getChildAt(i) as LinearLayout

    private fun streamWithDock(vararg items: JSONObject) {
        launch("link" to "usb")
        streaming()
        mac.setDock(JSONArray(items.toList()))
        waitFor("dock") { items().length() == items.size }
    }

    @Test fun tilesLaunchAndTheBottomBar() {
        launch("link" to "usb")
        streaming()
        assertTrue(find("No favourites · three-finger tap → Settings → Favourites", dock.view) != null)
        mac.setDock(JSONArray(listOf(item("app", "com.apple.finder", "Finder"), item("url", "https://example.com/", "Example Domain"))))
        waitFor("tiles") { items().length() == 2 }
        assertTrue((tile(0).getChildAt(0) as ImageView).drawable is BitmapDrawable)
        // Titles are shortened: "Example Domain" shows as its first ten characters.
        assertTrue(find("Example Do", tile(1)) != null)
        (field<View>("pill").parent as View).performClick()
        // The pill's parent is the tap target that opens the dock.
        assertTrue(dock.isVisible)
        tile(0).performClick()
        assertEquals("mac: launch app:com.apple.finder", awaitMac("mac: launch"))
        // A launch hides the unpinned dock at once; the running dot is only waited for afterwards.
        assertFalse(dock.isVisible)
        waitFor("running dot") { items().getJSONObject(0).optBoolean("running") }
        (field<View>("pill").parent as View).performClick()
        // Reopened and left alone, an unpinned dock hides itself within 8 s.
        waitFor("auto-hide", 8) { !dock.isVisible }
    }

    @Test fun itemMenuMinimizeQuitRemove() {
        streamWithDock(item("app", "com.apple.Terminal", "Terminal", true), item("url", "https://example.com/", "Example"))
        fun menu(id: Int) {
            tile(0).performLongClick()
            val pm: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(pm).onMenuItemClickListener.onMenuItemClick(pm.menu.findItem(id))
        }
        // Menu item ids 2, 3 and 4 are minimize, quit and remove, as the messages checked below
        // show.
        menu(2)
        assertEquals("mac: minimize app:com.apple.Terminal", awaitMac("mac: minimize"))
        menu(3)
        assertEquals("mac: quit app:com.apple.Terminal", awaitMac("mac: quit"))
        waitFor("not running") { !items().getJSONObject(0).optBoolean("running") }
        menu(4)
        waitFor("removed") { items().length() == 1 }
        // A saved item's id is its kind and its target joined by a colon.
        assertEquals("url:https://example.com/", items().getJSONObject(0).getString("id"))
    }

    @Test fun favouritesPickerSavesTheDock() {
        launch("link" to "usb")
        streaming()
        click("★  Choose favourites")
        // The app asks the server for its app list before the picker is shown.
        awaitMac("mac: list apps")
        waitFor("picker") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        (find("Finder", picker.window!!.decorView)!!.parent.parent as View).performClick()
        (find("Weather", picker.window!!.decorView)!!.parent.parent as View).performClick()
        (first(picker.window!!.decorView) { it is EditText } as EditText).setText("news.example.net")
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("saved") { items().length() == 3 }
        assertEquals(listOf("app:com.apple.finder", "url:https://weather.example.org/today", "url:https://news.example.net"),
            (0 until 3).map { items().getJSONObject(it).getString("id") })
    }

    @Test fun favouritesNeedTheMac() {
        mac.close()
        launch("link" to "usb")
        click("★  Choose favourites")
        // With the server closed before launch, opening the picker is refused with a toast.
        assertEquals("Connect to the Mac first", ShadowToast.getTextOfLatestToast())
    }
}
