package com.alnenix.onboard

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * On-device photo-quality gate. Rejects photos / scans with too low resolution, poor lighting,
 * glare or blur with a specific reason, so the person can retake them.
 */
object PhotoQuality {
    /**
     * [portrait] / [signature]: a face or signature photo uses different thresholds than a
     * document scan. [skipSharpness]: only resolution, lighting and glare are checked.
     */
    fun check(
        file: File,
        portrait: Boolean,
        skipSharpness: Boolean = false,
        signature: Boolean = false,
    ): QualityResult {
        // minimum resolution: the short side must reach 480 px for a face, 720 px otherwise
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // With inJustDecodeBounds no pixels load; an unreadable file leaves the sizes
        // non-positive, which ends up here as a rejection.
        val shortSide = min(bounds.outWidth, bounds.outHeight).takeIf { it > 0 }
            ?: return QualityResult(false, "The photo was not saved properly. Please take it again.")
        val minShortSide = if (portrait) 480 else 720
        if (shortSide < minShortSide)
            return QualityResult(false,
                "Photo resolution is too low (${bounds.outWidth}x${bounds.outHeight}). " +
                "Use the main (back) camera at full quality and take it again.")

        // sample-decode to ~WORK_SIDE so big phone photos do not blow up memory
        var sample = 1
        // Largest power of two that keeps the long side at or above WORK_SIDE: 4000x3000 gives
        // sample 4 and a 1000x750 decode.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= WORK_SIDE) sample *= 2
        val bmp = BitmapFactory.decodeFile(file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return QualityResult(false, "The photo could not be opened. Please take it again.")

        // Only shrinks, to a long side of exactly WORK_SIDE; a 1500 px side scales by 2/3.
        val scale = WORK_SIDE.toFloat() / maxOf(bmp.width, bmp.height)
        val work = if (scale < 1f)
            Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
        else bmp
        val w = work.width; val h = work.height
        val pixels = IntArray(w * h)
        work.getPixels(pixels, 0, w, 0, 0, w, h)
        // Both bitmaps are freed only after their pixels are copied out.
        if (work !== bmp) work.recycle()
        bmp.recycle()

        // Rec.601 luma + per-pixel brightness
        val gray = IntArray(w * h)
        var sum = 0L; var clipped = 0
        for (i in pixels.indices) {
            val px = pixels[i]
            // Weights sum to 1000, so pure white maps to 255.
            val v = ((px shr 16 and 255) * 299 + (px shr 8 and 255) * 587 + (px and 255) * 114) / 1000
            gray[i] = v; sum += v; if (v >= 250) clipped++
        }
        val mean = sum.toDouble() / pixels.size
        var varSum = 0.0
        for (v in gray) { val d = v - mean; varSum += d * d }
        val stdDev = sqrt(varSum / pixels.size)
        val clipRatio = clipped.toDouble() / pixels.size

        // lighting
        if (mean < 55) return QualityResult(false,
            "The photo is too dark. Move to a well-lit place (daylight is best) and take it again.")
        // a signature on white paper is legitimately bright, so the overexposure check is
        // skipped for it; the glare check below still applies
        if (!signature && mean > 225) return QualityResult(false,
            "The photo is too bright / overexposed. Avoid direct sunlight or flash and take it again.")
        // glare/flash spot (not for faces); signatures on white paper get a higher tolerance
        if (!portrait && clipRatio > (if (signature) 0.85 else 0.3)) return QualityResult(false,
            "There is strong glare or reflection. Tilt the paper slightly away from the light and take it again.")

        if (skipSharpness) return QualityResult(true, "")

        // haze / flat scene: a defocused or washed-out image has barely any mid-range texture
        if (!signature && stdDev < 18) return QualityResult(false,
            "The photo looks hazy / washed out. Wipe the camera lens, use better light and take it again.")

        // Tiles are clamped one pixel in from each edge so the four neighbours stay in bounds;
        // columns and rows past GRID times the tile size are not scored.
        val gx = w / GRID; val gy = h / GRID
        // sharpness = variance of the Laplacian (high for edges, low for blur), with a
        // directional split because a camera shake smears edges in just one direction.
        val tiles = ArrayList<DoubleArray>(GRID * GRID)
        for (tileY in 0 until GRID) for (tileX in 0 until GRID) {
            val x0 = max(1, tileX * gx); val x1 = min(w - 1, (tileX + 1) * gx)
            val y0 = max(1, tileY * gy); val y1 = min(h - 1, (tileY + 1) * gy)
            var n = 0; var lapSum = 0.0; var lapSquareSum = 0.0; var horiz = 0.0; var vert = 0.0
            for (y in y0 until y1) {
                val row = y * w
                for (x in x0 until x1) {
                    val idx = row + x
                    val lap = 4 * gray[idx] - gray[idx - 1] - gray[idx + 1] - gray[idx - w] - gray[idx + w]
                    lapSum += lap; lapSquareSum += lap.toDouble() * lap
                    horiz += abs(gray[idx + 1] - gray[idx - 1])    // gradient along x
                    vert += abs(gray[idx + w] - gray[idx - w])    // gradient along y
                    n++
                }
            }
            if (n > 0) {
                val lapMean = lapSum / n
                // Variance as the mean of squares minus the square of the mean.
                tiles.add(doubleArrayOf(lapSquareSum / n - lapMean * lapMean, horiz, vert))
            }
        }
        // score sharpness on the sharpest tiles only, since part of a close-up frame is often
        // out of focus
        val top = tiles.sortedByDescending { it[0] }.take(TOP_TILES)
        // The coercion avoids division by zero when no tile has pixels.
        val sharp = top.sumOf { it[0] } / top.size.coerceAtLeast(1)
        val hg = top.sumOf { it[1] }; val vg = top.sumOf { it[2] }
        // Ratio of the stronger to the weaker gradient direction, e.g. 3000 against 1000 gives
        // 3.0; the floor of 1.0 avoids division by zero.
        val anisotropy = maxOf(hg, vg) / maxOf(1.0, minOf(hg, vg))
        // documents need a higher score than faces or signatures
        val isBlurry = sharp < (if (portrait || signature) 60 else 90)
        val blurMessage = "The photo is blurred because the phone moved (shaken hand). " +
            "Hold the phone steady with both hands, wait for focus, then take it again."
        return when {
            isBlurry -> QualityResult(false, if (anisotropy > 1.7) blurMessage else
                "The photo is blurry / out of focus. Tap the screen to focus on the " +
                    "${if (portrait) "face" else if (signature) "signature" else "document"}, " +
                    "hold steady and take it again.")
            // Sharp enough overall, but edges strongly favour one direction, or moderately so with
            // a modest score, which is still treated as shake.
            !signature && (anisotropy >= 2.4 || (anisotropy >= 1.7 && sharp < 1000)) ->
                QualityResult(false, blurMessage)
            else -> QualityResult(true, "")
        }
    }

    private const val WORK_SIDE = 1000
    private const val GRID = 4
    /** number of sharpest tiles used for the sharpness score */
    private const val TOP_TILES = 3
}
