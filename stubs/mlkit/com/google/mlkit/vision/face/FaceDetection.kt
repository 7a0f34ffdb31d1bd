// Stand-in for ML Kit face detection (not served): hands the image on to Debian's `facedetect`
// command (OpenCV) for the face boxes. It gives no angles, eye probabilities or contours: those
// stay zero or null, which the caller skips.
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

class FaceContour(val faceContourType: Int, val points: List<PointF>) {
    companion object {
        const val LEFT_EYE = 6
        const val RIGHT_EYE = 7
    }
}

class Face internal constructor(val boundingBox: Rect) {
    val headEulerAngleX = 0f
    val headEulerAngleY = 0f
    val headEulerAngleZ = 0f
    val leftEyeOpenProbability: Float? = null
    val rightEyeOpenProbability: Float? = null
    fun getContour(contourType: Int): FaceContour? = null
}

class FaceDetectorOptions private constructor(val minFaceSize: Float) {
    class Builder {
        private var minFaceSize = 0.1f
        fun setPerformanceMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = this
        fun setContourMode(mode: Int) = this
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }
        fun build() = FaceDetectorOptions(minFaceSize)
    }

    companion object {
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val CLASSIFICATION_MODE_ALL = 2
        const val CONTOUR_MODE_ALL = 2
    }
}

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
    /** facedetect prints one face a line as "x y width height". */
    fun process(image: InputImage): Task<List<Face>> = try {
        val faces = image.runTool("facedetect", "{}").lines().mapNotNull { line ->
            val n = line.trim().split(Regex("\\s+")).mapNotNull { it.toIntOrNull() }
            if (n.size == 4) Face(Rect(n[0], n[1], n[0] + n[2], n[1] + n[3])) else null
        }.filter { it.boundingBox.width() >= options.minFaceSize * minOf(image.width, image.height) }
        Tasks.forResult(faces)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    override fun close() {}
}

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}
