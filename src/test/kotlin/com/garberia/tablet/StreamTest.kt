/*
 * Tests the video path end to end against the server: frames decoded and acknowledged, a
 * mid-stream restart that changes geometry and display mode, decoder reuse, and the stats overlay.
 */
package com.garberia.tablet

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class StreamTest : Harness() {
    /**
     * The client's current decoder, read through two private fields.
     */
    private fun decoder() = field<VideoDecoder?>("decoder", field<StreamClient>("client")!!)

    @Test fun framesAreDecodedRenderedAndAcked() {
        launch("link" to "usb")
        streaming()
        assertEquals("2560×1600 @60 H.264 · USB", detail())
        waitFor("acks") { mac.acked.size >= 10 }
        // Every acknowledged frame is one the server sent.
        assertTrue(mac.sent.containsAll(mac.acked))
        // 60 fps fits the panel's 120 Hz mode best.
        assertEquals(3, activity.window.attributes.preferredDisplayModeId)
    }

    @Test fun helloMidStreamAdoptsTheNewGeometry() {
        launch("link" to "usb")
        streaming()
        mac.command("restart 1600 1200 45")
        waitFor("new stream") { field<Int>("streamW") == 1600 }
        // A 1600 × 1200 picture letterboxed into the 2560 × 1600 screen keeps the full height, so
        // its width is 1600 × 1600 / 1200 = 2133.
        waitFor("letterbox") { field<android.view.SurfaceView>("surfaceView").width == 2133 }
        assertEquals(1600, field<android.view.SurfaceView>("surfaceView").height)
        assertEquals(2, activity.window.attributes.preferredDisplayModeId) // 90 Hz for 45 fps
    }

    @Test fun sameConfigKeepsTheDecoderNewGeometryRebuildsIt() {
        launch("link" to "usb")
        streaming()
        val first = decoder()
        back()
        click("↻  Refresh picture")
        awaitMac("mac: refresh")
        val n = mac.acked.size
        waitFor("frames after the refresh") { mac.acked.size > n + 5 }
        // A refresh with the same configuration keeps the very same decoder object.
        assertSame(first, decoder())
        mac.command("restart 1280 800 60")
        waitFor("rebuilt") { decoder()?.width == 1280 }
        assertNotSame(first, decoder())
    }

    @Test fun pingsStatsAndHud() {
        launch("link" to "usb")
        streaming()
        awaitMac("mac: pong rtt")
        awaitMac("mac: stats fps=")
        (find("Show stream stats overlay") as android.widget.Switch).isChecked = true
        val hud = field<android.widget.TextView>("hudView")
        waitFor("hud") { hud.visibility == View.VISIBLE && hud.text.contains(" fps · out ") }
        // The overlay names the decoder in use.
        assertTrue(hud.text.contains(com.garberia.stubs.DeviceHost.DECODER))
    }
}
