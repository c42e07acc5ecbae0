package com.evletra.docscanner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONObject

/** PDF work on existing documents: read & rasterize a PDF, split pages,
 *  rebuild a clean PDF from selected pages, stamp page numbers and lay out
 *  handouts. Pages are rendered at [Scanner]'s quality settings and
 *  requantised, one page at a time, streamed source → new PDF. */
object PdfTools {

    /** Page count + size in bytes of a PDF. Returns null if it isn't a
     *  readable PDF. */
    fun info(context: Context, uri: Uri): JSONObject? = runCatching {
        openRenderer(context, uri).use { r ->
            JSONObject().put("pages", r.pageCount)
                .put("bytes", sizeOf(context, uri))
        }
    }.getOrNull()

    /** Render one page to a JPEG data URL. [maxEdge] is the long edge in px;
     *  null if the index is out of range or the page can't be rendered. */
    fun pageImage(context: Context, uri: Uri, index: Int, maxEdge: Int, jpegQuality: Int): String? = runCatching {
        openRenderer(context, uri).use { r ->
            if (index !in 0 until r.pageCount) return null
            val bmp = renderPage(r, index, maxEdge) ?: return null
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)
            bmp.recycle()
            "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
    }.getOrNull()

    /** Split: one output PDF per group. Each group is a list of page
     *  indices of [uri]; the result is a list of (index-list, outFile), one
     *  new PDF per group, all re-encoded with the same engine. Empty groups
     *  and groups that produce no file are skipped. */
    fun split(context: Context, uri: Uri, groups: List<List<Int>>, quality: String): List<Pair<List<Int>, File>> {
        val out = ArrayList<Pair<List<Int>, File>>()
        for (g in groups) {
            if (g.isEmpty()) continue
            // Each group becomes its own PDF with no rotation; a group that yields no file is
            // dropped from the result.
            val file = rebuild(context, listOf(Source(uri, g, 0)), quality) ?: continue
            out.add(g to file)
        }
        return out
    }

    /** Page-number stamp options: where it sits, what it reads, and where
     *  numbering starts. */
    class NumberStyle(
        val position: String,   // bottom-center | bottom-right | bottom-left | top-center | top-right | top-left
        val format: String,     // "n" | "page-n" | "n-of-total" | "page-n-of-total"
        val startAt: Int,       // 0-based index of the first output page to number (earlier pages stay unnumbered)
        val startNumber: Int,   // the number printed on that first numbered page
    )

    /** Stamp a page number onto every page as it's copied, per [style]. The
     *  total is the last number that will be printed, so unnumbered leading
     *  pages don't skew it. Streams one page at a time. */
    fun numberPages(context: Context, sources: List<Source>, style: NumberStyle, quality: String): File? = runCatching {
        val (maxEdge, jpegQ) = Scanner.qualityFor(quality)
        // First pass: count the valid pages that will be copied.
        var selected = 0
        for (s in sources) {
            openRenderer(context, s.uri).use { r ->
                val order = s.pages ?: (0 until r.pageCount).toList()
                selected += order.count { it in 0 until r.pageCount }
            }
        }
        /**
         * Nothing valid to copy, so stop before opening sources a second time.
         */
        if (selected == 0) return@runCatching null
        /**
         * Total is the last number printed. For example, 10 pages, startAt 2 and startNumber 1
         * give 1 + 8 - 1 = 8. If startAt is at or past the page count, no page is numbered and the
         * floor keeps total at startNumber.
         */
        val total = (style.startNumber + (selected - style.startAt) - 1).coerceAtLeast(style.startNumber)
        val doc = PdfDocument()
        var outIdx = 0
        for (s in sources) {
            openRenderer(context, s.uri).use { r ->
                val order = s.pages ?: (0 until r.pageCount).toList()
                for (pageIdx in order) {
                    if (pageIdx !in 0 until r.pageCount) continue
                    val w: Int; val h: Int
                    // Page size is read and the page closed before renderPage reopens it, because
                    // a PdfRenderer allows only one open page at a time.
                    r.openPage(pageIdx).use { w = it.width; h = it.height }
                    val bmp = renderPage(r, pageIdx, maxEdge) ?: continue
                    val page = Scanner.requantise(bmp, maxEdge, jpegQ)
                    // requantise can return its input bitmap, so recycle only when a new one came
                    // back.
                    if (page !== bmp) bmp.recycle()
                    outIdx++
                    val info = PdfDocument.PageInfo.Builder(w.coerceAtLeast(1), h.coerceAtLeast(1), outIdx).create()
                    val pg = doc.startPage(info)
                    // The output page keeps the source page's size in points. The bitmap is
                    // stretched to fill it, whatever its pixel size.
                    pg.canvas.drawBitmap(page, null, Rect(0, 0, info.pageWidth, info.pageHeight), null)
                    page.recycle()
                    // Only stamp pages from startAt on, numbering from startNumber.
                    val idx = outIdx - 1
                    if (idx >= style.startAt) {
                        val n = style.startNumber + (idx - style.startAt)
                        stampNumber(pg.canvas, info.pageWidth, info.pageHeight, style.position, label(style, n, total))
                    }
                    doc.finishPage(pg)
                }
            }
        }
        /**
         * If no page was copied, no file is written and the document is only closed.
         */
        if (doc.pages.isEmpty()) { doc.close(); return@runCatching null }
        val outFile = File(Scanner.cacheDir(context), "snapdoc-numbered-${System.currentTimeMillis()}.pdf")
        FileOutputStream(outFile).use { doc.writeTo(it) }
        doc.close()
        outFile
    }.getOrNull()

    /** The page-number text for number [n] of [total] in the chosen format. */
    private fun label(style: NumberStyle, n: Int, total: Int): String = when (style.format) {
        "page-n" -> "Page $n"
        "n-of-total" -> "$n / $total"
        "page-n-of-total" -> "Page $n of $total"
        else -> "$n"
    }

    /** Draw the page-number text at [position] on a page, inside a light
     *  rounded plate so it's legible on any scan. */
    private fun stampNumber(canvas: Canvas, widthPt: Int, heightPt: Int, position: String, text: String) {
        // Text height is 2.2% of the shorter side, clamped to 8..16 pt. An A4 page (595 pt wide)
        // gets about 13.1 pt.
        val textSize = (minOf(widthPt, heightPt) * 0.022f).coerceIn(8f, 16f)
        val margin = textSize * 1.6f

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            this.textSize = textSize
        }

        val textWidth = textPaint.measureText(text)

        val x =
            when {
                position.endsWith("left") ->
                    margin

                position.endsWith("right") ->
                    widthPt - margin - textWidth

                else ->
                    (widthPt - textWidth) / 2f
            }

        val y =
            when {
                // ascent() is negative, so subtracting it moves the baseline down until the tops
                // of the glyphs sit at the margin.
                position.startsWith("top") ->
                    margin - textPaint.ascent()

                else ->
                    heightPt - margin
            }

        val padding = textSize * 0.34f
        val plate = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            alpha = 215
        }

        // The plate spans the text's ascent to descent plus padding, so it covers descenders too.
        canvas.drawRoundRect(
            x - padding,
            y + textPaint.ascent() - padding * 0.5f,
            x + textWidth + padding,
            y + textPaint.descent() + padding * 0.5f,
            padding,
            padding,
            plate
        )

        canvas.drawText(text, x, y, textPaint)
    }

    /** One source document plus which of its pages to keep, drawn in
     *  the given order. [pages] null = all pages in source order. [rotate] is
     *  applied per source page in degrees by rotating the rendered page. */
    class Source(val uri: Uri, val pages: List<Int>?, val rotate: Int)

    /** Rebuild a clean PDF from [sources]' selected pages, each re-encoded by
     *  the shared engine. Returns the new file or null. */
    fun rebuild(context: Context, sources: List<Source>, quality: String): File? = runCatching {
        val (maxEdge, jpegQ) = Scanner.qualityFor(quality)
        val doc = PdfDocument()
        var pageNo = 0
        for (s in sources) {
            openRenderer(context, s.uri).use { r ->
                val order = s.pages ?: (0 until r.pageCount).toList()
                // Brings any angle into 0..359, e.g. -90 becomes 270 and 450 becomes 90.
                val rot = ((s.rotate % 360) + 360) % 360
                for (pageIdx in order) {
                    if (pageIdx !in 0 until r.pageCount) continue
                    val w: Int; val h: Int
                    r.openPage(pageIdx).use { w = it.width; h = it.height }
                    val bmp = renderPage(r, pageIdx, maxEdge) ?: continue
                    val rotated = if (rot != 0) rotated(bmp, rot) else bmp
                    // rotated() hands back its input when rotation fails, so the identity check
                    // stops the bitmap still in use from being recycled.
                    if (rotated !== bmp) bmp.recycle()
                    val page = Scanner.requantise(rotated, maxEdge, jpegQ)
                    if (page !== rotated) rotated.recycle()
                    // A quarter-turn swaps the page's width and height, so the output page matches
                    // the rotated image.
                    val swap = rot == 90 || rot == 270
                    val pw = if (swap) h else w
                    val ph = if (swap) w else h
                    pageNo++
                    val info = PdfDocument.PageInfo.Builder(pw.coerceAtLeast(1), ph.coerceAtLeast(1), pageNo).create()
                    val pg = doc.startPage(info)
                    pg.canvas.drawBitmap(page, null, Rect(0, 0, info.pageWidth, info.pageHeight), null)
                    doc.finishPage(pg)
                    page.recycle()
                }
            }
        }
        if (doc.pages.isEmpty()) { doc.close(); return@runCatching null }
        val outFile = File(Scanner.cacheDir(context), "snapdoc-${System.currentTimeMillis()}.pdf")
        FileOutputStream(outFile).use { doc.writeTo(it) }
        doc.close()
        outFile
    }.getOrNull()

    // ---- internals ----

    private fun openRenderer(context: Context, uri: Uri): PdfRenderer {
        // A null descriptor is thrown as IOException so the callers' runCatching turns it into a
        // null result. The renderer takes ownership of the descriptor and closes it when it is
        // closed.
        val pfd = context.contentResolver.openFileDescriptor(uri, "r") ?: throw IOException("cannot open $uri")
        return PdfRenderer(pfd)
    }

    /** Rasterize one source page to a bitmap, scaled so its long edge is
     *  [maxEdge]. White background (PDF pages are transparent by default). */
    private fun renderPage(r: PdfRenderer, index: Int, maxEdge: Int): Bitmap? = runCatching {
        r.openPage(index).use { page ->
            val longest = maxOf(page.width, page.height).coerceAtLeast(1)
            // The factor can scale up as well as down. A 612×792 page at maxEdge 2000 gives about
            // 2.525, so the bitmap is 1545×2000.
            val factor = maxEdge / longest.toFloat()
            val bw = (page.width * factor).toInt().coerceAtLeast(1)
            val bh = (page.height * factor).toInt().coerceAtLeast(1)
            val bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
            // Pages render onto whatever is already in the bitmap, so fill it with white first.
            bmp.eraseColor(Color.WHITE)
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
            bmp
        }
    }.getOrNull()

    private fun rotated(src: Bitmap, degrees: Int): Bitmap = runCatching {
        val m = Matrix().apply { postRotate(degrees.toFloat()) }
        Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
    }.getOrElse { src }

    private fun sizeOf(context: Context, uri: Uri): Long = runCatching {
        // Falls back to 0 when the descriptor can't be opened.
        context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: 0L
    }.getOrDefault(0L)

    /** Handout: several input pages onto ONE printed sheet. [perSheet] 4 gives
     *  4-up, anything else 2-up; pages flow left-to-right, top-to-bottom then
     *  onto the next sheet. A4 portrait sheet. Re-encoded by the shared
     *  engine; one source page in memory at a time. */
    fun handout(context: Context, sources: List<Source>, perSheet: Int, quality: String): File? = runCatching {
        val perPage = if (perSheet == 4) 4 else 2
        // A4 portrait in points. For 2-up the cells are 559×394; for 4-up they are 270×394.
        val sheetW = 595; val sheetH = 842; val margin = 18
        // Any perSheet other than 4 gives one column of two rows.
        val cols = if (perSheet == 4) 2 else 1
        val rows = 2
        val cellW = (sheetW - margin * (cols + 1)) / cols
        val cellH = (sheetH - margin * (rows + 1)) / rows
        val (maxEdge, jpegQ) = Scanner.qualityFor(quality)
        val doc = PdfDocument()
        var sheetNo = 0
        var sheetPage: PdfDocument.Page? = null
        var cell = 0 // cell index on the current sheet
        // Finishes the sheet in progress, if any. It is called again after the loop so a partly
        // filled last sheet is kept.
        fun flush() { sheetPage?.let { doc.finishPage(it) }; sheetPage = null }
        for (s in sources) {
            openRenderer(context, s.uri).use { r ->
                val order = s.pages ?: (0 until r.pageCount).toList()
                for (pageIdx in order) {
                    if (pageIdx !in 0 until r.pageCount) continue
                    val bmp = renderPage(r, pageIdx, maxEdge) ?: continue
                    val page = Scanner.requantise(bmp, maxEdge, jpegQ)
                    if (page !== bmp) bmp.recycle()
                    if (cell == 0) {
                        sheetNo++
                        sheetPage = doc.startPage(PdfDocument.PageInfo.Builder(sheetW, sheetH, sheetNo).create())
                    }
                    val col = cell % cols
                    val row = cell / cols
                    val x0 = margin + col * (cellW + margin)
                    val y0 = margin + row * (cellH + margin)
                    // Fits the page inside its cell keeping the aspect ratio; dx and dy then
                    // centre it.
                    val scale = minOf(cellW / page.width.toFloat(), cellH / page.height.toFloat())
                    val drawW = (page.width * scale).toInt().coerceAtLeast(1)
                    val drawH = (page.height * scale).toInt().coerceAtLeast(1)
                    val dx = x0 + (cellW - drawW) / 2
                    val dy = y0 + (cellH - drawH) / 2
                    sheetPage?.canvas?.drawBitmap(page, null, Rect(dx, dy, dx + drawW, dy + drawH), null)
                    page.recycle()
                    cell++
                    if (cell == perPage) { flush(); cell = 0 }
                }
            }
        }
        flush()
        if (doc.pages.isEmpty()) { doc.close(); return@runCatching null }
        val outFile = File(Scanner.cacheDir(context), "snapdoc-handout-${System.currentTimeMillis()}.pdf")
        FileOutputStream(outFile).use { doc.writeTo(it) }
        doc.close()
        outFile
    }.getOrNull()
}
