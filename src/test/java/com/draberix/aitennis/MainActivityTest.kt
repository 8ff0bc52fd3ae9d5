package com.draberix.aitennis

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Every job through the channel, as the Dart side calls it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Gives trimVideo a real directory to write its output into; JUnit deletes it after each test.
     */
    @get:Rule val temp = TemporaryFolder()

    /**
     * No file exists at this path; it only names the frames, metadata and tracks that DartSide
     * registers with Robolectric's media shadows.
     */
    private val videoPath = "/videos/swing.mp4"
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Every call made this way carries videoPath; the missing-argument test calls DartSide
     * directly so its map can be empty.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any?>) =
        DartSide.call(controller.get(), method, mapOf("videoPath" to videoPath, *arguments))

    /**
     * A solid 64 by 48 frame; that size lets extractFrameAt's scaling be checked as 32 by 24.
     */
    private fun png(color: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** Frames every 150 ms up to 8100 ms, still but for two bursts of motion at 1500 and 4500 ms. */
    private fun swingFrames(): Map<Long, ByteArray> = (0L..7950L step 150).associateWith { t ->
        when {
            // Frames at 1500 and 4500 are white (t / 150 is 10 or 30, even) and those at 1650 and
            // 4650 black (11, 31). Gray to white to black to gray gives two short, strong changes
            // among otherwise identical frames.
            t in 1500L..1650L || t in 4500L..4650L -> png(if ((t / 150) % 2 == 0L) Color.WHITE else Color.BLACK)
            else -> png(Color.GRAY)
        }
    }

    /**
     * Pulls t_ms from each object in the reply's frames array, in order, for comparing sample
     * times.
     */
    private fun times(json: String) = JSONObject(json).getJSONArray("frames").let { frames ->
        (0 until frames.length()).map { frames.getJSONObject(it).getLong("t_ms") }
    }

    @Test
    fun detectSwingsFindsBothBurstsWithClippedWindows() {
        DartSide.loadVideo(videoPath, swingFrames())
        // maxClipMs 2000 is shorter than preMs + postMs = 2500, so the windows asserted below run
        // from peak − 1000 to peak + 1000 instead of reaching peak + 1500.
        val reply = call("detectSwings", "maxClipMs" to 2000, "preMs" to 1000, "postMs" to 1500)

        val json = JSONObject(reply.value as String)
        // DartSide.loadVideo gives the last frame the same length as the gap before it: 2 × 7950 −
        // 7800 = 8100 ms.
        assertEquals(8100, json.getInt("duration_ms"))
        // 54 matches the frame count: 0 to 7950 in steps of 150.
        assertEquals(54, json.getJSONArray("motion").length())
        val candidates = json.getJSONArray("candidates")
        assertEquals(2, candidates.length())
        // Each peak may fall anywhere from the burst's white frame to 150 ms past its black one,
        // not at one exact time.
        for ((i, burst) in listOf(1500..1800, 4500..4800).withIndex()) {
            val candidate = candidates.getJSONObject(i)
            val peak = candidate.getInt("peak_ms")
            assertTrue("peak $peak in $burst", peak in burst)
            assertEquals(peak - 1000, candidate.getInt("start_ms"))
            assertEquals(peak + 1000, candidate.getInt("end_ms"))
        }
    }

    @Test
    fun analyzeVideoRecordsEvery100MsWithAndWithoutTheObjectDetector() {
        DartSide.loadVideo(videoPath, swingFrames())
        // Samples every 100 ms from 0 to 8000 inclusive, 81 in all, within the 8100 ms duration.
        val expected = (0L..8000L step 100).toList()
        // A null value is also what MethodCall.argument returns for an absent key, and false turns
        // the detector off; both must yield the same timestamps.
        for (useObjectDetector in listOf(null, false)) {
            val json = call("analyzeVideo", "useObjectDetector" to useObjectDetector).value as String
            assertEquals(8100, JSONObject(json).getInt("duration_ms"))
            assertEquals(expected, times(json))
        }
    }

    @Test
    fun extractFrameAtGivesAScaledJpegOrFails() {
        DartSide.loadVideo(videoPath, swingFrames())
        val jpeg = call("extractFrameAt", "ms" to 1500, "maxWidth" to 32).value as ByteArray
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the reply is JPEG although the frame was
        // loaded as PNG.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        val frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The 64 by 48 source scaled to maxWidth 32 keeps its 4:3 ratio, giving 24 rows.
        assertEquals(32, frame.width)
        assertEquals(24, frame.height)

        // 20000 ms lies past the 8100 ms video, where no frame is registered.
        assertEquals("FRAME_FAILED", call("extractFrameAt", "ms" to 20000).code)
    }

    @Test
    fun extractContactSignalsStepsThroughTheRange() {
        DartSide.loadVideo(videoPath, swingFrames())
        val spread = call("extractContactSignals", "startMs" to 1000, "endMs" to 2000, "maxFrames" to 4).value as String
        // Without stepMs the range is split by maxFrames: (2000 − 1000) / 4 = 250 ms steps, so
        // 2000 itself is not sampled.
        assertEquals(listOf(1000L, 1250L, 1500L, 1750L), times(spread))
        // Given stepMs 100, maxFrames caps the count instead: three frames from 1000 reach only
        // 1200.
        val stepped = call("extractContactSignals", "startMs" to 1000, "endMs" to 2000, "maxFrames" to 3, "stepMs" to 100)
        assertEquals(listOf(1000L, 1100L, 1200L), times(stepped.value as String))
    }

    @Test
    fun extractContactBracketGivesTheFramesAroundTheAnchor() {
        DartSide.loadVideo(videoPath, swingFrames())
        // The bracket is the anchor and the times 33 ms either side of it.
        assertEquals(listOf(967L, 1000L, 1033L), times(call("extractContactBracket", "anchorMs" to 1000).value as String))
        // At anchor 10 the earlier time would be −23 ms, so only the anchor and the later frame
        // come back.
        assertEquals(listOf(10L, 43L), times(call("extractContactBracket", "anchorMs" to 10).value as String))
    }

    @Test
    fun trimVideoCopiesTheTracksFromTheStart() {
        val frames = swingFrames()
        // 2000 bytes counting upward make an audio track whose bytes and order can be recognised
        // in the output.
        val pcm = ByteArray(2000) { it.toByte() }
        DartSide.loadVideo(videoPath, frames, pcm)
        val output = File(temp.root, "clip.mp4").path

        val reply = call("trimVideo", "outputPath" to output, "startMs" to 0, "endMs" to 2000)

        // actualStartMs comes back as a Long, 0 here because the trim starts at the first frame.
        assertEquals(mapOf("path" to output, "actualStartMs" to 0L), reply.value)
        val video = frames.keys.sorted().flatMap { frames.getValue(it).asList() }
        // The output holds the whole video track in frame order followed by the whole audio track,
        // byte for byte.
        assertArrayEquals((video + pcm.asList()).toByteArray(), File(output).readBytes())
    }

    @Test
    fun extractAudioWindowMixesStereoToMono() {
        val frames = 1000
        // Each stereo frame is two little-endian shorts, left then right, so 4 bytes per frame.
        val stereo = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
        // Left is 1000 + i and right 3000 + i, so each pair averages to 2000 + i.
        for (i in 0 until frames) stereo.putShort((1000 + i).toShort()).putShort((3000 + i).toShort())
        DartSide.loadVideo(videoPath, swingFrames(), stereo.array(), channels = 2)

        val reply = call("extractAudioWindow", "startMs" to 0, "endMs" to 1000).value as Map<*, *>

        assertEquals(true, reply["has_audio"])
        assertEquals(DartSide.AUDIO_SAMPLE_RATE, reply["sample_rate"])
        assertEquals(0L, reply["actual_start_ms"])
        val mono = ByteBuffer.wrap(reply["pcm16"] as ByteArray).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // 1000 frames at 16000 Hz last 62.5 ms, well inside the 0 to 1000 ms window, so all of
        // them come back.
        assertEquals(frames, mono.remaining())
        // Each mono sample is the mean of its pair, e.g. frame 5: (1005 + 3005) / 2 = 2005.
        for (i in 0 until frames) assertEquals((2000 + i).toShort(), mono.get(i))
    }

    @Test
    fun extractAudioWindowWithoutAudioSaysSo() {
        DartSide.loadVideo(videoPath, swingFrames())
        val reply = call("extractAudioWindow", "startMs" to 0, "endMs" to 1000).value as Map<*, *>
        // Without an audio track the reply still has every key, with rate 0 and no samples.
        assertEquals(false, reply["has_audio"])
        assertEquals(0, reply["sample_rate"])
        assertEquals(0, (reply["pcm16"] as ByteArray).size)
    }

    @Test
    fun missingArgumentsUnknownMethodsAndFailuresGetTheirReplies() {
        for (method in listOf("analyzeVideo", "trimVideo", "detectSwings", "extractAudioWindow", "extractFrameAt",
                "extractContactSignals", "extractContactBracket")) {
            // With no arguments at all, not even videoPath, each of the seven methods must answer
            // INVALID_ARGUMENT; the method name labels any failing assertion.
            assertEquals(method, "INVALID_ARGUMENT", DartSide.call(controller.get(), method, emptyMap()).code)
        }
        // A method name the handler doesn't know is answered with notImplemented.
        assertTrue(call("swing").notImplemented)

        // Makes the metadata retriever throw for this path, so detectSwings fails partway.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(videoPath), IllegalArgumentException("unreadable"))
        val failed = call("detectSwings")
        assertEquals("DETECT_FAILED", failed.code)
        // The reply's message is the exception's message behind an "Error: " prefix.
        assertEquals("Error: unreadable", failed.message)
    }

    @Test
    fun onDestroyGivesAnInFlightCallAnErrorReply() {
        DartSide.loadVideo(videoPath, swingFrames())
        // send rather than call, so the analysis is left running without waiting for its reply.
        val reply = DartSide.send(controller.get(), "analyzeVideo", mapOf("videoPath" to videoPath))
        // One idle lets the handler take the call and start before the activity is torn down.
        shadowOf(Looper.getMainLooper()).idle()
        controller.pause().stop().destroy()
        // Destroying the activity must answer the pending call with ANALYSIS_FAILED; with no reply
        // at all, await would fail with its timeout.
        assertEquals("ANALYSIS_FAILED", DartSide.await(reply).code)
    }
}
