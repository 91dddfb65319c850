/*
 * Exercises the home overlay: switching the link with its mode buttons, clearing the Wi-Fi
 * address, the pinned-dock switch, the overlay's buttons, and what each Back press closes.
 */
package com.garberia.tablet

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : Harness() {
    @Test fun modeButtonReconnectsOnTheNewSide() {
        launch("link" to "usb", "host" to "127.0.0.2")
        connectedOver("USB")
        click("Wi-Fi")
        connectedOver("Wi-Fi 127.0.0.2")
        // A mode picked on the overlay is recorded as chosen by hand.
        assertTrue(Link(activity).explicit)
    }

    @Test fun emptyIpFieldClearsTheSavedHost() {
        mac.close()
        launch("link" to "wifi", "host" to "127.0.0.3")
        val field = field<EditText>("hostEdit", home)
        assertEquals("127.0.0.3", field.text.toString())
        // Whitespace alone counts as empty and removes the saved address.
        field.setText("  ")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertNull(Link(activity).wifiHost)
    }

    @Test fun dockSettingsAreKeptAndTheOverlayButtonsWork() {
        launch("link" to "usb")
        streaming()
        (find("Keep the dock pinned") as Switch).isChecked = true
        // A new DockSheet reads pinned = true, so the switch's value is stored outside the dock
        // instance.
        assertTrue(DockSheet(activity, {}, {}, {}, {}).pinned)
        back()
        assertEquals(View.VISIBLE, home.visibility)
        click("Back to the Mac screen  →")
        assertEquals(View.GONE, home.visibility)
        assertTrue(dock.isVisible) // pinned
        back()
        click("↻  Refresh picture")
        awaitMac("mac: refresh")
        assertEquals(View.GONE, home.visibility)
    }

    @Test fun backKey() {
        launch("link" to "usb")
        streaming()
        back() // nothing covers the video: the home overlay
        assertEquals(View.VISIBLE, home.visibility)
        assertEquals(View.VISIBLE, field<View>("actionRow", home).visibility)
        back() // the overlay: back to the video
        assertEquals(View.GONE, home.visibility)
        (field<View>("pill").parent as View).performClick()
        back() // an unpinned dock: hidden
        assertFalse(dock.isVisible)
        assertEquals(View.GONE, home.visibility)
    }
}
