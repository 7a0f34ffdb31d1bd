// Stand-in for ML Kit image labeling (not served): a plain labeler that finds no labels.
package com.google.mlkit.vision.label

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import java.io.Closeable

class ImageLabel(val text: String, val confidence: Float)

class ImageLabeler internal constructor() : Closeable {
    fun process(image: InputImage): Task<List<ImageLabel>> = Tasks.forResult(emptyList())
    override fun close() {}
}

object ImageLabeling {
    @JvmStatic
    fun getClient(options: ImageLabelerOptions): ImageLabeler = ImageLabeler()
}
