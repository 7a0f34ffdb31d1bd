package com.alnenix.onboard

import java.io.File

import org.json.JSONObject

// Submit one document: read and prepare the photo, then upload it. Returns the upload
// response, or a failure result when the photo does not match the typed value.
suspend fun submitDocument(
    source: File,
    typed: String,
    digitsOnly: Boolean,
    mismatch: String,
    upload: (String, File) -> JSONObject,
): JSONObject {
    val ready = File(source.parentFile, "ready_${source.nameWithoutExtension}.jpg")
    // first is the prepared file passed to upload; second is the text read from the photo.
    val doc = CardScan.readAndPrepare(source, ready)
    // Verify before submitting: a photo that does not match the typed value is refused
    // with a plain-language re-take message instead of being uploaded.
    if (!CardScan.matches(doc.second, typed, digitsOnly)) {
        // Blank text means nothing was read, so a read-failure message replaces the caller's
        // mismatch text.
        val message = if (doc.second.isBlank())
            "The photo could not be read. Photograph the full document in clear light."
        else mismatch
        return JSONObject().put("ok", false).put("message", message)
    }
    return upload(doc.second, doc.first)
}
