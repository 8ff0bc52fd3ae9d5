/*
 * Scores motion over at most the first 60 seconds of a video and proposes up to two clip windows
 * around the strongest motion peaks, returned as a JSON string. detectMotion samples a frame every
 * 150 ms through VideoFrameExtractor, falling back to per-timestamp extraction when the sequential
 * pass returns 0. Each frame is reduced to a 64 by 64 grayscale array and scored by its mean
 * absolute difference from the previous sample. The scores are smoothed with a three-point average
 * and passed to selectCandidates, then normalized to their maximum for output. Any exception
 * yields a plain "Error: " string instead of JSON.
 */
package app.motion

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object MotionScanner {

    /**
     * Times are milliseconds from the start of the video; score is the smoothed, non-normalized
     * motion value at the peak.
     */
    data class Cand(val startMs: Int, val endMs: Int, val peakMs: Int, val score: Double)

    fun detectMotion(
        videoPath: String,
        maxWindowMs: Int,
        preMs: Int,
        postMs: Int,
    ): String {
        val retriever = MediaMetadataRetriever()

        return try {
            retriever.setDataSource(videoPath)
            // A missing or unparsable duration becomes 0, which later code treats as unknown.
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L

            // 이전 프레임 보관용
            var prevFrameArray: IntArray? = null
            val motionData = mutableListOf<Double>()
            val frameTimes = mutableListOf<Int>()
            // The fallback loop over the 60 000 ms cap in 150 ms steps visits at most 400
            // timestamps.
            val stepMs = 150

            val extractor = VideoFrameExtractor(retriever, videoPath)
            // Scan at most the first 60 seconds
            val videoDurationMs = (if (durationMs > 0) durationMs else 60000L).coerceAtMost(60000L)

            // Sequential frame extraction
            val result = extractor.extractSequentialFrames(
                stepMs.toLong(),
                videoDurationMs
            ) { timeMs, frame ->
                val frameArray = toGrayscale(frame, 64)
                // The frame is recycled immediately, since only its gray array is kept.
                frame.recycle()

                val prev = prevFrameArray
                // The first sample has no predecessor and scores 0, which keeps motionData and
                // frameTimes the same length, as selectCandidates requires.
                val score = if (prev == null) {
                    0.0
                } else {
                    frameDifference(prev, frameArray)
                }
                motionData.add(score)
                frameTimes.add(timeMs.toInt())
                prevFrameArray = frameArray
            }

            if (result == 0) {
                // Fallback: Individual frame extraction
                for (timeMs in 0L until videoDurationMs step stepMs.toLong()) {
                    val frame = extractor.getFrameAtMs(timeMs)
                    // Timestamps where no frame is returned add nothing, so the next score
                    // compares against the last decoded frame.
                    if (frame != null) {
                        val frameArray = toGrayscale(frame, 64)
                        frame.recycle()

                        val prev = prevFrameArray
                        val score = if (prev == null) {
                            0.0
                        } else {
                            frameDifference(prev, frameArray)
                        }
                        motionData.add(score)
                        frameTimes.add(timeMs.toInt())
                        prevFrameArray = frameArray
                    }
                }
            }

            // 후처리: 스무딩
            val smoothed = smooth(motionData)

            // 피크 후보 선별
            val candidates = selectCandidates(smoothed, frameTimes, durationMs.toInt(), maxWindowMs, preMs, postMs)

            // JSON 결과 생성
            val maxScore = maxOf(smoothed.maxOrNull() ?: 0.0, 1e-9)

            // maxScore is floored at 1e-9 so an all-zero series still divides to zeros; otherwise
            // every output value lies in 0..1 with the peak at 1.
            val motionArray = JSONArray()
            for (s in smoothed) {
                motionArray.put(s / maxScore)
            }

            val candidatesArray = JSONArray()
            for (cand in candidates) {
                val candObj = JSONObject()
                candObj.put("start_ms", cand.startMs)
                candObj.put("end_ms", cand.endMs)
                candObj.put("peak_ms", cand.peakMs)
                candObj.put("score", cand.score)
                candidatesArray.put(candObj)
            }

            JSONObject().apply {
                // This is the reported duration, which can exceed the scanned 60 s and is 0 when
                // unknown.
                put("duration_ms", durationMs.toInt())
                put("step_ms", stepMs)
                put("motion", motionArray)
                put("candidates", candidatesArray)
            }.toString()
        } catch (e: Exception) {
            // The error result is plain text, not JSON.
            Log.e("MotionScanner", "detect failed", e)
            "Error: ${e.message}"
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    /**
     * Mean absolute gray difference scaled to 0..1; if every pixel changes by 51 levels the result
     * is 51/255 = 0.2. Mismatched or empty arrays give 0.
     */
    fun frameDifference(prev: IntArray, cur: IntArray): Double {
        if (prev.size != cur.size || prev.isEmpty()) return 0.0

        var sum = 0L
        for (i in prev.indices) {
            sum += Math.abs(prev[i] - cur[i])
        }

        return (sum.toDouble() / prev.size.toDouble()) / 255.0
    }

    fun smooth(x: List<Double>): List<Double> {
        // Fewer than three values are returned unchanged. Edges reuse the end value: [0, 3, 6]
        // becomes [1, 3, 5].
        if (x.size < 3) return x

        val out = ArrayList<Double>(x.size)
        for (i in x.indices) {
            val a = x[max(0, i - 1)]
            val b = x[i]
            val c = x[min(x.size - 1, i + 1)]
            out.add((a + b + c) / 3.0)
        }
        return out
    }

    fun selectCandidates(
        motion: List<Double>,
        frameTimes: List<Int>,
        durationMs: Int,
        maxWindowMs: Int,
        preMs: Int,
        postMs: Int,
    ): List<Cand> {
        // At least three samples are needed because a peak must have a neighbour on each side.
        if (motion.size < 3 || frameTimes.size != motion.size) return emptyList()

        val mean = motion.average()
        val std = sqrt(motion.sumOf { (it - mean) * (it - mean) } / motion.size)
        // The threshold is the mean plus 0.8 population standard deviations; a mean of 0.1 and std
        // of 0.05 gives 0.14.
        val thr = mean + 0.8 * std

        // 로컬 맥시마 찾기
        val peaks = mutableListOf<Int>()
        for (i in 1 until motion.size - 1) {
            // A strict rise with a non-strict fall means a flat top such as [1, 2, 2, 1] yields
            // only its first index.
            if (motion[i] > thr && motion[i] > motion[i - 1] && motion[i] >= motion[i + 1]) {
                peaks.add(i)
            }
        }

        if (peaks.isEmpty()) return emptyList()

        // 강도 순 정렬
        val sorted = peaks.sortedByDescending { motion[it] }

        // Greedy pick: peaks are taken strongest first, any peak within 1500 ms of an already
        // picked one is skipped, and the loop stops at two.
        val picked = mutableListOf<Int>()
        val minDistanceMs = 1500

        for (idx in sorted) {
            var tooClose = false
            if (picked.isNotEmpty()) {
                for (j in picked) {
                    if (abs(frameTimes[j] - frameTimes[idx]) < minDistanceMs) {
                        tooClose = true
                        break
                    }
                }
            }
            if (tooClose) continue

            picked.add(idx)
            if (picked.size >= 2) break
        }

        // 시간 순 정렬
        picked.sortBy { frameTimes[it] }

        // Without a duration, the video end is taken as the last sample time plus one 150 ms step.
        val videoEndMs = if (durationMs > 0) durationMs else frameTimes.last() + 150
        val result = ArrayList<Cand>(picked.size)

        for (idx in picked) {
            val peakMs = frameTimes[idx]
            // With peak 2000, preMs 1000, postMs 3000, maxWindowMs 2500 and end 10000, the window
            // is 1000..5000; that spans 4000, so endMs is cut to 3500.
            val startMs = max(0, peakMs - preMs)
            var endMs = min(peakMs + postMs, videoEndMs)
            if (endMs - startMs > maxWindowMs) {
                endMs = startMs + maxWindowMs
            }

            result.add(Cand(startMs, endMs, peakMs, motion[idx]))
        }

        return result
    }

    /**
     * Scales to a square targetSize by targetSize image regardless of aspect ratio; gray uses
     * integer weights 30/59/11 and ignores alpha, so pure red 255 gives 76.
     */
    fun toGrayscale(bitmap: Bitmap, targetSize: Int): IntArray {
        // Resize to target size
        val resized = Bitmap.createScaledBitmap(bitmap, targetSize, targetSize, true)

        // Read ARGB pixels
        val pixels = IntArray(targetSize * targetSize)
        resized.getPixels(pixels, 0, targetSize, 0, 0, targetSize, targetSize)

        // Compute grayscale (0-255): (30*R + 59*G + 11*B) / 100
        val grayscale = IntArray(pixels.size) { i ->
            val pixel = pixels[i]
            val r = (pixel shr 16) and 0xFF
            val g = (pixel shr 8) and 0xFF
            val b = pixel and 0xFF
            (r * 30 + g * 59 + b * 11) / 100
        }

        // createScaledBitmap can return the input bitmap itself when its size already matches, so
        // only a new bitmap is recycled; the caller keeps ownership of the input.
        if (resized != bitmap) resized.recycle()
        return grayscale
    }
}
