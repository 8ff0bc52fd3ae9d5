/*
 * Connects a Flutter method channel to native video analysis: each incoming call is matched by
 * name, its arguments are checked, and the work runs on the IO dispatcher inside a coroutine on
 * the main thread. The reply is sent back on the main thread. Two SwingAnalyzer instances share
 * one PoseEstimator, and the full one also holds the RacquetDetector. For calls that return a JSON
 * string, the string counts as a success only if it contains a "{"; otherwise the text itself
 * becomes the error message. configureFlutterEngine must run before any call arrives, and
 * onDestroy closes the models once the coroutine scope has finished.
 */
package com.draberix.aitennis

import app.motion.MotionScanner
import app.motion.PoseEstimator
import app.motion.RacquetDetector
import app.motion.SwingAnalyzer
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FlutterActivity() {
    /**
     * This must match the channel name used on the Dart side exactly; calls sent under any other
     * name never reach this handler.
     */
    private val channelName = "com.draberix.analysis/pose"

    /**
     * These are nullable so the close calls in onDestroy can skip models that were never created.
     */
    private var poseEstimator: PoseEstimator? = null
    private var racquetDetector: RacquetDetector? = null
    /**
     * Reading this before configureFlutterEngine has assigned it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var analyzer: SwingAnalyzer
    // Pose-only path used when the object detector is turned off.
    private lateinit var poseOnlyAnalyzer: SwingAnalyzer

    // Parent job: cancelling this in onDestroy ends the in-flight calls; blocking work already on the IO pool runs on until it returns.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        poseEstimator = PoseEstimator(this)
        racquetDetector = RacquetDetector(this)
        // Both analyzers get the same PoseEstimator instance, so the single close in onDestroy
        // covers the pose model for both paths.
        analyzer = SwingAnalyzer(poseEstimator!!, racquetDetector)
        poseOnlyAnalyzer = SwingAnalyzer(poseEstimator!!, null)

        // The handler runs on the main thread and must reply to each call through result, using
        // exactly one of success, error or notImplemented.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "analyzeVideo" -> {
                        val videoPath = call.argument<String>("videoPath")
                        // A missing or null flag falls back to true, so callers get the
                        // racquet-aware analyzer unless they pass false.
                        val useObjectDetector = call.argument<Boolean>("useObjectDetector") ?: true
                        val selectedAnalyzer = if (useObjectDetector) analyzer else poseOnlyAnalyzer
                        if (videoPath != null) {
                            // runWithResult only launches a coroutine and returns at once; the
                            // reply is sent later, when the IO work finishes.
                            runWithResult(result, "ANALYSIS_FAILED") {
                                val json = withContext(Dispatchers.IO) {
                                    selectedAnalyzer.analyzeVideo(videoPath)
                                }
                                // A brace is the only test used: output like "no frames" with no
                                // "{" becomes an ANALYSIS_FAILED error, with that text as its
                                // message.
                                if (json.contains("{")) result.success(json)
                                else result.error("ANALYSIS_FAILED", json, null)
                            }
                        } else {
                            result.error("INVALID_ARGUMENT", "Video path is null", null)
                        }
                    }
                    "trimVideo" -> {
                        val videoPath = call.argument<String>("videoPath")
                        val outputPath = call.argument<String>("outputPath")
                        // Values are read as Number and then converted, because the standard codec
                        // sends Dart ints as Integer or Long depending on their size.
                        val startMs = call.argument<Number>("startMs")?.toLong()
                        val endMs = call.argument<Number>("endMs")?.toLong()
                        val maxClipMs = call.argument<Number>("maxClipMs")?.toLong() ?: 3000L
                        // All four arguments are required; maxClipMs is optional and defaults to
                        // 3000.
                        if (videoPath != null && outputPath != null && startMs != null && endMs != null) {
                            runWithResult(result, "TRIM_FAILED") {
                                val trimResult = withContext(Dispatchers.IO) {
                                    VideoTrimmer.trimOrTranscode(
                                        videoPath, startMs, endMs, outputPath, maxClipMs,
                                    )
                                }
                                // The reply carries the trimmer's actualStartMs rather than
                                // echoing the requested startMs.
                                result.success(
                                    mapOf(
                                        "path" to trimResult.path,
                                        "actualStartMs" to trimResult.actualStartMs,
                                    )
                                )
                            }
                        } else {
                            result.error("INVALID_ARGUMENT", "Missing trim arguments", null)
                        }
                    }
                    "detectSwings" -> {
                        val videoPath = call.argument<String>("videoPath")
                        if (videoPath != null) {
                            runWithResult(result, "DETECT_FAILED") {
                                val json = withContext(Dispatchers.IO) {
                                    // Unlike in trimVideo, these values are read inside the IO
                                    // block and converted to Int; the defaults are 3000, 1000 and
                                    // 1500.
                                    val maxClipMs = call.argument<Number>("maxClipMs")?.toInt() ?: 3000
                                    val preMs = call.argument<Number>("preMs")?.toInt() ?: 1000
                                    val postMs = call.argument<Number>("postMs")?.toInt() ?: 1500
                                    MotionScanner.detectMotion(videoPath, maxClipMs, preMs, postMs)
                                }
                                if (json.contains("{")) result.success(json)
                                else result.error("DETECT_FAILED", json, null)
                            }
                        } else {
                            result.error("INVALID_ARGUMENT", "Video path is null", null)
                        }
                    }
                    "extractAudioWindow" -> {
                        val videoPath = call.argument<String>("videoPath")
                        val startMs = call.argument<Number>("startMs")?.toLong()
                        val endMs = call.argument<Number>("endMs")?.toLong()
                        if (videoPath != null && startMs != null && endMs != null) {
                            runWithResult(result, "AUDIO_FAILED") {
                                val audio = withContext(Dispatchers.IO) {
                                    AudioWindowExtractor.extract(videoPath, startMs, endMs)
                                }
                                // These keys are snake_case, unlike the camelCase keys in the
                                // trimVideo reply, so the Dart side must read these exact names.
                                result.success(
                                    mapOf(
                                        "has_audio" to audio.hasAudio,
                                        "sample_rate" to audio.sampleRate,
                                        "pcm16" to audio.pcm16,
                                        "actual_start_ms" to audio.startMs,
                                    )
                                )
                            }
                        } else {
                            result.error("INVALID_ARGUMENT", "Missing audio arguments", null)
                        }
                    }
                    "extractFrameAt" -> {
                        val videoPath = call.argument<String>("videoPath")
                        val ms = call.argument<Number>("ms")?.toLong()
                        // A missing maxWidth is passed on as 0; what 0 means is decided inside
                        // extractFrameAt.
                        val maxWidth = call.argument<Number>("maxWidth")?.toInt() ?: 0
                        if (videoPath != null && ms != null) {
                            runWithResult(result, "FRAME_FAILED") {
                                val bytes = withContext(Dispatchers.IO) {
                                    // This always uses the full analyzer, whatever
                                    // useObjectDetector was in an earlier analyzeVideo call.
                                    analyzer.extractFrameAt(videoPath, ms, maxWidth)
                                }
                                result.success(bytes)
                            }
                        } else {
                            result.error("INVALID_ARGUMENT", "Missing frame arguments", null)
                        }
                    }
                    "extractContactSignals" -> {
                        val videoPath = call.argument<String>("videoPath")
                        val startMs = call.argument<Number>("startMs")?.toLong()
                        val endMs = call.argument<Number>("endMs")?.toLong()
                        // The defaults are 40 frames and a stepMs of 0, and both are passed to
                        // analyzeVideoRange unchanged.
                        val maxFrames = call.argument<Number>("maxFrames")?.toInt() ?: 40
                        val stepMs = call.argument<Number>("stepMs")?.toLong() ?: 0L
                        if (videoPath != null && startMs != null && endMs != null) {
                            runWithResult(result, "SIGNALS_FAILED") {
                                val json = withContext(Dispatchers.IO) {
                                    analyzer.analyzeVideoRange(videoPath, startMs, endMs, maxFrames, stepMs)
                                }
                                if (json.contains("{")) result.success(json)
                                else result.error("SIGNALS_FAILED", json, null)
                            }
                        } else {
                            result.error("INVALID_ARGUMENT", "Missing signal arguments", null)
                        }
                    }
                    "extractContactBracket" -> {
                        val videoPath = call.argument<String>("videoPath")
                        val anchorMs = call.argument<Number>("anchorMs")?.toLong()
                        if (videoPath != null && anchorMs != null) {
                            runWithResult(result, "BRACKET_FAILED") {
                                val json = withContext(Dispatchers.IO) {
                                    // Only the anchor time is sent; extractBracketFrames picks the
                                    // frame window around it itself.
                                    analyzer.extractBracketFrames(videoPath, anchorMs)
                                }
                                if (json.contains("{")) result.success(json)
                                else result.error("BRACKET_FAILED", json, null)
                            }
                        } else {
                            result.error("INVALID_ARGUMENT", "Missing bracket arguments", null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
    }

    // Wrap a suspend block so that unexpected exceptions return an error to Flutter instead of crashing.
    private fun runWithResult(
        result: MethodChannel.Result,
        errorCode: String,
        block: suspend () -> Unit,
    ) {
        // The coroutine starts on the main dispatcher, so code in block outside withContext,
        // including the result calls, runs on the main thread.
        scope.launch {
            try {
                block()
            } catch (e: Throwable) {
                // CancellationException is also a Throwable, so a call cancelled by onDestroy
                // still gets an error reply with this code; e.message may be null.
                result.error(errorCode, e.message, null)
            }
        }
    }

    override fun onDestroy() {
        // The scope's job completes only when that blocking work has returned, so the models are
        // closed then and never under a running analysis. The safe calls cover an activity
        // destroyed before configureFlutterEngine created these instances.
        scope.coroutineContext.job.invokeOnCompletion {
            // If the job has already completed when this handler is registered, it runs at once.
            poseEstimator?.close()
            racquetDetector?.close()
        }
        // Cancelling lets the job complete once every launched child has finished; with no
        // children running, the models close right away.
        scope.cancel()
        super.onDestroy()
    }
}
