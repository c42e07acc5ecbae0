/*
 * Acts as the native side of a WebView app: a NativeBridge is exposed to the page as SnapDoc, and
 * the public methods here take a request id and answer it through answer, which evaluates
 * nativeResult(id, ok, json) in the page. Slow work runs one job at a time on a single-thread
 * executor, and its answer is posted back to the UI thread. Camera and picker requests park their
 * id in pending until onActivityResult picks it up. Files given to the page are stored in a map
 * under random UUID tokens, and the PDF, save and share calls turn those tokens back into URIs. A
 * scan loops camera, scanned and camera again, collecting pages in scanPages until it hits the
 * limit or is cancelled.
 */
package com.evletra.docscanner

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebView
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** Hosts the web screens: each bridge call goes to a helper and its result back to
 *  the page through `nativeResult`. Files reach the page as tokens. */
class MainActivity : Activity() {

    lateinit var webView: WebView
    /**
     * One thread, so background jobs run strictly in the order they were submitted, and one long
     * PDF job delays every later bg call, OCR run and print.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Maps tokens to URIs and is filled on the worker thread by picked and built. Nothing here
     * removes entries, so a token keeps working for as long as this activity instance lives.
     */
    private val files = ConcurrentHashMap<String, Uri>()
    /**
     * Raw pixel insets from the last insets dispatch; insetTopDp and insetBottomDp convert them to
     * dp.
     */
    private var insetTop = 0
    private var insetBottom = 0
    // The request that waits for an activity result, and the scan in progress.
    private var pending = ""
    /**
     * Only "document" changes anything: those pages go through requantise at the "high" quality,
     * and other modes keep the camera bitmap as it is.
     */
    private var scanMode = ""
    /**
     * With scanAuto, the camera reopens until this many pages are kept. A limit of 0 or less ends
     * the scan after the first page, because 1 < 0 is false.
     */
    private var scanLimit = 0
    private var scanAuto = false
    /**
     * Data-URL strings of the kept pages; startScan resets it.
     */
    private var scanPages = JSONArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that the window is created with it.
        setTheme(R.style.Theme_App)
        super.onCreate(savedInstanceState)
        // Applied before any content is set, so the very first frame already carries the secure
        // flag when Privacy asks for it.
        applySecureFlag(Privacy.isSecure(this))
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Registered before loadUrl, because a JavaScript interface only becomes visible to pages
        // loaded after it is added.
        webView.addJavascriptInterface(NativeBridge(this), "SnapDoc")
        // Only records the insets and then lets the view apply them as it normally would; the page
        // reads them later through the dp getters.
        webView.setOnApplyWindowInsetsListener { view, insets ->
            @Suppress("DEPRECATION")
            insetTop = insets.systemWindowInsetTop
            @Suppress("DEPRECATION")
            insetBottom = insets.systemWindowInsetBottom
            view.onApplyWindowInsets(insets)
        }
        setContentView(webView)
        // A stored start_screen path, relative to android_asset, replaces the splash screen as the
        // first page.
        val start = getSharedPreferences("snapdoc", MODE_PRIVATE).getString("start_screen", null)
        webView.loadUrl("file:///android_asset/" + (start ?: "screens/splash.html"))
        // Shows the dialog for a saved crash report, if one exists, on top of the page that is
        // loading.
        CrashLog.offer(this)
    }

    /**
     * Converts pixels to dp and rounds; for example, 63 px at density 2.625 gives 24 dp.
     */
    fun insetTopDp() = (insetTop / resources.displayMetrics.density).roundToInt()
    fun insetBottomDp() = (insetBottom / resources.displayMetrics.density).roundToInt()

    // ---- answers to the page ----

    fun resolve(id: String, value: Any?) = answer(id, true, if (value is String) JSONObject.quote(value) else value.toString())
    /**
     * resolve quotes a String as a JSON string literal and pastes any other value as its toString.
     * So JSONObject and JSONArray give JSON, numbers and Booleans give literals, and null or
     * JSONObject.NULL give null.
     */
    fun resolveNull(id: String) = resolve(id, null)
    /**
     * Errors always answer ok=false, with the code as a quoted string, for example
     * nativeResult("7", false, "failed").
     */
    fun resolveError(id: String, code: String) = answer(id, false, JSONObject.quote(code))

    /**
     * The id is quoted as well, so any characters in it stay inside the string literal. This must
     * run on the UI thread, which is why the background paths post back with runOnUiThread.
     */
    private fun answer(id: String, ok: Boolean, json: String) =
        webView.evaluateJavascript("nativeResult(${JSONObject.quote(id)}, $ok, $json)", null)

    /** Runs [work] on the background executor and answers its result on the UI thread;
     *  no result or a failure answers the error "failed". */
    private fun bg(id: String, work: () -> Any?) = worker.execute {
        // A thrown exception and a null result both end up as null here, so both answer "failed".
        // Work that wants to answer JSON null has to return JSONObject.NULL, as the camera branch
        // does.
        val result = runCatching(work).getOrNull()
        runOnUiThread { if (result == null) resolveError(id, "failed") else resolve(id, result) }
    }

    // ---- tokens ----

    private fun token(uri: Uri) = UUID.randomUUID().toString().also { files[it] = uri }
    /**
     * An unknown token throws, and inside bg that turns into the "failed" answer.
     */
    private fun uriOf(token: String) = files[token] ?: throw FileNotFoundException(token)
    /**
     * Registers a local file under a new token and reports its length in bytes next to the token.
     */
    private fun built(file: File) = JSONObject().put("token", token(Uri.fromFile(file))).put("bytes", file.length())

    /** The picked-file object: token, name, mime, bytes, and pages for a PDF. */
    private fun picked(uri: Uri): JSONObject {
        // Takes the display name from the provider. If the query fails or the cursor is empty, it
        // falls back to the URI's last path segment, and then to "file".
        val name = runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: "file"
        // The mime type falls back from the provider, to a guess from the name's extension, to
        // application/octet-stream. The size comes from opening a descriptor, and a null
        // descriptor throws, which fails the whole pick.
        val o = JSONObject().put("token", token(uri)).put("name", name)
            .put("mime", contentResolver.getType(uri) ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream")
            .put("bytes", contentResolver.openFileDescriptor(uri, "r")!!.use { it.statSize })
        // The pages key is added only when PdfTools.info returns a non-null result.
        PdfTools.info(this, uri)?.let { o.put("pages", it.getInt("pages")) }
        return o
    }

    private fun ints(a: JSONArray) = (0 until a.length()).map(a::getInt)
    /**
     * A missing quality means "high".
     */
    private fun quality(o: JSONObject) = o.optString("quality", "high")

    private fun sources(o: JSONObject): List<PdfTools.Source> {
        // A missing sources array gives an empty list of sources.
        val arr = o.optJSONArray("sources") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val s = arr.getJSONObject(i)
            // Each source is its token's URI, an optional list of page indexes (null when absent)
            // and a rotation that defaults to 0.
            PdfTools.Source(uriOf(s.getString("token")), s.optJSONArray("pages")?.let(::ints), s.optInt("rotate", 0))
        }
    }

    /**
     * The whole image is decoded at full size before conversion; a null stream throws.
     */
    private fun image(uri: Uri) = Scanner.toDataUrl(contentResolver.openInputStream(uri)!!.use(BitmapFactory::decodeStream))

    // ---- camera and pickers ----

    private fun shot() = File(Scanner.cacheDir(this), "camera.jpg")

    /**
     * pending holds a single id, so each result is answered under whichever id was stored last.
     */
    private fun pick(id: String, request: Int, intent: Intent) {
        pending = id
        startActivityForResult(intent, request)
    }

    private fun camera(id: String, request: Int) {
        // Removes any earlier shot first, so decoding after the result only ever sees what this
        // capture wrote.
        shot().delete()
        // The camera app writes straight into camera.jpg through a share URI, and that needs the
        // write grant.
        pick(id, request, Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, Media.shareUri(this, shot()))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
    }

    private fun document(mimes: Array<String>) = Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, mimes)

    fun capturePhoto(id: String) = camera(id, REQ_PHOTO)
    fun scanCode(id: String) = camera(id, REQ_CODE)
    /**
     * Resets the scan state before the first shot; scanned then reuses this same id for every
     * later shot.
     */
    fun startScan(id: String, mode: String, limit: Int, auto: Boolean) {
        scanMode = mode
        scanLimit = limit
        scanAuto = auto
        scanPages = JSONArray()
        camera(id, REQ_SCAN)
    }
    fun pickPhoto(id: String) = pick(id, REQ_PICK_PHOTO, Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))
    fun pickImages(id: String) = pick(id, REQ_PICK_IMAGES,
        Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
    fun pickFile(id: String, mimes: Array<String>) = pick(id, REQ_FILE, document(mimes))
    fun pickFiles(id: String, mimes: Array<String>) =
        pick(id, REQ_FILES, document(mimes).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
    fun debugPickFile(id: String, path: String) = bg(id) { picked(Uri.fromFile(File(path))) }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The id that pick saved; the result is answered under it.
        val id = pending
        val ok = resultCode == RESULT_OK
        // Scan results, including a cancel, go to scanned, which decides whether to reopen the
        // camera.
        if (requestCode == REQ_SCAN) return scanned(id, ok)
        if (requestCode == REQ_PHOTO || requestCode == REQ_CODE) {
            if (!ok) return resolveNull(id)
            return bg(id) {
                // A null from readCode or toDataUrl is turned into JSONObject.NULL, so the page
                // gets null rather than the "failed" error.
                val bmp = BitmapFactory.decodeFile(shot().path)
                (if (requestCode == REQ_CODE) Scanner.readCode(bmp) else Scanner.toDataUrl(bmp)) ?: JSONObject.NULL
            }
        }
        // Multi-select results arrive as clipData and single picks only as data.data. A cancel
        // gives an empty list, which is answered with null.
        val clip = data?.clipData
        val uris = if (!ok) emptyList()
            else clip?.let { (0 until it.itemCount).map { i -> it.getItemAt(i).uri } } ?: listOfNotNull(data?.data)
        if (uris.isEmpty()) return resolveNull(id)
        when (requestCode) {
            // Requests for a single item use only the first URI.
            REQ_PICK_PHOTO -> bg(id) { image(uris[0]) }
            REQ_PICK_IMAGES -> bg(id) { JSONArray(uris.map(::image)) }
            REQ_FILE -> bg(id) { picked(uris[0]) }
            REQ_FILES -> bg(id) { JSONArray(uris.map(::picked)) }
        }
    }

    /** One scan page is back (or the camera was cancelled): keep it, then open the
     *  camera again or answer the pages. */
    private fun scanned(id: String, ok: Boolean) {
        // A cancel ends the scan with the pages taken so far, or with null when there are none.
        if (!ok) return resolve(id, if (scanPages.length() > 0) scanPages else null)
        worker.execute {
            // Decoding runs on the worker. A failed decode drops this page, but the loop still
            // goes on.
            val page = BitmapFactory.decodeFile(shot().path)?.let {
                if (scanMode != "document") it
                else Scanner.qualityFor("high").let { (edge, q) -> Scanner.requantise(it, edge, q) }
            }?.let(Scanner::toDataUrl)
            runOnUiThread {
                page?.let(scanPages::put)
                // Reopens the camera under the same id. For example, with a limit of 3 and auto
                // on, it reopens after pages 1 and 2 and answers the array after page 3. A dropped
                // page does not count toward the limit.
                if (scanAuto && scanPages.length() < scanLimit) camera(id, REQ_SCAN)
                else resolve(id, if (scanPages.length() > 0) scanPages else null)
            }
        }
    }

    /**
     * Unlike bg, nothing catches errors here: the answer comes only when recognise calls back with
     * the text.
     */
    fun runOcr(id: String, dataUrl: String, script: String) = worker.execute {
        Scanner.recognise(this, dataUrl, script) { text -> runOnUiThread { resolve(id, text) } }
    }

    /**
     * done may fire on another thread, so the answer is posted to the UI thread.
     */
    fun speak(id: String, text: String, locale: String) =
        Speech.speak(this, text, locale) { ok -> runOnUiThread { resolve(id, ok) } }

    /**
     * In this build both of these always answer false straight away.
     */
    fun showRewardedAd(id: String) = resolve(id, false)
    fun showQuietAd(id: String) = resolve(id, false)

    // ---- PDF tools ----

    fun fileImage(id: String, token: String, maxEdge: Int) = bg(id) {
        // The image is decoded at full size and then passed to requantise with maxEdge and 90.
        val bmp = contentResolver.openInputStream(uriOf(token))!!.use(BitmapFactory::decodeStream)
        Scanner.toDataUrl(Scanner.requantise(bmp, maxEdge, 90))
    }

    fun pdfPageImage(id: String, token: String, index: Int, quality: String) = bg(id) {
        // qualityFor turns the quality name into the (edge, q) pair used for rendering.
        val (edge, q) = Scanner.qualityFor(quality)
        PdfTools.pageImage(this, uriOf(token), index, edge, q)
    }

    fun pdfSplit(id: String, json: String) = bg(id) {
        val o = JSONObject(json)
        // groups is an array of page-index arrays. Each group becomes one output file, reported
        // together with its pages.
        val groups = o.getJSONArray("groups").let { g -> (0 until g.length()).map { ints(g.getJSONArray(it)) } }
        JSONArray(PdfTools.split(this, uriOf(o.getString("token")), groups, quality(o))
            .map { (pages, file) -> built(file).put("pages", JSONArray(pages)) })
    }

    fun pdfNumber(id: String, json: String) = bg(id) {
        val o = JSONObject(json)
        // Defaults are bottom-center, format "n", startAt 0 and startNumber 1.
        val style = PdfTools.NumberStyle(o.optString("position", "bottom-center"), o.optString("format", "n"),
            o.optInt("startAt", 0), o.optInt("startNumber", 1))
        PdfTools.numberPages(this, sources(o), style, quality(o))?.let(::built)
    }

    fun pdfHandout(id: String, json: String) = bg(id) {
        val o = JSONObject(json)
        // perSheet defaults to 2.
        PdfTools.handout(this, sources(o), o.optInt("perSheet", 2), quality(o))?.let(::built)
    }

    fun pdfBuild(id: String, json: String) = bg(id) {
        val o = JSONObject(json)
        PdfTools.rebuild(this, sources(o), quality(o))?.let(::built)
    }

    fun imageBuild(id: String, json: String) = bg(id) {
        val o = JSONObject(json)
        // First builds one combined PDF; a null result returns null, which answers "failed". Then
        // every page of that PDF is rendered at the quality's edge and q.
        val uri = Uri.fromFile(PdfTools.rebuild(this, sources(o), quality(o)) ?: return@bg null)
        val (edge, q) = Scanner.qualityFor(quality(o))
        // info must succeed on the rebuilt file, because !! throws otherwise.
        JSONArray((0 until PdfTools.info(this, uri)!!.getInt("pages")).map { PdfTools.pageImage(this, uri, it, edge, q) })
    }

    fun videoBuild(id: String, json: String) = bg(id) {
        val o = JSONObject(json)
        val uri = Uri.fromFile(PdfTools.rebuild(this, sources(o), quality(o)) ?: return@bg null)
        val (edge, q) = Scanner.qualityFor(quality(o))
        // The timestamp in the name keeps each export separate inside the cache folder.
        val file = File(Scanner.cacheDir(this), "snapdoc-video-${System.currentTimeMillis()}.mp4")
        // Shows each page for a number of seconds that defaults to 2. The lambda renders page it
        // on demand, and a null there throws, which fails the export.
        Media.video(file, PdfTools.info(this, uri)!!.getInt("pages"), o.optInt("seconds", 2)) {
            Media.bitmapFromDataUrl(PdfTools.pageImage(this, uri, it, edge, q)!!)!!
        }
        built(file)
    }

    fun imagesMerge(id: String, json: String) = bg(id) {
        val o = JSONObject(json)
        val tokens = o.getJSONArray("tokens")
        val pages = (0 until tokens.length()).map {
            val bytes = contentResolver.openInputStream(uriOf(tokens.getString(it)))!!.use { s -> s.readBytes() }
            "data:image/*;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
        Scanner.makePdfFile(this, pages, o.optString("size", "A4"), quality(o))?.let(::built)
    }

    fun buildPdf(id: String, pages: List<String>, size: String, quality: String) = bg(id) {
        // Answers the URI as a string, not as a token.
        Scanner.makePdf(this, pages, size, quality)?.let { (uri, bytes) -> JSONObject().put("uri", uri.toString()).put("bytes", bytes) }
    }

    /**
     * The file is built on the worker and printed on the UI thread. The answer is false when no
     * file was built or when print returns false.
     */
    fun printPdf(id: String, pages: List<String>, size: String, quality: String, name: String) = worker.execute {
        val file = Scanner.makePdfFile(this, pages, size, quality)
        runOnUiThread { resolve(id, file != null && Printer.print(this, file, name)) }
    }

    // ---- saving and sharing ----

    private fun items(json: String) = JSONObject(json).getJSONArray("items").let { a ->
        (0 until a.length()).map { a.getJSONObject(it).getString("token") to a.getJSONObject(it).getString("name") }
    }

    /**
     * Always saves with the type application/pdf, whatever the token's file is.
     */
    private fun save(token: String, name: String) =
        Media.saveToDownloads(this, contentResolver.openInputStream(uriOf(token))!!, name, "application/pdf")

    /** A file of that name in the cache's share folder; folders in the name are dropped. */
    private fun shareFile(name: String) = File(Scanner.cacheDir(this), "share").let { it.mkdirs(); File(it, File(name).name) }

    /**
     * Copies into the share folder. Items with the same name overwrite each other and end up as
     * one file.
     */
    private fun copy(token: String, name: String) = shareFile(name).also { f ->
        contentResolver.openInputStream(uriOf(token))!!.use { input -> f.outputStream().use { input.copyTo(it) } }
    }

    /** Opens the share sheet with [files] attached. */
    private fun send(files: List<File>, mime: String): Boolean {
        // Each file goes through Media.shareUri to get a URI that the receiving app can open with
        // the read grant.
        val uris = ArrayList(files.map { Media.shareUri(this, it) })
        // One file uses ACTION_SEND with a single stream, and more than one uses
        // ACTION_SEND_MULTIPLE with the list.
        val intent = if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
            else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        intent.setType(mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read grant is set on both the inner intent and the chooser. true is returned once
        // the chooser is posted, not once anything has actually been sent.
        runOnUiThread { startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
        return true
    }

    fun pdfSave(id: String, token: String, name: String) = bg(id) { save(token, name) }
    /**
     * Counts successful saves. A failing item does not stop the rest, and a false from save counts
     * as not saved.
     */
    fun saveAll(id: String, json: String) = bg(id) { items(json).count { (t, n) -> runCatching { save(t, n) }.getOrDefault(false) } }
    fun pdfShare(id: String, token: String, name: String) = bg(id) { send(listOf(copy(token, name)), "application/pdf") }
    /**
     * All copies are made before the sheet opens, so any failed copy fails the whole share.
     */
    fun shareAll(id: String, json: String) = bg(id) { send(items(json).map { (t, n) -> copy(t, n) }, "application/pdf") }

    fun exportBinary(id: String, name: String, mime: String, dataUrl: String) = bg(id) {
        // A data URL that cannot be decoded answers false rather than "failed".
        Media.bytesFromDataUrl(dataUrl)?.let { Media.saveToDownloads(this, it.inputStream(), name, mime) } ?: false
    }

    fun shareImage(id: String, name: String, mime: String, dataUrl: String) = bg(id) {
        val bytes = Media.bytesFromDataUrl(dataUrl) ?: return@bg false
        // Writes the bytes into the share folder under the given name, overwriting any earlier
        // file of that name.
        send(listOf(shareFile(name).apply { writeBytes(bytes) }), mime)
    }

    // ---- window ----

    fun applySecureFlag(on: Boolean) {
        // FLAG_SECURE blocks screenshots and hides the window's content in the recent-apps view.
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    fun openExternally(uri: Uri) = startActivity(Intent(Intent.ACTION_VIEW, uri))

    fun setStatusBarAppearance(color: String, lightIcons: Boolean) {
        // An unparsable colour is skipped, but the icon appearance is still applied.
        runCatching { window.statusBarColor = Color.parseColor(color) }
        val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        // lightIcons means white icons, so the dark-icon appearance APPEARANCE_LIGHT_STATUS_BARS
        // is cleared in that case and set otherwise. Before API 30, the older system UI flag does
        // the same job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.insetsController?.setSystemBarsAppearance(if (lightIcons) 0 else light, light)
        else @Suppress("DEPRECATION") { window.decorView.systemUiVisibility = if (lightIcons) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR }
    }

    private companion object {
        /**
         * Request codes sent with startActivityForResult and matched again in onActivityResult.
         */
        const val REQ_PHOTO = 1
        const val REQ_CODE = 2
        const val REQ_SCAN = 3
        const val REQ_PICK_PHOTO = 4
        const val REQ_PICK_IMAGES = 5
        const val REQ_FILE = 6
        const val REQ_FILES = 7
    }
}
