/*
 * Shows a PDF file as a vertical scrolling list of page images and reports reading progress to the
 * caller. The file is opened once per file into PdfPages and closed when it is replaced or leaves
 * composition. If opening throws or there are no pages, an error message is shown instead. A
 * snapshot flow over the list state reports the first visible page, the page count, and whether
 * the last page's bottom is on screen. Each page item renders its own page at the clamped
 * container width and shows a spinner until its bitmap arrives.
 */
package com.alnenix.onboard

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
fun PolicyPdfViewer(
    file: File,
    modifier: Modifier,
    onProgress: (page: Int, total: Int, complete: Boolean) -> Unit,
) {
    // Any exception from opening becomes null, so an unreadable file shows the message below
    // instead of crashing.
    val pages = remember(file) {
        try {
            PdfPages(file)
        } catch (e: Exception) {
            null
        }
    }
    // Keyed on pages, so the previous PdfPages is closed when a new file replaces it or the viewer
    // leaves composition.
    DisposableEffect(pages) { onDispose { pages?.close() } }
    if (pages == null || pages.count == 0) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Text("The policy PDF could not be opened.", color = Color(0xFF475569))
        }
        return
    }

    val listState = rememberLazyListState()
    LaunchedEffect(pages) {
        // Reports the current page, the page count and whether the last page is fully visible.
        snapshotFlow {
            val layout = listState.layoutInfo
            val last = layout.visibleItemsInfo.lastOrNull()
            // The last page counts as complete with 8 px of slack, e.g. a bottom edge at 1008
            // against a viewport end of 1000 still passes.
            val atEnd = last != null &&
                last.index == pages.count - 1 &&
                last.offset + last.size <= layout.viewportEndOffset + 8
            // snapshotFlow emits only when this triple changes, so scrolling within one page does
            // not call onProgress again unless atEnd flips.
            Triple(listState.firstVisibleItemIndex + 1, pages.count, atEnd)
        }.collect { (page, total, complete) -> onProgress(page, total, complete) }
    }

    BoxWithConstraints(modifier.background(Color(0xFFE2E8F0))) {
        val density = LocalDensity.current
        // The pixel width is clamped, so a 200 px container renders at 320 px and a 2000 px one at
        // 1400 px, which bounds bitmap size.
        val requestedWidth = with(density) { maxWidth.roundToPx() }.coerceIn(320, 1400)
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(pages.count) { index ->
                PdfPageItem(pages, index, requestedWidth)
            }
        }
    }
}

@Composable
private fun PdfPageItem(
    pages: PdfPages,
    index: Int,
    requestedWidth: Int,
) {
    // Keyed on the pages, index and width, so a reused or resized item, or a new file, drops its
    // old bitmap and shows the spinner until the new render arrives.
    val renderedPage = remember(pages, index, requestedWidth) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(pages, index, requestedWidth) {
        // A null render leaves the value null, so the spinner keeps showing for that page.
        renderedPage.value = pages.render(index, requestedWidth)?.asImageBitmap()
    }
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(pages.aspect)
            .background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        renderedPage.value?.let { bitmap ->
            Image(
                bitmap = bitmap,
                contentDescription = "Policy page ${index + 1}",
                contentScale = ContentScale.FillWidth,
                modifier = Modifier.fillMaxWidth(),
            )
        } ?: CircularProgressIndicator(color = Color(0xFF136F63))
    }
}
