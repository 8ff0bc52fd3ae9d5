package app.motion

import android.graphics.Bitmap
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.util.Log

/**
 * Reads the frames of one video: one at a time through the retriever, or all of them in a single
 * decoding pass.
 */
class VideoFrameExtractor(private val retriever: MediaMetadataRetriever, private val videoPath: String) {

    companion object {
        private const val TIMEOUT_US = 10_000L
        // Rounds in a row in which the codec takes and gives nothing before the pass gives up.
        private const val MAX_IDLE_TRIES = 100
    }

    fun getFrameAtMs(timeMs: Long): Bitmap? =
        retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST)

    /**
     * Decodes [videoPath] once and hands [onFrame] the first frame at or after each step time below
     * [durationMs], with that step time. The callee owns the bitmap. Returns how many frames were
     * handed on; 0 when the video can't be decoded this way.
     */
    fun extractSequentialFrames(stepMs: Long, durationMs: Long, onFrame: (Long, Bitmap) -> Unit): Int {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        var handed = 0
        try {
            extractor.setDataSource(videoPath)
            val format = extractor.selectFirstTrack("video/") ?: return 0
            format.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
            )
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()

            val info = MediaCodec.BufferInfo()
            var nextMs = 0L
            var inputDone = false
            var idleTries = 0
            while (nextMs < durationMs && idleTries < MAX_IDLE_TRIES) {
                idleTries++
                if (!inputDone) {
                    codec.queueNextSample(extractor, TIMEOUT_US)?.let { ended ->
                        inputDone = ended
                        idleTries = 0
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (outIndex < 0) continue
                idleTries = 0
                val timeMs = info.presentationTimeUs / 1000
                if (info.size > 0 && timeMs >= nextMs) {
                    // No image means no YUV output to read: the caller falls back to the retriever.
                    val image = codec.getOutputImage(outIndex) ?: return handed
                    // One decoded frame serves every step time it is the first frame at or after.
                    while (nextMs <= timeMs && nextMs < durationMs) {
                        onFrame(nextMs, yuvToBitmap(image))
                        handed++
                        nextMs += stepMs
                    }
                    image.close()
                }
                codec.releaseOutputBuffer(outIndex, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        } catch (e: Exception) {
            Log.w("VideoFrameExtractor", "sequential decode failed after $handed frames", e)
        } finally {
            try {
                codec?.stop()
                codec?.release()
            } catch (_: Exception) {
            }
            extractor.release()
        }
        return handed
    }

    /** YUV_420_888 to ARGB (BT.601). */
    private fun yuvToBitmap(image: Image): Bitmap {
        val width = image.width
        val height = image.height
        val (yPlane, uPlane, vPlane) = image.planes
        val argb = IntArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                val y = yPlane.buffer.get(row * yPlane.rowStride + col * yPlane.pixelStride).toInt() and 0xFF
                val u = (uPlane.buffer.get((row / 2) * uPlane.rowStride + (col / 2) * uPlane.pixelStride).toInt() and 0xFF) - 128
                val v = (vPlane.buffer.get((row / 2) * vPlane.rowStride + (col / 2) * vPlane.pixelStride).toInt() and 0xFF) - 128
                val r = (y + 1.402f * v).toInt().coerceIn(0, 255)
                val g = (y - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
                val b = (y + 1.772f * u).toInt().coerceIn(0, 255)
                argb[row * width + col] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
    }
}

/** Selects the first track whose type starts with mimePrefix and returns its format, or null. */
fun MediaExtractor.selectFirstTrack(mimePrefix: String): MediaFormat? {
    val track = (0 until trackCount).firstOrNull {
        getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true
    } ?: return null
    selectTrack(track)
    return getTrackFormat(track)
}

/**
 * Queues the extractor's next sample into this decoder, or the end of the stream when there is none
 * or it lies past endUs. Returns null when no input buffer was free, else whether the input is done.
 */
fun MediaCodec.queueNextSample(extractor: MediaExtractor, timeoutUs: Long, endUs: Long = Long.MAX_VALUE): Boolean? {
    val index = dequeueInputBuffer(timeoutUs)
    if (index < 0) return null
    val size = extractor.readSampleData(getInputBuffer(index)!!, 0)
    if (size < 0 || extractor.sampleTime > endUs) {
        queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        return true
    }
    queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
    extractor.advance()
    return false
}
