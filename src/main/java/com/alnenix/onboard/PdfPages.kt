package com.alnenix.onboard

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Renders PDF pages to bitmaps using Android's PdfRenderer.
 */
class PdfPages(file: File) {
    private val fd: ParcelFileDescriptor =
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    private val renderer = try { PdfRenderer(fd) } catch (e: Exception) { fd.close(); throw e }
    private val mutex = Mutex()           // PdfRenderer allows one open page at a time
    private var closed = false

    val count: Int = renderer.pageCount
    /** width/height ratio of the first page */
    val aspect: Float = try { renderer.openPage(0).use { it.width.toFloat() / it.height } }
        catch (e: Exception) { renderer.close(); fd.close(); throw e }

    /** Render a page to a white-background bitmap scaled to [widthPx]; null once closed. */
    suspend fun render(index: Int, widthPx: Int): Bitmap? = mutex.withLock {
        // Checked under the same lock that close takes, so a render queued after close returns
        // null instead of touching a closed renderer.
        if (closed) return null
        withContext(Dispatchers.IO) {
            renderer.openPage(index).use { page ->
                val h = (widthPx.toFloat() * page.height / page.width).toInt()
                // Height keeps the page ratio: a 612x792 page at 1000 px wide gives 1294 px.
                val bmp = Bitmap.createBitmap(widthPx, h, Bitmap.Config.ARGB_8888)
                // A new bitmap is transparent, so areas the page does not paint show white
                // instead.
                bmp.eraseColor(Color.WHITE)
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bmp
            }
        }
    }

    fun close() {
        // Runs asynchronously after any renders already waiting for the lock; this call returns
        // before the file is released.
        CoroutineScope(Dispatchers.IO).launch {
            mutex.withLock { closed = true; renderer.close(); fd.close() }
        }
    }
}
