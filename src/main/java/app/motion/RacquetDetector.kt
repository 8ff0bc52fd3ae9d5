package app.motion

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.json.JSONArray
import org.json.JSONObject
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.support.common.ops.NormalizeOp
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage

/**
 * YOLO racquet (and ball) detector.
 *
 * Runs YOLO TFLite inference, decodes anchor-free outputs with
 * confidence threshold + IoU NMS, and emits the highest-confidence bounding
 * box per class (racquet = COCO 'tennis racket'; ball = 'sports ball'; person).
 * GPU delegate with CPU fallback.
 *
 * Model file: place a `yolo11*_float32.tflite` in `android/app/src/main/assets/`.
 * The loader falls back to `yolo.tflite`.
 */
class RacquetDetector(context: Context) {

    companion object {
        // COCO class ids.
        private const val CLASS_TENNIS_RACKET = 38
        private const val CLASS_SPORTS_BALL = 32
        private const val CLASS_PERSON = 0
        private const val CONFIDENCE_THRESHOLD = 0.10f
        private const val IOU_THRESHOLD = 0.45f

        // COCO class names in training order (index == class id).
        private val classNames = listOf(
            "person", "bicycle", "car", "motorcycle", "airplane", "bus", "train", "truck", "boat",
            "traffic light", "fire hydrant", "stop sign", "parking meter", "bench", "bird",
            "cat", "dog", "horse", "sheep", "cow", "elephant", "bear", "zebra", "giraffe",
            "backpack", "umbrella", "handbag", "tie", "suitcase", "frisbee", "skis", "snowboard",
            "sports ball", "kite", "baseball bat", "baseball glove", "skateboard", "surfboard",
            "tennis racket"
        )

        /** Maps a model file from assets; PoseEstimator loads its model the same way. */
        fun mapAsset(context: Context, fileName: String): MappedByteBuffer {
            val fd = context.assets.openFd(fileName)
            val channel = FileInputStream(fd.fileDescriptor).channel
            return channel.map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
        }
    }

    data class Detection(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val conf: Float, val classId: Int)

    private var interpreter: Interpreter? = null
    private var gpuDelegate: GpuDelegate? = null

    private var inputSize = 640

    // ─── Coordinate space detection (runs once, first frame) ──────────────────
    // Some exports output bbox in normalised [0,1] space,
    // others in pixel space [0, inputSize]. We auto-detect once.

    private var normalizedCoords: Boolean? = null
    
    private var outputLayout = 1 // 1 = [channels, anchors], 2 = [anchors, channels]

    private var topClassIndex = -1
    private var topConfidence = 0f
    private var aboveThresholdCount = 0
    var detectedClasses: List<Int> = emptyList()
        private set

    init {
        // Try the largest bundled YOLO11 model first, then smaller ones.
        val modelAsset = listOf(
            "yolo11x_float32.tflite",
            "yolo11l_float32.tflite",
            "yolo11m_float32.tflite",
            "yolo11s_float32.tflite",
            "yolo11n_float32.tflite",
            "yolo.tflite"
        ).firstNotNullOfOrNull { candidate ->
            loadModel(context, candidate)?.also { interpreter = it }
            // firstNotNullOfOrNull stops at the first candidate that loads. Later, smaller models
            // are never opened.
            if (interpreter != null) candidate else null
        }
        if (modelAsset != null) {
            Log.i("RacquetDetector", "YOLO loaded from $modelAsset. input=$inputSize, gpu=${gpuDelegate != null}")
        } else {
            Log.w(
                "RacquetDetector",
                "YOLO model not available — racquet detection disabled. Place a yolo11*_float32.tflite (or yolo.tflite) in android/app/src/main/assets/."
            )
            interpreter = null
        }
    }

    fun isLoaded(): Boolean = interpreter != null
    fun getAboveThresholdCount(): Int = aboveThresholdCount

    private fun loadModel(context: Context, fileName: String): Interpreter? {
        var loaded: Interpreter? = null
        try {
            loaded = createInterpreter(mapAsset(context, fileName))

            val inShape = loaded.getInputTensor(0).shape()
            // Dimension 1 of an NHWC input [1, H, W, 3] is taken as the side of a square input.
            // Other ranks keep the default of 640.
            if (inShape.size == 4) inputSize = inShape[1]

            // Detect output layout once: channels-first [1, channels, anchors]
            // when dim 1 is 80..200, otherwise [1, anchors, channels].
            val outShape = loaded.getOutputTensor(0).shape()
            // COCO exports have 84 fields (4 box values plus 80 class scores) against thousands of
            // anchors. So [1, 84, 8400] reads as layout 1 and [1, 8400, 84] as layout 2. Any other
            // shape falls to layout 2.
            outputLayout = if (outShape.size == 3 && outShape[1] in 80..200) 1 else 2
            return loaded
        } catch (_: Throwable) {
            try {
                loaded?.close()
            } catch (_: Throwable) {
            }
            try {
                gpuDelegate?.close()
            } catch (_: Throwable) {
            }
            gpuDelegate = null
            return null
        }
    }

    /**
     * Prefers the GPU delegate when the device supports it; otherwise falls
     * back to 4 CPU threads.
     */
    private fun createInterpreter(buffer: MappedByteBuffer): Interpreter {
        try {
            // `use` closes the CompatibilityList. The return inside exits createInterpreter
            // directly with the GPU interpreter.
            CompatibilityList().use { compatibility ->
                if (compatibility.isDelegateSupportedOnThisDevice) {
                    gpuDelegate = GpuDelegate()
                    // The delegate is kept in a field so close() can free it after the interpreter
                    // that uses it.
                    val options = Interpreter.Options().apply { addDelegate(gpuDelegate!!) }
                    return Interpreter(buffer, options)
                }
            }
        } catch (t: Throwable) {
            Log.w("RacquetDetector", "GPU delegate unavailable, falling back to CPU", t)
            try {
                gpuDelegate?.close()
            } catch (_: Throwable) {
            }
            gpuDelegate = null
        }

        return Interpreter(buffer, Interpreter.Options().apply { setNumThreads(4) })
    }

    /**
     * The interpreter is closed before its delegate, so the delegate is never freed while still
     * attached.
     */
    fun close() {
        interpreter?.close()
        gpuDelegate?.close()
        interpreter = null
        gpuDelegate = null
    }

    /**
     * Runs full detection on [bitmap] and returns a JSON object containing
     * the best racquet, ball and person bounding boxes.
     * Coordinates are normalised to [0,1] relative to the original bitmap size.
     * Keys for classes not found are omitted.
     */
    fun detect(bitmap: Bitmap): JSONObject {
        val result = JSONObject()
        // With no model, or when inference throws, the caller gets an empty object rather than an
        // error.
        val interp = interpreter ?: return result

        try {
            // 1. Letterbox to the model input size
            val lb = letterbox(bitmap, inputSize)

            // 2. Preprocess: normalise to [0,1]
            // Pixels are mapped to (v - 0) / 255, giving floats in [0,1] in the FLOAT32 tensor.
            val processor = ImageProcessor.Builder()
                .add(NormalizeOp(0f, 255f))
                .build()
            val tensorImage = TensorImage(DataType.FLOAT32)
            tensorImage.load(lb.bitmap)
            val processed = processor.process(tensorImage)

            // 3. Run inference, sizing the output from the output tensor shape
            val outTensor = interp.getOutputTensor(0)
            val outShape = outTensor.shape()  // e.g. [1, 84, 8400] or [1, 8400, 84]
            
            // The output buffer is sized from the tensor's own three dimensions, so both layouts
            // fit without copying.
            val outputArray: Array<Array<FloatArray>> =
                Array(outShape[0]) { Array(outShape[1]) { FloatArray(outShape[2]) } }

            interp.run(processed.buffer, outputArray)

            // 4. Parse detections
            val detections = parseDetections(outputArray[0], lb, bitmap.width, bitmap.height)
            val nmsResults = nms(detections)

            // 5. Find best racquet, best ball and best person
            val bestRacquet = nmsResults.filter { it.classId == CLASS_TENNIS_RACKET }.maxByOrNull { it.conf }
            val bestBall    = nmsResults.filter { it.classId == CLASS_SPORTS_BALL }.maxByOrNull { it.conf }
            val bestPerson  = nmsResults.filter { it.classId == CLASS_PERSON }.maxByOrNull { it.conf }

            if (bestRacquet != null) result.put("racquet", detectionToJson(bestRacquet))
            if (bestBall    != null) result.put("ball",    detectionToJson(bestBall))
            if (bestPerson  != null) result.put("person",  detectionToJson(bestPerson))

            lb.bitmap.recycle()
        } catch (e: Exception) {
            Log.e("RacquetDetector", "YOLO inference failed", e)
        }

        return result
    }

    // ─── Parsing ────────────────────────────────────────────────────────────────

    private fun parseDetections(
        output: Array<FloatArray>,
        lb: LetterboxResult,
        origW: Int,
        origH: Int
    ): List<Detection> {
        val isTransposed = outputLayout == 2
        val numAnchors = if (isTransposed) output.size else output[0].size
        val numFields = if (isTransposed) output[0].size else output.size

        // Auto-detect coordinate space on first call
        if (normalizedCoords == null) {
            var maxBboxVal = 0f
            val sampleN = minOf(numAnchors, 500)
            for (a in 0 until sampleN) {
                for (c in 0 until 4) {
                    val v = getVal(isTransposed, output, a, c)
                    if (v > maxBboxVal) maxBboxVal = v
                }
            }
            // The sample is at most 500 anchors and covers only the cx, cy, w and h fields.
            // Pixel-space boxes on a 640 input reach far above 2, while normalised ones stay near
            // [0,1]. The result is decided once per instance and reused for every later frame.
            normalizedCoords = maxBboxVal < 2.0f
            Log.i("RacquetDetector", "Detected coord space: ${if (normalizedCoords==true) "normalized [0,1]" else "pixel [0,$inputSize]"} (maxBboxVal=$maxBboxVal)")
        }
        val useNorm = normalizedCoords!!
        // Normalised outputs are scaled up to letterbox pixels, so the padding and scale below
        // apply in one space.
        val coordScale = if (useNorm) inputSize.toFloat() else 1f

        val scale = lb.scale
        val padX  = lb.padX
        val padY  = lb.padY

        val result = ArrayList<Detection>(64)
        var bestGlobalClass = -1
        var bestGlobalConf = 0f
        var aboveThresholdCount = 0
        val uniqueClasses = HashSet<Int>()

        for (a in 0 until numAnchors) {
            var bestClass = -1
            var bestScore = 0f
            // Class scores start at field 4, so field c is class c - 4. If every score is 0,
            // bestClass stays -1; the threshold check below then skips the anchor.
            for (c in 4 until numFields) {
                val score = getVal(isTransposed, output, a, c)
                if (score > bestScore) { bestScore = score; bestClass = c - 4 }
            }
            
            if (bestScore > bestGlobalConf) {
                bestGlobalConf = bestScore
                bestGlobalClass = bestClass
            }
            
            // This counts every anchor at the confidence threshold, including classes that are
            // filtered out below. It is exposed through getAboveThresholdCount.
            if (bestScore >= CONFIDENCE_THRESHOLD) aboveThresholdCount++
            if (bestScore >= 0.05f && bestClass >= 0) {
                uniqueClasses.add(bestClass)
            }

            if (bestScore < CONFIDENCE_THRESHOLD) continue
            
            // Only collect useful classes to avoid spam
            if (bestClass != CLASS_PERSON && 
                bestClass != CLASS_TENNIS_RACKET && 
                bestClass != CLASS_SPORTS_BALL) continue

            val cx = getVal(isTransposed, output, a, 0) * coordScale  // center x in letterbox pixel space
            val cy = getVal(isTransposed, output, a, 1) * coordScale  // center y
            val w  = getVal(isTransposed, output, a, 2) * coordScale  // width
            val h  = getVal(isTransposed, output, a, 3) * coordScale  // height

            val left   = cx - w / 2f
            val top    = cy - h / 2f
            val right  = cx + w / 2f
            val bottom = cy + h / 2f

            // Convert from letterboxed pixel space → normalised [0,1] relative to original bitmap
            val x1 = ((left  - padX) / scale / origW).coerceIn(0f, 1f)
            val y1 = ((top   - padY) / scale / origH).coerceIn(0f, 1f)
            val x2 = ((right - padX) / scale / origW).coerceIn(0f, 1f)
            val y2 = ((bottom- padY) / scale / origH).coerceIn(0f, 1f)

            // Clamping can collapse a box that lies wholly in the padding to zero width or height.
            // Such boxes are dropped here, so IoU never sees them.
            if (x2 <= x1 || y2 <= y1) continue

            result.add(Detection(x1, y1, x2, y2, bestScore, bestClass))
        }
        
        // These stats describe only the most recent frame and are overwritten on every call.
        topClassIndex = bestGlobalClass
        topConfidence = bestGlobalConf
        this.aboveThresholdCount = aboveThresholdCount
        detectedClasses = uniqueClasses.sorted()

        if (result.isEmpty()) {
            // getOrNull is needed because classNames only covers ids 0..38, and bestGlobalClass
            // may be -1 or above 38.
            val name = classNames.getOrNull(bestGlobalClass)
            Log.d("RacquetDetector", "No racquet/ball this frame. above_threshold=$aboveThresholdCount top_class=$bestGlobalClass(${name ?: "?"}) top_conf=$bestGlobalConf")
        } else {
            val bestRacket = result.find { it.classId == CLASS_TENNIS_RACKET }
            val bestBall = result.find { it.classId == CLASS_SPORTS_BALL }
            Log.d("RacquetDetector", "Frame detections: racquet=${bestRacket?.conf ?: "-"} ball=${bestBall?.conf ?: "-"} above_threshold=$aboveThresholdCount")
        }

        return result
    }

    /** Reads field [c] (cx, cy, w, h, cls0, cls1, …) of anchor [a] in either output layout. */
    private fun getVal(isTransposed: Boolean, output: Array<FloatArray>, a: Int, c: Int): Float =
        if (isTransposed) output[a][c] else output[c][a]

    /**
     * Greedy per-class IoU non-maximum suppression.
     */
    private fun nms(detections: List<Detection>): List<Detection> {
        val sorted = detections.sortedByDescending { it.conf }.toMutableList()
        val out    = mutableListOf<Detection>()
        while (sorted.isNotEmpty()) {
            // The list is sorted by descending confidence, so each kept box beats everything still
            // left. Boxes of different classes never suppress each other. Empty input gives empty
            // output.
            val best = sorted.removeAt(0)
            out.add(best)
            sorted.removeAll { other ->
                other.classId == best.classId && iou(best, other) > IOU_THRESHOLD
            }
        }
        return out
    }

    private fun iou(a: Detection, b: Detection): Float {
        val interLeft   = maxOf(a.x1, b.x1)
        val interTop    = maxOf(a.y1, b.y1)
        val interRight  = minOf(a.x2, b.x2)
        val interBottom = minOf(a.y2, b.y2)
        val iw = maxOf(0f, interRight - interLeft)
        val ih = maxOf(0f, interBottom - interTop)
        val intersection = iw * ih
        val union = (a.x2 - a.x1) * (a.y2 - a.y1) +
                    (b.x2 - b.x1) * (b.y2 - b.y1) - intersection
        // Guards division by zero for degenerate boxes. Disjoint boxes give intersection 0 and so
        // IoU 0.
        return if (union <= 0f) 0f else intersection / union
    }

    // ─── Letterbox ───────────────────────────────────────────────────────────────

    private data class LetterboxResult(
        val bitmap: Bitmap,
        val scale: Float,
        val padX: Float,
        val padY: Float
    )

    private fun letterbox(src: Bitmap, targetSize: Int): LetterboxResult {
        val srcW = src.width
        val srcH = src.height
        /**
         * The smaller ratio keeps the aspect and fits both sides. Example: 1280x720 into 640 gives
         * scale 0.5, scaled 640x360, padX 0 and padY 140.
         */
        val scale = minOf(targetSize.toFloat() / srcW, targetSize.toFloat() / srcH)
        val scaledW = (srcW * scale).toInt()
        val scaledH = (srcH * scale).toInt()
        val padX = (targetSize - scaledW) / 2f
        val padY = (targetSize - scaledH) / 2f

        val result = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(result)
        canvas.drawColor(android.graphics.Color.rgb(114, 114, 114)) // YOLO padding color
        val scaled = Bitmap.createScaledBitmap(src, scaledW, scaledH, true)
        canvas.drawBitmap(scaled, padX, padY, null)
        /**
         * Bitmap.createScaledBitmap can return the source itself when the size is unchanged.
         * Recycling it then would destroy the caller's bitmap.
         */
        if (scaled !== src) scaled.recycle()
        return LetterboxResult(result, scale, padX, padY)
    }

    private fun detectionToJson(det: Detection): JSONObject {
        val bbox = JSONArray().apply {
            put(det.x1); put(det.y1); put(det.x2); put(det.y2)
        }
        val center = JSONArray().apply {
            // The center is the midpoint of the clamped, normalised box, so it also lies in [0,1].
            put((det.x1 + det.x2) / 2f)
            put((det.y1 + det.y2) / 2f)
        }
        return JSONObject().apply {
            put("bbox", bbox)
            put("center", center)
            put("confidence", det.conf)
        }
    }
}
