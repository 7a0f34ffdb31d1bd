// Stand-in for ML Kit's InputImage (the vision SDK does not run on the JVM): holds the bitmap that
// the text and face stand-ins hand on to Debian's tesseract and facedetect commands.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import java.io.File
import java.util.concurrent.TimeUnit

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    val width: Int get() = bitmap.width
    val height: Int get() = bitmap.height

    /** Writes the image as a PNG file and runs [command], its "{}" replaced by the file's path. */
    internal fun runTool(vararg command: String): String {
        val png = File.createTempFile("mlkit", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder(command.map { if (it == "{}") png.absolutePath else it }).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                throw IllegalStateException("${command[0]} did not finish")
            }
            return out
        } finally {
            png.delete()
        }
    }

    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
