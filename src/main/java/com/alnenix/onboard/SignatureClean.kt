package com.alnenix.onboard

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

/**
 * Signature extraction. The employee photographs the signature on plain white
 * paper; this cuts the ink out and keeps only it, on a transparent background.
 *
 * Paper brightness is judged in local tiles so that shadows across the page do
 * not read as ink. The resulting ink mask is then cleaned of every connected
 * component that touches the frame edge or is too small to be part of a stroke.
 * Photos with too little ink, too much ink or a signature that is too narrow
 * are rejected with a message asking for a new photo.
 */
object SignatureClean {

    private const val WORK_SIDE = 1600   // analysis resolution
    private const val OUT_MAX_W = 1200   // stored PNG

    fun process(source: File, dest: File): SignatureResult {
        val decoded = CardScan.loadUpright(source, 2000)
            ?: return SignatureResult(null, "The signature photo could not be opened. Take it again.")
        // Never upscales: a 2000 x 1500 photo gets scale 0.8 and is analysed at 1600 x 1200.
        val scale = minOf(1f, WORK_SIDE.toFloat() / maxOf(decoded.width, decoded.height))
        val work = if (scale < 1f) Bitmap.createScaledBitmap(
            decoded, (decoded.width * scale).toInt(), (decoded.height * scale).toInt(), true
        ) else decoded

        val w = work.width
        val h = work.height
        val px = IntArray(w * h)
        work.getPixels(px, 0, w, 0, 0, w, h)
        // The pixels are already copied into px. The identity check avoids recycling the same
        // bitmap twice.
        if (work !== decoded) work.recycle()
        decoded.recycle()

        val gray = IntArray(w * h) { i ->
            val c = px[i]
            (((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
        }

        // Paper brightness per tile: the 90th percentile - ignores ink, tolerates a
        // scrap of dirt, and only degrades when most of the cell is covered.
        val cell = maxOf(16, maxOf(w, h) / 24)
        val cellsX = (w + cell - 1) / cell
        val cellsY = (h + cell - 1) / cell
        val paper = FloatArray(cellsX * cellsY)
        val hist = IntArray(256)
        for (cy in 0 until cellsY) for (cx in 0 until cellsX) {
            hist.fill(0)
            var count = 0
            for (y in cy * cell until minOf(h, (cy + 1) * cell))
                for (x in cx * cell until minOf(w, (cx + 1) * cell)) {
                    hist[gray[y * w + x]]++; count++
                }
            // Every tile holds at least one pixel, so the search below always finds a level.
            val target = (count * 0.90).toInt()
            var seen = 0
            var level = 255
            for (v in 0..255) { seen += hist[v]; if (seen >= target) { level = v; break } }
            paper[cy * cellsX + cx] = level.toFloat()
        }

        // Per-pixel darkness against the bilinearly interpolated paper level, so no
        // seam follows a tile edge. Linear ramp between the clearly-ink and the
        // clearly-paper brightness to keep an anti-aliased stroke edge.
        val mask = FloatArray(w * h)
        for (y in 0 until h) {
            // Subtracting half a tile anchors each tile's value at its centre. Clamping holds
            // pixels beyond the outer centres at the edge tile's value.
            val fy = (y / cell.toFloat() - 0.5f).coerceIn(0f, (cellsY - 1).toFloat())
            val y0 = fy.toInt(); val y1 = minOf(cellsY - 1, y0 + 1); val ty = fy - y0
            for (x in 0 until w) {
                val fx = (x / cell.toFloat() - 0.5f).coerceIn(0f, (cellsX - 1).toFloat())
                val x0 = fx.toInt(); val x1 = minOf(cellsX - 1, x0 + 1); val tx = fx - x0
                val top = paper[y0 * cellsX + x0] * (1 - tx) + paper[y0 * cellsX + x1] * tx
                val bot = paper[y1 * cellsX + x0] * (1 - tx) + paper[y1 * cellsX + x1] * tx
                // The paper level is never taken below 60, which also keeps the division away from
                // zero.
                val p = maxOf(60f, top * (1 - ty) + bot * ty)
                // A ratio gray/p of 0.82 or more gives 0, and 0.52 or less gives 1. With paper at
                // 200, gray 164 is paper and 104 is full ink.
                val darkness = (1f - gray[y * w + x] / p - 0.18f) / 0.30f
                mask[y * w + x] = darkness.coerceIn(0f, 1f)
            }
        }

        // Remove connected components (8-neighbourhood) that touch the frame edge
        // or have fewer than 15 pixels.
        val label = IntArray(w * h)
        // Each pixel is labelled before it is queued, so it is queued at most once and w * h slots
        // suffice.
        val queue = IntArray(w * h)
        var nLabels = 0
        for (start in 0 until w * h) {
            // Any darkness above zero joins a component, so faint stroke edges keep strokes
            // connected.
            if (mask[start] <= 0f || label[start] != 0) continue
            nLabels++
            label[start] = nLabels
            var size = 0; queue[size++] = start
            var touchesEdge = false
            var head = 0
            while (head < size) {
                val idx = queue[head++]
                val x = idx % w; val y = idx / w
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) touchesEdge = true
                for (oy in -1..1) for (ox in -1..1) {
                    if (ox == 0 && oy == 0) continue
                    val nx = x + ox; val ny = y + oy
                    if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue
                    val ni = ny * w + nx
                    if (mask[ni] > 0f && label[ni] == 0) { label[ni] = nLabels; queue[size++] = ni }
                }
            }
            // Cleared pixels keep their label, so they are never revisited as new starts.
            if (touchesEdge || size < 15) for (i in 0 until size) mask[queue[i]] = 0f
        }

        // Ink colour, averaged from pixels we are confident are pen.
        var rs = 0L; var gs = 0L; var bs = 0L; var strong = 0
        var inked = 0
        var minX = w; var minY = h; var maxX = -1; var maxY = -1
        for (i in mask.indices) {
            val m = mask[i]
            if (m < 0.5f) continue
            val x = i % w; val y = i / w
            inked++
            if (x < minX) minX = x; if (y < minY) minY = y
            if (x > maxX) maxX = x; if (y > maxY) maxY = y
            if (m >= 0.8f) { val c = px[i]; rs += (c shr 16) and 0xFF; gs += (c shr 8) and 0xFF; bs += c and 0xFF; strong++ }
        }
        // Fewer than 1200 pixels at mask 0.5 or more counts as no signature.
        if (inked < 1200 || maxX < 0) return SignatureResult(
            null,
            "No clear signature was found. Sign with a dark blue or black pen on plain white paper " +
                "and photograph only the paper."
        )
        if (inked > w * h * 0.25) return SignatureResult(
            null,
            "The paper is not plain white or has shadows / lines. Use plain white paper in even light " +
                "and fill the camera frame with the paper."
        )
        // A 1600-wide image needs a signature at least 240 pixels wide.
        if (maxX - minX < w * 0.15) return SignatureResult(
            null,
            "The signature is too small in the photo. Move the camera closer so the signature fills most of the frame."
        )

        val rgb = if (strong == 0) 0x111111 else {
            val r = (rs / strong).toInt(); val g = (gs / strong).toInt(); val b = (bs / strong).toInt()
            // The ink is blue only when mean blue beats red by over 20 and green by over 5;
            // otherwise it is near-black.
            if (b > r + 20 && b > g + 5) 0x0A1E78 else 0x111111
        }

        // Crop to the signature with a margin of 3% of the longer side.
        val pad = (maxOf(w, h) * 0.03f).toInt()
        val x0 = maxOf(0, minX - pad); val y0 = maxOf(0, minY - pad)
        val x1 = minOf(w - 1, maxX + pad); val y1 = minOf(h - 1, maxY + pad)
        val cw = x1 - x0 + 1; val ch = y1 - y0 + 1
        val out = IntArray(cw * ch)
        for (y in 0 until ch) for (x in 0 until cw) {
            val m = mask[(y0 + y) * w + (x0 + x)]
            // Kept pixels are at least 35% opaque. A mask of 0.5 gives 0.80, and about 0.72 or
            // more is fully opaque.
            val alpha = if (m <= 0f) 0f else minOf(1f, m * 0.90f + 0.35f)
            out[y * cw + x] = ((alpha * 255).toInt() shl 24) or rgb
        }
        var bmp = Bitmap.createBitmap(out, cw, ch, Bitmap.Config.ARGB_8888)
        if (cw > OUT_MAX_W) {
            val resized = Bitmap.createScaledBitmap(
                bmp, OUT_MAX_W, (ch * OUT_MAX_W.toFloat() / cw).toInt().coerceAtLeast(1), true
            )
            bmp.recycle(); bmp = resized
        }
        FileOutputStream(dest).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bmp.recycle()
        return SignatureResult(dest, "")
    }
}
