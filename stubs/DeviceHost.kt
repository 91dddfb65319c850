// Stand-in for the tablet that hosts the app: Robolectric plays the device, and this file does
// only what the device itself would do for MainActivity — display modes, one registered video
// decoder, a Surface for the SurfaceView, a running main looper and the log on the terminal.
// It holds no app logic; the tests and the run command (RunApp) share it.
package com.garberia.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.os.Looper
import android.view.Display
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import com.garberia.tablet.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView
import java.time.Duration

object DeviceHost {
    const val DECODER = "c2.tablet.avc.decoder"

    /** The tablet as it is before the app starts: its panel's modes and its H.264 decoder. */
    fun prepare() {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            Display.Mode(1, 2560, 1600, 60f), Display.Mode(2, 2560, 1600, 90f), Display.Mode(3, 2560, 1600, 120f))
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(DECODER).setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setIsEncoder(false).setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface))
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                    profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel52 }))
                .build())
            .build())
        // The registered decoder only copies each input buffer, of at most 65536 bytes, to its
        // output; a real H.264 decoder on the tablet outputs decoded pictures or renders them to
        // the Surface instead.
        ShadowMediaCodec.addDecoder(DECODER,
            ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output -> output.put(input) })
    }

    /** Launch MainActivity as the launcher or `am start` does, then give its SurfaceView a surface. */
    fun launch(vararg extras: Pair<String, Any>): ActivityController<MainActivity> {
        val c = Robolectric.buildActivity(MainActivity::class.java, intent(*extras)).setup()
        giveSurface(c.get())
        return c
    }

    fun intent(vararg extras: Pair<String, Any>) = Intent(Intent.ACTION_MAIN).apply {
        setClassName("com.garberia.tablet", MainActivity::class.java.name)
        extras.forEach { (k, v) -> if (v is Int) putExtra(k, v) else putExtra(k, v.toString()) }
    }

    fun giveSurface(a: Activity) {
        val view = find(a.window.decorView)!!
        val surface = Surface(SurfaceTexture(0))
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() { override fun getSurface() = surface }
        shadowOf(view).fakeSurfaceHolder.callbacks.toList().forEach {
            it.surfaceCreated(holder); it.surfaceChanged(holder, PixelFormat.RGBA_8888, view.width, view.height)
        }
    }

    /** The window goes away: the SurfaceView's surface is destroyed. */
    fun removeSurface(a: Activity) {
        val view = find(a.window.decorView)!!
        shadowOf(view).fakeSurfaceHolder.let { h -> h.callbacks.toList().forEach { it.surfaceDestroyed(h) } }
    }

    private fun find(v: View): SurfaceView? = v as? SurfaceView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** Keep the main looper running for a moment, its clock in step with the wall clock. */
    fun pump(ms: Long = 10) {
        // Main-thread work posted by the app runs only inside this idleFor call, unlike on a
        // device, whose main looper keeps running between calls without being driven.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(ms)
    }
}
