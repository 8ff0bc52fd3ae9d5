package app.motion

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-frame swing signals: each analysed frame becomes a record with its time, the pose and, when
 * there is a detector, the racquet, ball and person boxes.
 */
class SwingAnalyzer(
    private val poseEstimator: PoseEstimator,
    private val racquetDetector: RacquetDetector?,
) {

    /** A record every 100 ms over the first 60 seconds. */
    fun analyzeVideo(videoPath: String): String = analyze(videoPath) { retriever, extractor ->
        val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        val stepMs = 100L
        val scanMs = (if (durationMs > 0) durationMs else 60000L).coerceAtMost(60000L)
        val frames = JSONArray()

        val handed = extractor.extractSequentialFrames(stepMs, scanMs) { timeMs, frame ->
            frames.put(record(timeMs, frame))
        }
        if (handed == 0) {
            // Fallback: Individual frame extraction
            for (timeMs in 0L until scanMs step stepMs) {
                frameRecord(extractor, timeMs)?.let { frames.put(it) }
            }
        }

        JSONObject().apply {
            put("duration_ms", durationMs)
            put("step_ms", stepMs)
            put("frames", frames)
        }
    }

    /** Records from startMs up to endMs, every stepMs or, with stepMs 0, spread over maxFrames. */
    fun analyzeVideoRange(videoPath: String, startMs: Long, endMs: Long, maxFrames: Int, stepMs: Long): String =
        analyze(videoPath) { _, extractor ->
            val step = if (stepMs > 0) stepMs else ((endMs - startMs) / maxFrames).coerceAtLeast(1)
            val frames = JSONArray()
            for (timeMs in (startMs until endMs step step).take(maxFrames)) {
                frameRecord(extractor, timeMs)?.let { frames.put(it) }
            }
            JSONObject().apply {
                put("start_ms", startMs)
                put("end_ms", endMs)
                put("step_ms", step)
                put("frames", frames)
            }
        }

    /** The records one frame (33 ms) before, at and after the anchor. */
    fun extractBracketFrames(videoPath: String, anchorMs: Long): String = analyze(videoPath) { _, extractor ->
        val frames = JSONArray()
        for (timeMs in listOf(anchorMs - 33, anchorMs, anchorMs + 33).filter { it >= 0 }) {
            frameRecord(extractor, timeMs)?.let { frames.put(it) }
        }
        JSONObject().apply {
            put("anchor_ms", anchorMs)
            put("frames", frames)
        }
    }

    /** JPEG of the frame at ms, scaled down to maxWidth when that is set and the frame is wider. */
    fun extractFrameAt(videoPath: String, ms: Long, maxWidth: Int): ByteArray {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoPath)
            val frame = VideoFrameExtractor(retriever, videoPath).getFrameAtMs(ms) ?: error("No frame at $ms ms")
            val scaled = if (maxWidth > 0 && frame.width > maxWidth) {
                Bitmap.createScaledBitmap(frame, maxWidth, (frame.height * maxWidth / frame.width).coerceAtLeast(1), true)
            } else {
                frame
            }
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out)
            if (scaled !== frame) scaled.recycle()
            frame.recycle()
            return out.toByteArray()
        } finally {
            retriever.release()
        }
    }

    private fun analyze(videoPath: String, block: (MediaMetadataRetriever, VideoFrameExtractor) -> JSONObject): String {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(videoPath)
            block(retriever, VideoFrameExtractor(retriever, videoPath)).toString()
        } catch (e: Exception) {
            // Failures are returned as a string starting with "Error: ", as MotionScanner does.
            Log.e("SwingAnalyzer", "analysis failed", e)
            "Error: ${e.message}"
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    // Frames that can't be read are left out.
    private fun frameRecord(extractor: VideoFrameExtractor, timeMs: Long): JSONObject? =
        extractor.getFrameAtMs(timeMs)?.let { record(timeMs, it) }

    private fun record(timeMs: Long, frame: Bitmap): JSONObject {
        val record = JSONObject().put("t_ms", timeMs)
        poseEstimator.estimate(frame)?.let { record.put("pose", it) }
        racquetDetector?.detect(frame)?.let { boxes ->
            for (key in boxes.keys()) record.put(key, boxes.get(key))
        }
        frame.recycle()
        return record
    }
}
