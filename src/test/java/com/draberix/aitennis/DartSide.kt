package com.draberix.aitennis

import android.graphics.BitmapFactory
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The Dart side's part: a video in Robolectric's media stand-ins, and calls over the channel. */
object DartSide {
    const val CHANNEL = "com.draberix.analysis/pose"
    const val AUDIO_SAMPLE_RATE = 16000

    class Reply {
        @Volatile var done = false
        var value: Any? = null
        var code: String? = null
        var message: String? = null
        var notImplemented = false

        override fun toString(): String = when {
            notImplemented -> "not implemented"
            code != null -> "error $code: $message"
            else -> show(value)
        }

        private fun show(value: Any?): String = when (value) {
            is ByteArray -> "${value.size} bytes: " + value.take(16).joinToString(" ") { "%02x".format(it) }
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
            else -> value.toString()
        }
    }

    /**
     * Loads PNG frames, keyed by their time in ms, as the video at videoPath. Each frame stands for
     * the video until the next one's time, the last one as long as the one before it. The frames'
     * bytes become the extractor's video track, and pcm16 (little-endian) its audio track.
     */
    fun loadVideo(videoPath: String, pngFrames: Map<Long, ByteArray>, pcm16: ByteArray? = null, channels: Int = 1) {
        val times = pngFrames.keys.sorted()
        val durationMs = if (times.size > 1) 2 * times.last() - times[times.size - 2] else times.last() + 1
        for ((i, timeMs) in times.withIndex()) {
            val png = pngFrames.getValue(timeMs)
            val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
            for (ms in timeMs until (times.getOrNull(i + 1) ?: durationMs)) {
                ShadowMediaMetadataRetriever.addFrame(videoPath, ms * 1000, bitmap)
            }
        }
        val first = pngFrames.getValue(times.first()).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "$durationMs")
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "${first.width}")
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "${first.height}")
        ShadowMediaMetadataRetriever.addMetadata(videoPath, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes")
        val source = DataSource.toDataSource(videoPath)
        val videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, first.width, first.height)
        ShadowMediaExtractor.addTrack(source, videoFormat, times.flatMap { pngFrames.getValue(it).asList() }.toByteArray())
        if (pcm16 != null) {
            val audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, AUDIO_SAMPLE_RATE, channels)
            ShadowMediaExtractor.addTrack(source, audioFormat, pcm16)
        }
    }

    /** A folder of frames named by their time in ms (0.png, 150.png, …) and an optional audio.pcm. */
    fun loadFrameFolder(videoPath: String, folder: File) {
        val frames = folder.listFiles { file -> file.name.endsWith(".png") }!!
            .associate { it.nameWithoutExtension.toLong() to it.readBytes() }
        require(frames.isNotEmpty()) { "no frames named <ms>.png in $folder" }
        loadVideo(videoPath, frames, File(folder, "audio.pcm").takeIf { it.exists() }?.readBytes())
    }

    /** Sends a call to the channel; the reply comes once the main looper has run it. */
    fun send(activity: MainActivity, method: String, arguments: Map<String, Any?>): Reply {
        val reply = Reply()
        activity.flutterEngine.dartExecutor.binaryMessenger.send(
            CHANNEL,
            MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    reply.value = result
                    reply.done = true
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply.code = errorCode
                    reply.message = errorMessage
                    reply.done = true
                }

                override fun notImplemented() {
                    reply.notImplemented = true
                    reply.done = true
                }
            },
        )
        return reply
    }

    /** Idles the main looper until the reply comes. */
    fun await(reply: Reply, timeoutMs: Long = 60_000): Reply {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!reply.done) {
            check(System.currentTimeMillis() < deadline) { "no reply within $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return reply
    }

    fun call(activity: MainActivity, method: String, arguments: Map<String, Any?>): Reply =
        await(send(activity, method, arguments))
}
