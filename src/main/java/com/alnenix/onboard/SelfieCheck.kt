package com.alnenix.onboard

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * On-device selfie QUALITY + "one person only" check (no backend call).
 *
 * Verified, in order:
 *   1. at least one face; the largest is the user and no other face of
 *      comparable size is present
 *   2. FULL face inside the frame (no cropping) and not too far away
 *   3. looking STRAIGHT at camera (yaw ±12°, pitch ±15°, roll ±12°)
 *   4. eyes OPEN (ML Kit eye-open probability)
 *   5. LIGHTING good (not too dark / too bright; not half in shadow —
 *      from the face crop's luminance)
 *   6. GLASSES / sunglasses / goggles absent (on-device image labels)
 *   7. no drink / cup / food / hand near the face (image labels)
 *   8. no cap / helmet
 *   9. no swimwear / bare torso (image labels + chest skin-tone fraction)
 *   10. eyes looking into the camera, approximated by where the darkest
 *       pixels (the iris) sit inside each eye contour
 *   11. background not busy (edge density outside the face/body regions)
 *   12. not backlit (background much brighter than the face)
 *
 * LIMIT: a single frame cannot tell a live person from a printed photo of
 * that person; this gate only guarantees a usable selfie.
 */
object SelfieCheck {

    // Eyewear labels and the minimum confidence at which each rejects the
    // selfie. Image labels are best-effort, so treat this gate as a hint, not
    // an absolute guarantee.
    private val GLASSES_LABELS = mapOf(
        "Glasses" to 0.60f,
        "Sunglasses" to 0.50f,
        "Goggles" to 0.60f,
    )

    // Drink / food / tableware labels — a selfie with any of these at
    // confidence ≥ 0.60 is rejected.
    private val DRINK_LABELS = setOf("Cup", "Coffee", "Cappuccino", "Juice", "Cola", "Wine", "Alcohol", "Eating", "Tableware", "Steaming")

    // Head coverings hiding the hair / forehead; rejected at confidence ≥ 0.70.
    private val HEADWEAR_LABELS = setOf("Cap", "Helmet")

    // Labels for missing clothing; rejected at confidence ≥ 0.60.
    private val BARE_LABELS = setOf("Swimwear", "Bathing")

    // SHIRTLESS selfies: the share of a chest patch BELOW the face whose colour
    // and brightness match the face skin. Above this fraction the torso is
    // taken as bare.
    private const val BARE_TORSO_SKIN_FRACTION = 0.80

    // If a skin label (Skin / Flesh / Muscle) also fires, the lower threshold
    // below is used instead.
    private val SKIN_LABELS = setOf("Skin", "Flesh", "Muscle")
    private const val BARE_TORSO_SKIN_FRACTION_HINTED = 0.55
    private const val SKIN_LABEL_CONFIDENCE = 0.60f

    // The largest face is the user; any other face wider than 35% of its
    // width counts as "another person".
    private const val OTHER_FACE_WIDTH_RATIO = 0.35f

    /**
     * Tasks.await blocks until ML Kit finishes and throws IllegalStateException on the main
     * thread, so call this from a background thread. A failed detection or labeling task surfaces
     * here as an exception rather than a QualityResult.
     */
    fun check(file: File): QualityResult {
        // Downsampled (1280) and upright load of the photo.
        val bmp = CardScan.loadUpright(file, 1280)
            ?: return QualityResult(false, "The selfie could not be opened. Take it again.")
        try {
            return run(bmp)
        } finally {
            // Safe to recycle here because both ML Kit calls were awaited inside run and the
            // pixels were copied into an IntArray, so nothing reads the bitmap afterwards.
            bmp.recycle()
        }
    }

    private fun run(bmp: Bitmap): QualityResult {
        val W = bmp.width
        val H = bmp.height
        // Rotation 0 because loadUpright already returned the bitmap upright.
        val image = InputImage.fromBitmap(bmp, 0)

        // 1) Faces, with eye-open classification and contours.
        val faceDetector = FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL) // eye-open probability
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL) // eye contours for the gaze check
                .setMinFaceSize(0.10f)
                .build(),
        )
        val faces = try {
            Tasks.await(faceDetector.process(image))
        } finally {
            // Closed in finally so the detector is released even when await throws.
            faceDetector.close()
        }
        if (faces.isEmpty()) {
            return fail("No face was found. Hold the phone at eye level, face the light and keep your full face in the frame.")
        }
        // The intended portrait = the largest face; any additional face of a
        // comparable size is another person and is rejected.
        val face = faces.maxBy { it.boundingBox.width() }
        val hasOtherFace = faces.any {
            // The identity check skips the chosen face itself. With a 400 px main face, any other
            // face over 140 px wide rejects.
            it !== face && it.boundingBox.width() > OTHER_FACE_WIDTH_RATIO * face.boundingBox.width()
        }
        if (hasOtherFace) {
            return fail("Only you should be in the selfie. Move away from other people or photos of faces.")
        }
        val box = face.boundingBox

        // 2) Full face in frame, allowing 5% of the face width over the edge.
        val margin = (box.width() * 0.05f).toInt()
        // The detector may report a box reaching past the frame. A 400 px wide face may overhang
        // by up to 20 px.
        if (box.left < -margin || box.top < -margin || box.right > W + margin || box.bottom > H + margin) {
            return fail("Your face is cut off. Keep your full face, from hair to chin, inside the frame.")
        }
        // Too far from the camera: the face is a small part of the frame.
        if (box.width() < W * 0.22f) {
            return fail("You are too far from the camera. Hold the phone closer so your face fills more of the frame.")
        }
        // 3) STRAIGHT at camera: yaw and roll within ±12°, pitch within ±15°.
        if (abs(face.headEulerAngleY) > 12f) {
            return fail("Side view is not accepted. Turn your face straight towards the camera.")
        }
        if (abs(face.headEulerAngleX) > 15f) {
            return fail("Keep your head level - do not look up or down. Hold the phone at eye level.")
        }
        if (abs(face.headEulerAngleZ) > 12f) {
            return fail("Your head is tilted. Keep your head and the phone straight.")
        }

        // 4) Eyes actually OPEN. A missing probability is skipped — only an
        // eye below 0.45 is rejected.
        val leftOpen = face.leftEyeOpenProbability
        val rightOpen = face.rightEyeOpenProbability
        // A null probability means no eye classification, and it never rejects.
        val eyesClosed = (leftOpen != null && leftOpen < 0.45f) || (rightOpen != null && rightOpen < 0.45f)
        if (eyesClosed) {
            return fail("Your eyes look closed or you blinked. Keep both eyes fully open and take it again.")
        }

        // Pixels for the lighting + framing-quality checks below.
        val px = IntArray(W * H)
        bmp.getPixels(px, 0, W, 0, 0, W, H)

        // 5) LIGHTING on the inner face crop: too dark, too bright, or one
        // half much darker than the other.
        val crop = clampTo(
            Rect(
                box.left + box.width() / 4,
                box.top + box.height() / 4,
                box.right - box.width() / 4,
                box.bottom - box.height() / 6,
            ),
            W,
            H,
        )
        val mean = meanLum(px, W, crop)
        if (mean < 80.0) {
            return fail("Your face is too dark. Stand facing a window or a bright light and take it again.")
        }
        if (mean > 230.0) {
            return fail("Your face is over-exposed (too bright / flash). Move away from direct strong light.")
        }
        val midX = (crop.left + crop.right) / 2
        val left = meanLum(px, W, Rect(crop.left, crop.top, midX, crop.bottom))
        val right = meanLum(px, W, Rect(midX, crop.top, crop.right, crop.bottom))
        // For example, left 100 and right 200 fail because 100 < 110, while left 120 passes.
        if (min(left, right) < max(left, right) * 0.55) {
            return fail("One side of your face is in shadow. Face the light so it falls evenly on your whole face.")
        }

        // 6) Image labels for glasses / drinks / hands / caps / clothing.
        // Label-based, so best-effort — treat these gates as hints, not an
        // absolute guarantee.
        val labeler = ImageLabeling.getClient(
            ImageLabelerOptions.Builder().setConfidenceThreshold(0.50f).build(),
        )
        val labels = try {
            val result = Tasks.await(labeler.process(image))
            // A repeated label text keeps the last confidence. Absent labels are read as 0f by the
            // checks below.
            result.associate { it.text to it.confidence }
        } finally {
            labeler.close()
        }
        // Glasses / sunglasses → reject.
        for ((label, minConf) in GLASSES_LABELS) {
            if ((labels[label] ?: 0f) >= minConf) {
                return fail("Glasses / sunglasses are not allowed. Remove your eyewear and take the selfie again.")
            }
        }
        // Drinks, food, tableware → reject.
        for (label in DRINK_LABELS) {
            if ((labels[label] ?: 0f) >= 0.60f) {
                return fail("Do not eat, drink or hold a cup / bottle while taking the selfie. Keep your hands and objects away from your face.")
            }
        }
        // A hand near the face (smoking, drinking, covering the face) → reject.
        if ((labels["Hand"] ?: 0f) >= 0.75f) {
            return fail("A hand or object is near your face. Smoking, drinking or covering the face is not allowed - keep hands away from your face.")
        }
        // Cap / helmet → reject.
        for (label in HEADWEAR_LABELS) {
            if ((labels[label] ?: 0f) >= 0.70f) {
                return fail("Remove your cap / helmet and take the selfie again.")
            }
        }
        // Swimwear / bathing → reject.
        for (label in BARE_LABELS) {
            if ((labels[label] ?: 0f) >= 0.60f) {
                return fail("Please wear a shirt. Selfies without proper clothing are not accepted.")
            }
        }

        // 7) EYE CONTACT: when both eye contours are available, compare where
        // the dark iris sits across each eye (0 = leftmost contour point …
        // 1 = rightmost). A face-on gaze lands near the middle; both irises
        // far to the same side means looking away.
        val leftIris = irisPosition(face.getContour(FaceContour.LEFT_EYE)?.points, px, W, H)
        val rightIris = irisPosition(face.getContour(FaceContour.RIGHT_EYE)?.points, px, W, H)
        // Rejects only when both irises sit on the same side. One iris near the middle, or a
        // missing contour for either eye, lets the selfie pass.
        if (leftIris != null && rightIris != null &&
            ((leftIris < 0.30 && rightIris < 0.30) || (leftIris > 0.70 && rightIris > 0.70))
        ) {
            return fail("Look straight into the front camera (eye contact), not at the screen or to the side.")
        }

        // 8) SHIRTLESS: share of the chest region below the face that matches
        // the face skin; a skin label lowers the bar.
        val skinHasLabel = labels.any { (it.key in SKIN_LABELS) && it.value >= SKIN_LABEL_CONFIDENCE }
        // The face-crop mean luminance is the brightness reference for chest skin.
        val bareFraction = bareChestFraction(px, W, H, box, mean)
        if (bareFraction > BARE_TORSO_SKIN_FRACTION ||
            (bareFraction > BARE_TORSO_SKIN_FRACTION_HINTED && skinHasLabel)
        ) {
            return fail("Please wear a shirt. Selfies without proper clothing are not accepted.")
        }

        // 9) BUSY BACKGROUND: a plain wall is nearly edge-free once the face
        // and body regions are excluded; a cluttered scene is not.
        val bg = backgroundStats(px, W, H, box)
        // When too little background remains, both the busy-background and backlit checks are
        // skipped.
        if (bg != null) {
            if (bg.edgeFraction > 0.14) {
                return fail("The background is busy. Stand in front of a plain wall (no shelves, posters, people or clutter) and take it again.")
            }

            // 10) BACKLIT subject: the background is more than 60 luma
            // brighter than the face.
            if (bg.meanLum - mean > 60.0) {
                return fail("The light is behind you (backlit). Turn around so the light falls on your face.")
            }
        }

        // A passing result carries an empty reason.
        return QualityResult(true, "")
    }

    private fun fail(reason: String) = QualityResult(false, reason)

    /**
     * Only clips each edge. A rect lying wholly outside the frame comes back inverted, and the
     * loops over it then run zero times.
     */
    private fun clampTo(r: Rect, w: Int, h: Int) = Rect(
        max(0, r.left), max(0, r.top), min(w, r.right), min(h, r.bottom),
    )

    /**
     * Integer BT.601 luma in 0..255. For example, pure white gives (255 × 1000) / 1000 = 255.
     */
    private fun lum(c: Int): Int = ((((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000)

    private fun meanLum(px: IntArray, w: Int, r: Rect): Double {
        var sum = 0L
        var n = 0
        var y = r.top
        while (y < r.bottom) {
            var x = r.left
            while (x < r.right) {
                // Samples every second column and row, about a quarter of the pixels.
                sum += lum(px[y * w + x])
                n++
                x += 2
            }
            y += 2
        }
        // An empty or inverted rect returns 0.0, which the face check reads as "too dark".
        return if (n == 0) 0.0 else sum.toDouble() / n
    }

    // Where the eye's darkest pixels (the iris) sit across the eye, 0 = left
    // edge of the contour → 1 = right edge. Returns null when the contour is
    // missing, the eye box is smaller than 12×3 px, or no dark pixel is found.
    // Dark pixels are those at or below the 20th-percentile luminance of the
    // eye box.
    private fun irisPosition(points: List<PointF>?, px: IntArray, w: Int, h: Int): Double? {
        if (points.isNullOrEmpty()) return null
        val l = max(0, points.minOf { it.x }.toInt())
        val r = min(w - 1, points.maxOf { it.x }.toInt())
        val t = max(0, points.minOf { it.y }.toInt())
        val btm = min(h - 1, points.maxOf { it.y }.toInt())
        // Ensures the eye box is non-empty and that r - l is at least 12, so the division on the
        // return line never divides by zero.
        if (r - l < 12 || btm - t < 3) return null

        val lums = ArrayList<Int>()
        for (y in t..btm) for (x in l..r) lums.add(lum(px[y * w + x]))
        // Index size / 5 is the 20th percentile. The smallest box allowed (13 × 4 = 52 pixels)
        // uses sorted[10].
        val threshold = lums.sorted()[lums.size / 5]

        var dark = 0
        var sumXPos = 0.0
        for (y in t..btm) for (x in l..r) {
            if (lum(px[y * w + x]) <= threshold) {
                dark++
                sumXPos += x
            }
        }
        if (dark == 0) return null
        // Mean x of the dark pixels, normalised to the box. For example, l = 100, r = 140 and a
        // mean x of 110 give 0.25.
        return (sumXPos / dark - l) / (r - l)
    }

    // Grid-samples the frame's luminance and returns (a) the fraction of
    // sampled cells with a Sobel edge magnitude above 160 and (b) their mean
    // luminance. Cells inside the face region (with margin) and the body band
    // below it are skipped. A null return means too few cells (< 8% of the
    // grid) remain to judge the background.
    private class Background(val edgeFraction: Double, val meanLum: Double)

    private fun backgroundStats(px: IntArray, w: Int, h: Int, box: Rect): Background? {
        /**
         * Targets a grid about 320 cells wide. For example, w = 1280 gives step 4 and gw 320,
         * while any width under 640 gives step 1.
         */
        val step = max(1, w / 320)
        val gw = w / step
        val gh = h / step
        val cell = IntArray(gw * gh)
        for (gy in 0 until gh) for (gx in 0 until gw) {
            cell[gy * gw + gx] = lum(px[gy * step * w + gx * step])
        }
        // Exclusion zones (frame px): the face plus a margin, and the body band
        // from the chin down to the bottom of the frame.
        val bodyBand = Rect(
            box.left - box.width() / 4, box.top - (box.height() * 0.35).toInt(),
            box.right + box.width() / 4, box.bottom,
        )
        /**
         * Covers 2.8 face widths centred on the face, from a fifth of a face height above the chin
         * to the bottom of the frame. For a 400 px face that is 560 px either side of centre.
         */
        val deskBand = Rect(
            box.centerX() - (box.width() * 1.4).toInt(), box.bottom - box.height() / 5,
            box.centerX() + (box.width() * 1.4).toInt(), h,
        )
        var edges = 0
        var sampled = 0
        var lumSum = 0L
        /**
         * Starts at 1 and stops one short of each border, so the neighbours c ± 1 and c ± gw
         * always exist.
         */
        for (gy in 1 until gh - 1) for (gx in 1 until gw - 1) {
            val fx = gx * step
            val fy = gy * step
            if (bodyBand.contains(fx, fy) || deskBand.contains(fx, fy)) continue
            val c = gy * gw + gx
            // |Gx| + |Gy| Sobel on the downsampled grid. The first term is the horizontal gradient
            // (right column minus left column) and the second is the vertical one (bottom row
            // minus top row). Each term can reach 4 × 255, and a cell counts as an edge above 160.
            val sobel = abs(cell[c - gw + 1] + 2 * cell[c + 1] + cell[c + gw + 1] - cell[c - gw - 1] - 2 * cell[c - 1] - cell[c + gw - 1]) +
                abs(cell[c + gw - 1] + 2 * cell[c + gw] + cell[c + gw + 1] - cell[c - gw - 1] - 2 * cell[c - gw] - cell[c - gw + 1])
            if (sobel > 160) edges++
            lumSum += cell[c]
            sampled++
        }
        /**
         * The 8% is measured against the whole grid, not just the interior cells that could be
         * sampled.
         */
        if (sampled.toDouble() < (gw * gh) * 0.08) return null
        return Background(edges.toDouble() / sampled, lumSum.toDouble() / sampled)
    }

    // Chroma (Cb,Cr) of a pixel via the JPEG RGB->YCbCr transform.
    private fun chroma(c: Int): Pair<Double, Double> {
        val r = ((c shr 16) and 0xFF).toDouble()
        val g = ((c shr 8) and 0xFF).toDouble()
        val b = (c and 0xFF).toDouble()
        val cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b
        val cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b
        return cb to cr
    }

    // Fraction of the CHEST region below the face whose chroma is within 10 of
    // the mean CHEEK chroma and whose luminance lies between 0.5× and 1.4× the
    // face luminance ("same skin, same light as the face"). Returns 0.0 when
    // too little torso is in frame to judge.
    private fun bareChestFraction(px: IntArray, w: Int, h: Int, box: Rect, faceLum: Double): Double {
        val fw = box.width()
        val fh = box.height()
        // The chest runs from 0.6 to 2 face heights below the chin, clipped to the frame. For fh =
        // 400 that is chin + 240 to chin + 800, and it needs at least 160 px of rows or the check
        // returns 0.0.
        val chestBottom = min(h, box.bottom + fh * 2)
        val chestTop = box.bottom + (fh * 0.6).toInt() // start of the chest, below the chin
        if (chestBottom - chestTop < fh * 0.4) return 0.0 // not enough torso in frame to judge
        // 1.8 face widths wide, centred on the face.
        val region = Rect(box.centerX() - (fw * 0.9).toInt(), chestTop, box.centerX() + (fw * 0.9).toInt(), chestBottom)
            .let { clampTo(it, w, h) }

        // Reference skin tone: the mid-face inset (cheeks).
        val inset = fw / 4
        val cheeks = clampTo(
            Rect(box.left + inset, box.top + fh / 3, box.right - inset, box.bottom - fh / 5),
            w, h,
        )
        var cbSum = 0.0
        var crSum = 0.0
        var cn = 0
        var y = cheeks.top
        while (y < cheeks.bottom) {
            var x = cheeks.left
            while (x < cheeks.right) {
                val (cb, cr) = chroma(px[y * w + x])
                cbSum += cb
                crSum += cr
                cn++
                x += 2
            }
            y += 2
        }
        // No cheek samples gives 0.0, so the shirtless check cannot reject.
        if (cn == 0) return 0.0
        val meanCb = cbSum / cn
        val meanCr = crSum / cn

        var match = 0
        var total = 0
        y = region.top
        while (y < region.bottom) {
            var x = region.left
            while (x < region.right) {
                val c = px[y * w + x]
                val (cb, cr) = chroma(c)
                val l = lum(c).toDouble()
                total++
                if (abs(cb - meanCb) < 10 && abs(cr - meanCr) < 10 &&
                    l > faceLum * 0.5 && l < faceLum * 1.4
                ) match++
                x += 2
            }
            y += 2
        }
        return if (total == 0) 0.0 else match.toDouble() / total
    }
}
