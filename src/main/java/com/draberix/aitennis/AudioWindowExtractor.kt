package com.draberix.aitennis

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import app.motion.queueNextSample
import app.motion.selectFirstTrack
import java.io.ByteArrayOutputStream
import java.nio.ByteOrder

/**
 * Decodes the audio between two times into mono 16-bit PCM (little-endian bytes, since Flutter's
 * codec has no short arrays).
 */
object AudioWindowExtractor {

    private const val TIMEOUT_US = 10_000L
    private const val MAX_IDLE_TRIES = 100

    class AudioWindow(val hasAudio: Boolean, val sampleRate: Int, val pcm16: ByteArray, val startMs: Long)

    fun extract(videoPath: String, startMs: Long, endMs: Long): AudioWindow {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(videoPath)
            val format = extractor.selectFirstTrack("audio/") ?: return AudioWindow(false, 0, ByteArray(0), startMs)
            extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()

            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val pcm = ByteArrayOutputStream()
            var firstUs = -1L
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var done = false
            var idleTries = 0
            while (!done && idleTries < MAX_IDLE_TRIES) {
                idleTries++
                if (!inputDone) {
                    codec.queueNextSample(extractor, TIMEOUT_US)?.let { ended ->
                        inputDone = ended
                        idleTries = 0
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    sampleRate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    continue
                }
                if (outIndex < 0) continue
                idleTries = 0
                val buffer = codec.getOutputBuffer(outIndex)!!.order(ByteOrder.LITTLE_ENDIAN)
                // Each frame holds one 16-bit sample per channel; its time follows the buffer's.
                for (frame in 0 until info.size / (2 * channels)) {
                    val timeUs = info.presentationTimeUs + frame * 1_000_000L / sampleRate
                    if (timeUs < startMs * 1000) continue
                    if (timeUs >= endMs * 1000) {
                        done = true
                        break
                    }
                    if (firstUs < 0) firstUs = timeUs
                    var sum = 0
                    for (channel in 0 until channels) {
                        sum += buffer.getShort(info.offset + (frame * channels + channel) * 2).toInt()
                    }
                    val mono = sum / channels
                    pcm.write(mono and 0xFF)
                    pcm.write((mono shr 8) and 0xFF)
                }
                codec.releaseOutputBuffer(outIndex, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) done = true
            }
            return AudioWindow(true, sampleRate, pcm.toByteArray(), if (firstUs < 0) startMs else firstUs / 1000)
        } finally {
            try {
                codec?.stop()
                codec?.release()
            } catch (_: Exception) {
            }
            extractor.release()
        }
    }
}
