// Stand-in for ML Kit text recognition (served, but it runs only on a phone): hands the image on to
// Debian's `tesseract` command and answers its text.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable

class Text(val text: String)

class TextRecognizer internal constructor() : Closeable {
    fun process(image: InputImage): Task<Text> = try {
        Tasks.forResult(Text(image.runTool("tesseract", "{}", "stdout", "--psm", "3").trim()))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    override fun close() {}
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
