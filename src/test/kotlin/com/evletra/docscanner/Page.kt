package com.evletra.docscanner

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import java.io.File
import kotlin.math.abs
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Starts MainActivity as the phone would and calls its bridge as the page does. */
class Page {
    init {
        // FileProvider keeps each authority's roots in a static cache; every test has a new data dir.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(Class.forName("androidx.core.content.FileProvider"), "sCache").clear()
    }
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val web = shadowOf(activity.webView)
    val bridge = web.getJavascriptInterface("SnapDoc") as NativeBridge
    private var next = 0

    /** Calls [call] with a fresh request id and waits for its nativeResult: [ok, value]. */
    fun ask(call: NativeBridge.(String) -> Unit) = await(send(call))

    /**
     * Ids run r1, r2, … per Page, so each answer can be told apart.
     */
    fun send(call: NativeBridge.(String) -> Unit) = "r${++next}".also { bridge.call(it) }

    fun await(id: String): JSONArray {
        val js = waitFor("answer to $id") { web.lastEvaluatedJavascript?.takeIf { it.startsWith("nativeResult(\"$id\"") } }
        // For nativeResult("r3", true, {"a":1}) this keeps `true, {"a":1}` and parses [true,
        // {"a":1}]; the id holds no comma, so the first ", " ends it.
        return JSONArray("[" + js.substringAfter(", ").dropLast(1) + "]")
    }

    /** Runs the main looper until [value] gives something. */
    private fun <T> waitFor(what: String, value: () -> T?): T {
        // About 3000 × 5 ms, roughly 15 s, before failing; the sleep gives background threads time
        // to post back.
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("no $what")
    }

    /** Answers the activity that the app started for a result; a [photo] goes to its EXTRA_OUTPUT. */
    fun reply(ok: Boolean, data: Intent? = null, photo: String? = null): Intent {
        val started = waitFor("activity started for a result") { shadowOf(activity).nextStartedActivityForResult }.intent
        // The photo is written to the app's EXTRA_OUTPUT before the result arrives, so the app
        // reads a finished file.
        if (photo != null) activity.contentResolver.openOutputStream(started.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!
            .use { it.write(Media.bytesFromDataUrl(photo)) }
        shadowOf(activity).receiveResult(started, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        return started
    }

    /** The intent shared through the last chooser. */
    fun shared(): Intent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!
}

/** A PDF in the cache with one [w] x [h] point page per colour. */
fun Page.pdf(name: String, vararg colors: Int, w: Int = 200, h: Int = 300): File {
    val doc = PdfDocument()
    for ((i, c) in colors.withIndex()) {
        // PdfDocument page numbers start at 1.
        val p = doc.startPage(PdfDocument.PageInfo.Builder(w, h, i + 1).create())
        p.canvas.drawColor(c)
        doc.finishPage(p)
    }
    return File(activity.cacheDir, name).apply { outputStream().use(doc::writeTo) }
}

/** The token of [file], picked as in debug builds. */
fun Page.token(file: File): String = ask { debugPickFile(it, file.path) }.getJSONObject(1).getString("token")

/** The PDF behind a token that the app answered. */
fun Page.opened(token: String): PDDocument =
    Loader.loadPDF(File(ReflectionHelpers.getField<Map<String, Uri>>(activity, "files")[token]!!.path))

/**
 * Compares the blue, green and red bytes (shifts 0, 8, 16); each must differ by under 60, and
 * alpha is ignored.
 */
fun near(c: Int, color: Int) = (0..16 step 8).all { abs((c shr it and 255) - (color shr it and 255)) < 60 }

/** Whether the colour at ([fx], [fy]) of page [i], as fractions of its size, is near [color]. */
fun PDDocument.shows(i: Int, fx: Float, fy: Float, color: Int) = PDFRenderer(this).renderImage(i, 0.5f)
    .let { near(it.getRGB((it.width * fx).toInt(), (it.height * fy).toInt()), color) }

fun center(dataUrl: String) = Media.bitmapFromDataUrl(dataUrl)!!.let { it.getPixel(it.width / 2, it.height / 2) }

fun PDDocument.size(i: Int) = getPage(i).mediaBox.let { it.width.toInt() to it.height.toInt() }

/** A JPEG data URL of a [w] x [h] picture in [color], with [text] written on it. */
fun picture(w: Int = 400, h: Int = 300, color: Int = Color.RED, text: String? = null): String {
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawColor(color)
    if (text != null) canvas.drawText(text, 20f, h / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 48f })
    return Scanner.toDataUrl(bmp)
}
