package app.motion

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import org.json.JSONArray
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.image.TensorImage

/**
 * Single-person pose estimator (MoveNet-style TFLite model).
 *
 * Input [1, H, W, 3]; output [1, 1, 17, 3] holding y, x and score of the 17 COCO keypoints.
 *
 * Model file: place `movenet_thunder.tflite` (or `movenet_lightning.tflite`, `pose.tflite`) in
 * `android/app/src/main/assets/`.
 */
class PoseEstimator(context: Context) {

    private var interpreter: Interpreter? = null

    init {
        val modelAsset = listOf(
            "movenet_thunder.tflite",
            "movenet_lightning.tflite",
            "pose.tflite"
        ).firstOrNull { candidate ->
            interpreter = try {
                Interpreter(RacquetDetector.mapAsset(context, candidate), Interpreter.Options().apply { setNumThreads(4) })
            } catch (_: Throwable) {
                null
            }
            interpreter != null
        }
        if (modelAsset != null) {
            Log.i("PoseEstimator", "Pose model loaded from $modelAsset")
        } else {
            Log.w(
                "PoseEstimator",
                "Pose model not available — pose estimation disabled. Place movenet_thunder.tflite (or movenet_lightning.tflite, pose.tflite) in android/app/src/main/assets/."
            )
        }
    }

    /**
     * Returns the 17 keypoints as [x, y, score], x and y normalised to [bitmap], or null without a
     * model or when inference fails.
     */
    fun estimate(bitmap: Bitmap): JSONArray? {
        val interp = interpreter ?: return null
        return try {
            val input = interp.getInputTensor(0)
            val shape = input.shape() // [1, H, W, 3]
            val scaled = Bitmap.createScaledBitmap(bitmap, shape[2], shape[1], true)
            val image = TensorImage(input.dataType())
            image.load(scaled)
            if (scaled !== bitmap) scaled.recycle()

            val output = Array(1) { Array(1) { Array(17) { FloatArray(3) } } }
            interp.run(image.buffer, output)
            JSONArray().apply {
                for (keypoint in output[0][0]) {
                    put(JSONArray().apply { put(keypoint[1]); put(keypoint[0]); put(keypoint[2]) })
                }
            }
        } catch (e: Exception) {
            Log.e("PoseEstimator", "pose inference failed", e)
            null
        }
    }

    fun close() {
        interpreter?.close()
        interpreter = null
    }
}
