/*
 * Turns page images, carried as base64 data URL strings, into recognised text, barcode text or a
 * PDF. recognise decodes the image, chooses an ML Kit text recognizer by script name and delivers
 * the text or null through a callback. makePdfFile decodes each page, shrinks and re-encodes it by
 * quality preset, draws it centred on a page of the chosen paper size and writes a timestamped
 * file under the cache's docs folder. makePdf pairs that file's Media.shareUri with its byte
 * length.
 */
package com.evletra.docscanner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.net.Uri

import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import java.io.File

object Scanner {

    /**
     * onResult gets null when the data URL does not decode, the recognizer cannot be created or
     * recognition fails.
     */
    fun recognise(context: Context, dataUrl: String, script: String, onResult: (String?) -> Unit) {
        val bmp = Media.bitmapFromDataUrl(dataUrl)
        if (bmp == null) { onResult(null); return }
        val recognizer: TextRecognizer = runCatching {
            // The script name is matched case-insensitively, and any other value uses the default
            // Latin options.
            val options: TextRecognizerOptionsInterface = when (script.lowercase()) {
                "devanagari" -> DevanagariTextRecognizerOptions.Builder().build()
                "korean" -> KoreanTextRecognizerOptions.Builder().build()
                "japanese" -> JapaneseTextRecognizerOptions.Builder().build()
                "chinese" -> ChineseTextRecognizerOptions.Builder().build()
                else -> TextRecognizerOptions.DEFAULT_OPTIONS
            }
            TextRecognition.getClient(options)
        }.getOrNull() ?: run { onResult(null); return }
        // The complete listener closes the recognizer after success or failure, and the catch
        // closes it when process throws before any listener runs.
        try {
            // Rotation 0 treats the bitmap as already upright.
            recognizer.process(InputImage.fromBitmap(bmp, 0))
                .addOnSuccessListener { onResult(it.text) }
                .addOnFailureListener { onResult(null) }
                .addOnCompleteListener { runCatching { recognizer.close() } }
        } catch (e: Throwable) {
            runCatching { recognizer.close() }
            onResult(null)
        }
    }

    /** The text of the QR code or barcode in [bmp], null when none is found. */
    fun readCode(bmp: Bitmap): String? = runCatching {
        // One ARGB int per pixel, so a 2000×1500 bitmap needs 3,000,000 ints.
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))
        // TRY_HARDER trades speed for accuracy, and the decode exception thrown when nothing is
        // found becomes null through runCatching.
        MultiFormatReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
    }.getOrNull()

    /**
     * Null when makePdfFile returns null.
     */
    fun makePdf(context: Context, pages: List<String>, pageSize: String, quality: String): Pair<Uri, Long>? =
        makePdfFile(context, pages, pageSize, quality)?.let { Media.shareUri(context, it) to it.length() }

    /** Writes the PDF into the cache dir and returns the file, or null when no page could be
     *  drawn or writing failed. */
    fun makePdfFile(context: Context, pages: List<String>, pageSize: String, quality: String): File? {
        return runCatching {
            val doc = PdfDocument()
            val (pageW, pageH) = pointsFor(pageSize)
            val (maxEdge, jpegQuality) = qualityFor(quality)
            // Page numbers follow list positions, so a skipped page leaves a gap in the numbering.
            pages.forEachIndexed { i, dataUrl ->
                val src = Media.bitmapFromDataUrl(dataUrl) ?: return@forEachIndexed
                val bmp = requantise(src, maxEdge, jpegQuality)
                val pageInfo = PdfDocument.PageInfo.Builder(pageW, pageH, i + 1).create()
                val page = doc.startPage(pageInfo)
                drawFitted(page.canvas, bmp)
                doc.finishPage(page)
                // requantise can return src itself, so src is recycled only when a different
                // bitmap came back, which avoids recycling it twice.
                if (bmp !== src) src.recycle()
                bmp.recycle()
            }
            // With no drawable page, the document is closed and makePdfFile returns null before
            // any file is created.
            if (doc.pages.isEmpty()) { doc.close(); return null }
            val f = File(cacheDir(context), "snapdoc-${System.currentTimeMillis()}.pdf")
            f.outputStream().use { doc.writeTo(it) }
            doc.close()
            f
        }.getOrNull()
    }

    /** Quality preset -> (longest-edge px, JPEG %). */
    internal fun qualityFor(quality: String): Pair<Int, Int> = when (quality.lowercase()) {
        "medium" -> 1600 to 78
        "low" -> 1100 to 62
        else -> 2200 to 90
    }

    /** Downscale so the longest edge fits [maxEdge] and re-encode at [jpegQuality];
     *  returns the original on any failure. */
    internal fun requantise(src: Bitmap, maxEdge: Int, jpegQuality: Int): Bitmap {
        // With maxEdge 1600, a 4000×3000 image gets scale 0.4 and becomes 1600×1200, while a
        // 1200×900 image keeps scale 1 and is only re-encoded.
        val longest = maxOf(src.width, src.height)
        val scale = if (longest > maxEdge) maxEdge.toFloat() / longest else 1f
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(
            src, (src.width * scale).toInt().coerceAtLeast(1),
            (src.height * scale).toInt().coerceAtLeast(1), true) else src
        val out = java.io.ByteArrayOutputStream()
        val ok = scaled.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)
        if (scaled !== src) scaled.recycle()
        // The scaled copy is already recycled here, so a failed encode falls back to the untouched
        // original.
        if (!ok) return src
        val bytes = out.toByteArray()
        // Decoding the JPEG back gives the compression loss that the PDF page will actually carry.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: src
    }

    /**
     * Sizes are in points at 72 per inch, so Letter (8.5×11 in) is 612×792 and Legal (8.5×14 in)
     * is 612×1008, and any unknown name gets A4.
     */
    private fun pointsFor(size: String): Pair<Int, Int> = when {
        size.lowercase() == "letter" -> 612 to 792
        size.lowercase() == "legal" -> 612 to 1008
        else -> 595 to 842 // A4 default
    }

    private fun drawFitted(canvas: Canvas, bmp: Bitmap) {
        // The white fill covers the margins left when the image's aspect ratio differs from the
        // page's.
        canvas.drawColor(Color.WHITE)
        val sw = canvas.width.toFloat()
        val sh = canvas.height.toFloat()
        // The smaller ratio keeps the aspect ratio: a 1200×1600 image on A4 gives min(0.496,
        // 0.526) = 0.496, so it is drawn 595×793 with top ≈ 24.
        val scale = minOf(sw / bmp.width, sh / bmp.height)
        val w = bmp.width * scale
        val h = bmp.height * scale
        val left = (sw - w) / 2f
        val top = (sh - h) / 2f
        // save and restore keep the translate and scale from affecting anything drawn on the
        // canvas later.
        canvas.save()
        canvas.translate(left, top)
        canvas.scale(scale, scale)
        canvas.drawBitmap(bmp, 0f, 0f, null)
        canvas.restore()
    }

    fun cacheDir(context: Context): File {
        val d = File(context.cacheDir, "docs")
        // mkdirs is harmless when the folder already exists, so each call can simply ensure it.
        d.mkdirs()
        return d
    }

    fun toDataUrl(bmp: Bitmap, quality: Int = 90): String {
        val out = java.io.ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
        // NO_WRAP keeps the base64 free of line breaks, so the data URL stays one string.
        return "data:image/jpeg;base64," + android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
    }
}
