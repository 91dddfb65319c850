/*
 * Builds and starts one MediaCodec in the constructor. The format gets the codec-specific data
 * and, where supported, low latency; the codec is then configured with the surface and started,
 * and only after that does the drain thread start. feed and drainLoop run on different threads and
 * share only the codec, stats and the volatile running flag. release stops the loop first and then
 * the codec.
 */
package com.garberia.tablet

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer

/**
 * One hardware decoder for the stream (H.264 or HEVC), rendering straight to [surface].
 * Frames go in through [feed] on the network thread; a drain thread releases each decoded
 * frame to the surface and reports it through [onRendered].
 */
class VideoDecoder(
    surface: Surface,
    val mime: String,
    val width: Int,
    val height: Int,
    csd: ByteArray,
    private val stats: Stats,
    private val onRendered: (Long) -> Unit,
) {
    private val format = MediaFormat.createVideoFormat(mime, width, height)
    // The device's decoder for this format, by name; any decoder of the type where none matches.
    private val codec = MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format)
        ?.let { MediaCodec.createByCodecName(it) } ?: MediaCodec.createDecoderByType(mime)
    val name: String = codec.name ?: mime
    val lowLatencySupported: Boolean
    @Volatile private var running = true
    private val drain: Thread

    init {
        try {
            lowLatencySupported = codec.codecInfo.getCapabilitiesForType(mime)
                .isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)
            if (csd.isNotEmpty()) format.setByteBuffer("csd-0", ByteBuffer.wrap(csd))
            if (lowLatencySupported) format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            codec.configure(format, surface, null, 0)
            codec.start()
        } catch (e: Exception) {
            // If configure or start fails, the codec is released before the error goes up, so no
            // decoder stays held by an object that was never built.
            codec.release(); throw e
        }
        drain = Thread({ drainLoop() }, "sm-decode").also { it.start() }
    }

    /** Queue one access unit; a decoder with no free input buffer in time counts a stall. */
    fun feed(buf: ByteArray, size: Int, ptsUs: Long, keyframe: Boolean) {
        // Waits up to 20 ms for a free input buffer; on a timeout the access unit is dropped and
        // only counted.
        val i = codec.dequeueInputBuffer(20_000)
        if (i < 0) { stats.inputStalls++; return }
        codec.getInputBuffer(i)!!.apply { clear(); put(buf, 0, size) }
        // Recorded before queueing, so Stats can pair it with the onRendered call carrying the
        // same timestamp.
        stats.onQueued(ptsUs)
        codec.queueInputBuffer(i, 0, size, ptsUs, if (keyframe) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
    }

    private fun drainLoop() {
        val info = MediaCodec.BufferInfo()
        try {
            while (running) {
                // The 10 ms timeout bounds how long the loop takes to see running = false.
                // Negative codes, such as try-again or format-changed, are skipped.
                val i = codec.dequeueOutputBuffer(info, 10_000)
                if (i < 0) continue
                codec.releaseOutputBuffer(i, true)
                stats.onRendered(info.presentationTimeUs)
                onRendered(info.presentationTimeUs)
            }
        } catch (e: IllegalStateException) {
            // The codec was stopped under us: release() is under way.
        }
    }

    fun release() {
        if (!running) return
        running = false
        // The join of up to 500 ms lets the loop leave before stop runs. Errors from stop are
        // ignored so that release always runs.
        drain.join(500)
        try { codec.stop() } catch (e: Exception) { }
        codec.release()
    }
}
