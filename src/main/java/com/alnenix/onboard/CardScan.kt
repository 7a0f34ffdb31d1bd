package com.alnenix.onboard

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File

/**
 * On-device helpers for identity-document photos.
 *
 * ML Kit's [TextRecognition] is used to read the text on the camera image:
 *  - [matches] checks that a typed value appears in the OCR text
 *    (digits-only or alphanumeric).
 *  - [readAndPrepare] is a single decode that turns the image upright, saves
 *    it as JPEG AND returns its OCR text.
 */
object CardScan {

    /** Message shown when the back photo shows the front side. */
    const val SAME_SIDE = "The back photo is the same side as the front. " +
            "Turn the document over and photograph the BACK side."

    /** Per-document words expected on the BACK side. */
    private val backKeys = mapOf(
        "aadhaar" to listOf("address", "uidai", "unique identification", "1947", "s/o", "w/o", "d/o", "c/o", "help@"),
        "voter" to listOf("address", "electoral registration", "registration officer", "assembly", "part no", "polling"),
        "passport" to listOf("father", "mother", "spouse", "address", "file no", "guardian", "old passport"),
        "driving_license" to listOf("address", "valid", "blood", "cov", "vehicle", "emergency", "donor", "badge", "transport"),
    )

    /**
     * OCR check of the back image against the front: returns a user-facing
     * problem string (unreadable, same side, or no back-side details found),
     * or "" when a back-side keyword is found that the front lacks.
     */
    fun backProblem(type: String, number: String, frontText: String, backText: String): String {
        // compact keeps only letters and digits, so fewer than 15 of them counts as unreadable.
        if (compact(backText, false).length < 15) {
            return "The back side could not be read. Photograph the full back side in clear light."
        }
        fun words(t: String): Set<String> =
            Regex("[a-z0-9]{3,}").findAll(t.lowercase()).map { it.value }.toSet()
        val f = words(frontText); val b = words(backText)
        // Overlap is measured against the smaller word set. Example: 20 front words, 10 back
        // words, 6 shared gives 6/10 = 0.60, which counts as the same side. An empty set skips
        // this check.
        if (f.isNotEmpty() && b.isNotEmpty() && f.intersect(b).size.toDouble() / minOf(f.size, b.size) >= 0.60) {
            return SAME_SIDE
        }
        val bl = backText.lowercase(); val fl = frontText.lowercase()
        // The first back keyword that is absent from the front accepts the photo. An unknown type
        // has no keywords and falls through to the messages below. Matching is by substring, so
        // "valid" also matches "validity".
        for (kw in backKeys[type].orEmpty()) if (bl.contains(kw) && !fl.contains(kw)) return ""
        // Aadhaar front-side terms are checked only after no back keyword was found.
        if (type == "aadhaar" && Regex("\\b(dob|date of birth|year of birth|male|female)\\b").containsMatchIn(bl)) {
            return SAME_SIDE
        }
        if (type == "passport") return "The second photo must be the last page of the passport (address page). Photograph it clearly."
        return "The back side does not look like the back of this document (no address or document details found). Photograph the back side clearly."
    }

    /** 64-bit dHash (difference hash) of the image, for same-photo comparison. */
    fun dHash(file: File): Long {
        val opts = BitmapFactory.Options().apply { inSampleSize = 8 }
        val src = BitmapFactory.decodeFile(file.absolutePath, opts) ?: return 0L
        // Nine columns give each of the 8 compared columns a right neighbour: 8 rows x 8 pairs =
        // 64 bits.
        val small = Bitmap.createScaledBitmap(src, 9, 8, true)
        // createScaledBitmap can return src itself, so it is recycled only when a new bitmap was
        // made.
        if (small !== src) src.recycle()
        var hash = 0L
        var bit = 0
        for (y in 0 until 8) for (x in 0 until 8) {
            // Integer luma with weights 299/587/114; the maximum is 255 x 1000 = 255000, which
            // fits in an Int.
            val l = ((small.getPixel(x, y) shr 16) and 0xFF) * 299 +
                ((small.getPixel(x, y) shr 8) and 0xFF) * 587 +
                (small.getPixel(x, y) and 0xFF) * 114
            val r = ((small.getPixel(x + 1, y) shr 16) and 0xFF) * 299 +
                ((small.getPixel(x + 1, y) shr 8) and 0xFF) * 587 +
                (small.getPixel(x + 1, y) and 0xFF) * 114
            // The bit index is y * 8 + x; a bit is set when the left pixel is brighter than its
            // right neighbour.
            if (l > r) hash = hash or (1L shl bit)
            bit++
        }
        small.recycle()
        return hash
    }

    /** True when two files are the SAME photo (perceptual hashes ~identical). */
    fun looksSamePhoto(a: File, b: File): Boolean {
        val ha = dHash(a)
        val hb = dHash(b)
        // 0 marks a failed decode, so such files never match. Up to 10 of the 64 bits may differ.
        return ha != 0L && hb != 0L && java.lang.Long.bitCount(ha xor hb) <= 10
    }

    /** Keep only the match-relevant characters of a string. */
    fun compact(raw: String, digitsOnly: Boolean): String =
        if (digitsOnly) raw.filter { it.isDigit() }
        else raw.uppercase().filter { it.isLetterOrDigit() }

    /**
     * True when [ocr] contains [typed] once both are reduced to the same
     * character class. Requires at least 4 chars so that trivial matches
     * (a lone "P" and so on) never count as verification.
     */
    fun matches(ocr: String, typed: String, digitsOnly: Boolean): Boolean {
        val needle = compact(typed, digitsOnly)
        val haystack = compact(ocr, digitsOnly)
        return needle.length >= 4 && haystack.contains(needle)
    }

    /**
     * Load [source] upright and downsampled by powers of two until both halved
     * sides would fall below [maxSide].
     */
    fun loadUpright(source: File, maxSide: Int): Bitmap? {
        var sample = 1
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        // The result can still exceed maxSide. Example: 4000x3000 with maxSide 1800 stops at
        // sample 2, giving 2000x1500. A failed bounds read leaves a negative size, so sample stays
        // 1.
        while (bounds.outWidth / (sample * 2) >= maxSide || bounds.outHeight / (sample * 2) >= maxSide) {
            sample *= 2
        }
        val decoded = BitmapFactory.decodeFile(
            source.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: return null
        val upright = rotate(decoded, source)
        if (upright !== decoded) decoded.recycle()
        return upright
    }

    /**
     * Rotate an existing capture upright and downscale it to 1800px as JPEG.
     * Returns [source] unchanged when it cannot be decoded.
     */
    fun prepareJpeg(source: File, dest: File): File {
        // quality 85 here, versus 82 in readAndPrepare.
        val bmp = loadUpright(source, 1800) ?: return source
        dest.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        bmp.recycle()
        return dest
    }

    /**
     * Single decode of a freshly-captured frame: downscale to 1800px,
     * fix EXIF rotation, save it as JPEG to [dest], and OCR it. Returns the
     * prepared file plus its recognised text, or [source] and no text when it cannot be decoded.
     * Never loads the full-resolution frame, so peak memory stays low.
     */
    fun readAndPrepare(source: File, dest: File): Pair<File, String> {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        val srcW = bounds.outWidth.coerceAtLeast(1)
        val srcH = bounds.outHeight.coerceAtLeast(1)
        var sample = 1
        // This loop stops only once both sides are at most 1800. Example: 4000x3000 needs sample
        // 4, giving 1000x750.
        while (srcW / sample > 1800 || srcH / sample > 1800) sample *= 2

        val decoded = BitmapFactory.decodeFile(
            source.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: return source to ""
        val upright = rotate(decoded, source)

        var text = ""
        try {
            // Rotation 0 because the bitmap is already upright.
            val ocrImage = InputImage.fromBitmap(upright, 0)
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            // Tasks.await blocks the calling thread; on the main thread it throws, and the catch
            // turns that into empty text. The recognizer is closed either way.
            text = recognizer.use { Tasks.await(it.process(ocrImage)).text }
        } catch (_: Exception) {
            // OCR failure is non-fatal; the text stays empty.
        }

        // Save the downsampled, upright photo.
        dest.outputStream().use { upright.compress(Bitmap.CompressFormat.JPEG, 82, it) }
        // rotate may return the same bitmap, so decoded is recycled only when it is a separate
        // object.
        if (upright !== decoded) decoded.recycle()
        upright.recycle()
        return dest to text
    }

    private fun rotate(bitmap: Bitmap, file: File): Bitmap {
        val orientation = try {
            ExifInterface(file.absolutePath)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        // The input bitmap itself is returned here; callers compare by identity before recycling.
        // Mirrored or transposed orientations also land here.
        if (degrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
