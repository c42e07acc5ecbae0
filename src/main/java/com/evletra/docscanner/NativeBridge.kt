/*
 * Exposes native features to the web UI running in a WebView. Script calls the annotated methods,
 * and most of them hop to the UI thread through ui and hand off to MainActivity, Ads, Speech,
 * Media or Privacy. Asynchronous operations carry a requestId that the bridge passes through
 * unchanged, so the activity can report the outcome against that id later. Simple getters and
 * saveImage return directly on the bridge thread. JSON payloads are parsed inside runCatching, so
 * a malformed string becomes null and falls back to defaults instead of throwing.
 */
package com.evletra.docscanner

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

/**
 * JavaScript ↔ native bridge, injected into the WebView.
 * JavascriptInterface methods execute on a background thread, so calls that
 * touch the activity or UI marshal back to the UI thread first.
 */
class NativeBridge(private val activity: MainActivity) {

    /**
     * Computed on each access rather than stored. It returns the application context, which
     * outlives the activity and is used for preferences, toasts and system services.
     */
    private val app get() = activity.applicationContext
    /**
     * runOnUiThread posts the block when called off the UI thread, so void bridge methods return
     * to script before their work has run.
     */
    private fun ui(block: () -> Unit) = activity.runOnUiThread(block)

    @JavascriptInterface fun appVersion(): String = BuildConfig.VERSION_NAME
    @JavascriptInterface fun setStartScreen(name: String) {
        // Only the two listed names are accepted; anything else is ignored silently. A stored name
        // gets the "screens/" prefix, so "home.html" is saved as "screens/home.html". apply()
        // writes asynchronously.
        if (name !in setOf("home.html", "splash.html")) return
        app.getSharedPreferences("snapdoc", Context.MODE_PRIVATE)
            .edit().putString("start_screen", "screens/$name").apply()
    }
    @JavascriptInterface fun exit() { ui { activity.finish() } }
    @JavascriptInterface fun screenChanged(name: String) { ui { Ads.onScreen(name) } }
    @JavascriptInterface fun adMoment(moment: String) {
        ui {
            Log.i("SnapDocBridge", "moment: $moment")
            // The moment string is only logged. Ads.moment receives just the activity, so the
            // value has no effect on the call here.
            Ads.moment(activity)
        }
    }
    // System-bar insets in dp so the web layout can pad itself.
    @JavascriptInterface fun insetTop(): Int = activity.insetTopDp()
    @JavascriptInterface fun insetBottom(): Int = activity.insetBottomDp()
    @JavascriptInterface fun toast(message: String) { ui { Toast.makeText(app, message, Toast.LENGTH_SHORT).show() } }
    // Tactile feedback. Silent no-op on vibrator-less devices, and the
    // vibrate call is try-guarded.
    @JavascriptInterface fun haptic(kind: String) {
        // On API 31 and later the default vibrator comes from VibratorManager; older versions use
        // the deprecated Vibrator service. Either lookup may yield null.
        val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            app.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION") app.getSystemService(Vibrator::class.java)
        }
        if (vibrator == null || !vibrator.hasVibrator()) return
        // Waveform arrays alternate off and on durations in milliseconds, starting with an off
        // delay, and -1 means no repeat. "success" is 0 off, 18 on, 60 off, 18 on: two short
        // pulses over 96 ms. "warn" gives three 30 ms pulses. Any unrecognised kind falls through
        // to a 10 ms pulse.
        val effect = when (kind) {
            "success" -> VibrationEffect.createWaveform(longArrayOf(0, 18, 60, 18), -1)
            "warn" -> VibrationEffect.createWaveform(longArrayOf(0, 30, 80, 30, 80, 30), -1)
            "click" -> VibrationEffect.createOneShot(18, VibrationEffect.DEFAULT_AMPLITUDE)
            else -> VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE)
        }
        // Any failure from vibrate is swallowed, so script never sees an exception from haptics.
        try { vibrator.vibrate(effect) } catch (_: Throwable) {}
    }

    @JavascriptInterface fun adsEnabled(): Boolean = BuildConfig.ADS_ENABLED
    /**
     * Reads Ads state directly on the bridge thread, not through ui.
     */
    @JavascriptInterface fun rewardedReady(): Boolean = Ads.rewardedReady
    @JavascriptInterface fun loadRewarded() { ui { Ads.loadRewarded(activity) } }
    @JavascriptInterface fun showRewarded(requestId: String) { ui { activity.showRewardedAd(requestId) } }
    @JavascriptInterface fun banner(show: Boolean) { ui { Ads.banner(activity, show) } }
    // Debug-only hooks; in release builds debugPickFile resolves null.
    @JavascriptInterface fun debugFakeBanner(show: Boolean) {
        // The DEBUG check runs inside the UI block, so in release builds the call does nothing.
        ui { if (BuildConfig.DEBUG) Ads.debugFakeBanner(activity, show) }
    }
    @JavascriptInterface fun debugPickFile(requestId: String, path: String) {
        ui {
            // In release builds the request is still answered, with null, so the caller is not
            // left waiting.
            if (BuildConfig.DEBUG) activity.debugPickFile(requestId, path)
            else activity.resolveNull(requestId)
        }
    }
    @JavascriptInterface fun quietMinutesLeft(): Int = Ads.quietMinutesLeft(app)
    @JavascriptInterface fun quietOfferReady(): Boolean = Ads.quietOfferReady
    @JavascriptInterface fun loadQuietAd() { ui { Ads.loadQuietAd(activity) } }
    @JavascriptInterface fun showQuietAd(requestId: String) { ui { activity.showQuietAd(requestId) } }
    @JavascriptInterface fun declineQuietOffer() { ui { Ads.declineQuietOffer() } }

    @JavascriptInterface fun capturePhoto(requestId: String) { ui { activity.capturePhoto(requestId) } }
    @JavascriptInterface fun pickPhoto(requestId: String) { ui { activity.pickPhoto(requestId) } }
    @JavascriptInterface fun scan(requestId: String, json: String) {
        ui {
            // Malformed JSON makes o null, and missing keys fall back through the opt defaults.
            // For example, {"limit":5} starts a scan with "document", 5 and true, and a broken
            // string gives "document", 20 and true.
            val o = runCatching { JSONObject(json) }.getOrNull()
            activity.startScan(
                requestId,
                o?.optString("mode", "document") ?: "document",
                o?.optInt("limit", 20) ?: 20,
                o?.optBoolean("auto", true) ?: true
            )
        }
    }
    @JavascriptInterface fun pickImages(requestId: String) { ui { activity.pickImages(requestId) } }
    @JavascriptInterface fun shareImage(requestId: String, name: String, mime: String, dataUrl: String) {
        ui { activity.shareImage(requestId, name, mime, dataUrl) }
    }

    @JavascriptInterface fun scanCode(requestId: String) { ui { activity.scanCode(requestId) } }
    @JavascriptInterface fun ocr(requestId: String, dataUrl: String, script: String) {
        ui { activity.runOcr(requestId, dataUrl, script) }
    }
    @JavascriptInterface fun filePick(requestId: String, mimes: String) {
        ui { activity.pickFile(requestId, mimes.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toTypedArray()) }
    }
    @JavascriptInterface fun filePickMany(requestId: String, mimes: String) {
        ui { activity.pickFiles(requestId, mimes.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toTypedArray()) }
    }
    @JavascriptInterface fun pdfSplit(requestId: String, json: String) { ui { activity.pdfSplit(requestId, json) } }
    @JavascriptInterface fun pdfNumber(requestId: String, json: String) { ui { activity.pdfNumber(requestId, json) } }
    @JavascriptInterface fun imagesMerge(requestId: String, json: String) { ui { activity.imagesMerge(requestId, json) } }
    @JavascriptInterface fun fileImage(requestId: String, token: String, maxEdge: Int) {
        // Clamps maxEdge to 64..3000, so 10 becomes 64 and 5000 becomes 3000.
        ui { activity.fileImage(requestId, token, maxEdge.coerceIn(64, 3000)) }
    }
    @JavascriptInterface fun pdfSaveAll(requestId: String, json: String) { ui { activity.saveAll(requestId, json) } }
    @JavascriptInterface fun pdfShareAll(requestId: String, json: String) { ui { activity.shareAll(requestId, json) } }
    @JavascriptInterface fun speak(requestId: String, text: String, locale: String) { ui { activity.speak(requestId, text, locale) } }
    @JavascriptInterface fun stopSpeaking() { ui { Speech.stop() } }
    @JavascriptInterface fun pdfHandout(requestId: String, json: String) { ui { activity.pdfHandout(requestId, json) } }
    @JavascriptInterface fun imageBuild(requestId: String, json: String) { ui { activity.imageBuild(requestId, json) } }
    @JavascriptInterface fun videoBuild(requestId: String, json: String) { ui { activity.videoBuild(requestId, json) } }

    @JavascriptInterface fun pdfPage(requestId: String, token: String, index: Int, quality: String) {
        // The index and quality values reach the activity unchecked.
        ui { activity.pdfPageImage(requestId, token, index, quality) }
    }
    @JavascriptInterface fun pdfBuild(requestId: String, json: String) { ui { activity.pdfBuild(requestId, json) } }
    @JavascriptInterface fun pdfSave(requestId: String, token: String, name: String) { ui { activity.pdfSave(requestId, token, name) } }
    @JavascriptInterface fun pdfShare(requestId: String, token: String, name: String) { ui { activity.pdfShare(requestId, token, name) } }
    // Page images from the JSON payload are handed to the activity for printing.
    @JavascriptInterface fun printPdf(requestId: String, json: String) {
        ui {
            val o = runCatching { JSONObject(json) }.getOrNull()
            val opts = o?.optJSONObject("opts")
            val pages = pagesFrom(o?.optJSONArray("pages"))
            // Malformed JSON, a missing pages array, or no usable data: entries all end in an
            // "empty" error. Otherwise size defaults to A4, quality to high and name to SnapDoc.
            if (pages.isEmpty()) activity.resolveError(requestId, "empty")
            else activity.printPdf(
                requestId,
                pages,
                opts?.optString("size", "A4") ?: "A4",
                opts?.optString("quality", "high") ?: "high",
                o?.optString("name", "SnapDoc") ?: "SnapDoc"
            )
        }
    }

    // Accepts pages as plain data-URL strings or {img: ...} objects; only
    // entries starting with "data:" are kept.
    private fun pagesFrom(arr: JSONArray?): List<String> {
        val out = mutableListOf<String>()
        if (arr == null) return out
        for (i in 0 until arr.length()) {
            // opt returns the raw element. Numbers, nested arrays or JSON nulls map to "", and an
            // object without "img" also yields "".
            val item = arr.opt(i)
            val b64 = when (item) {
                is JSONObject -> item.optString("img", "")
                is String -> item
                else -> ""
            }
            // From ["data:image/png;base64,…", {"img":"other"}, 3], only the first entry is kept.
            if (b64.startsWith("data:")) out.add(b64)
        }
        return out
    }

    @JavascriptInterface fun makePdf(requestId: String, json: String) {
        ui {
            // Parsed the same way as printPdf, but there is no name field, and the pages go to
            // buildPdf instead of printing.
            val o = runCatching { JSONObject(json) }.getOrNull()
            val opts = o?.optJSONObject("opts")
            val pages = pagesFrom(o?.optJSONArray("pages"))
            if (pages.isEmpty()) {
                activity.resolveError(requestId, "empty")
            } else {
                val size = opts?.optString("size", "A4") ?: "A4"
                val quality = opts?.optString("quality", "high") ?: "high"
                activity.buildPdf(requestId, pages, size, quality)
            }
        }
    }

    // Export of a base64 data URL under the given name and mime type.
    @JavascriptInterface fun exportFile(requestId: String, name: String, mime: String, dataUrl: String) {
        ui { activity.exportBinary(requestId, name, mime, dataUrl) }
    }

    /**
     * Runs synchronously on the bridge thread rather than through ui, returning Media's result to
     * script directly.
     */
    @JavascriptInterface fun saveImage(dataUrl: String, name: String): Boolean = Media.saveDataUrl(app, dataUrl, name)

    // Secure-window setting: persisted in Privacy and applied to the activity.
    @JavascriptInterface fun isSecure(): Boolean = Privacy.isSecure(app)
    @JavascriptInterface fun setSecure(on: Boolean) {
        // The setting is stored first and then applied, both on the UI thread.
        ui { Privacy.setSecure(app, on); activity.applySecureFlag(on) }
    }

    // Native share sheet. Optional uri attaches the file itself with a read
    // grant; without it plain text is shared.
    @JavascriptInterface fun share(json: String) {
        ui {
            // runCatching discards any failure, such as bad JSON or no app to handle the chooser,
            // and script gets nothing back.
            runCatching {
                val o = JSONObject(json)
                val title = o.optString("title", "SnapDoc")
                // A blank or missing uri becomes null, which selects the text-only branch.
                val uri = o.optString("uri").takeIf { it.isNotBlank() }?.let(Uri::parse)
                // Non-blank text and url are joined by a newline: "Hi" and "" give "Hi", while
                // "Hi" and "X" give "Hi\nX".
                val text = listOf(o.optString("text"), o.optString("url"))
                    .filter { it.isNotBlank() }.joinToString("\n")
                val send = Intent(Intent.ACTION_SEND).apply {
                    putExtra(Intent.EXTRA_SUBJECT, title)
                    if (uri != null) {
                        // The file goes as EXTRA_STREAM; any non-blank text
                        // is added as EXTRA_TEXT alongside it.
                        type = o.optString("mime").ifBlank { "application/pdf" }
                        putExtra(Intent.EXTRA_STREAM, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        if (text.isNotBlank()) putExtra(Intent.EXTRA_TEXT, text)
                    } else {
                        type = "text/plain"
                        // If both text and url were blank, an empty string is sent.
                        putExtra(Intent.EXTRA_TEXT, text)
                    }
                }
                val chooser = Intent.createChooser(send, title)
                // The read grant is set on the chooser intent as well.
                if (uri != null) chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.startActivity(chooser)
            }
        }
    }

    // Opens the URL outside the app.
    @JavascriptInterface fun openUrl(url: String) {
        // Uri.parse does no validation; the string goes to openExternally as is.
        ui { activity.openExternally(Uri.parse(url)) }
    }

    // Sets the status bar colour and icon appearance.
    @JavascriptInterface fun setStatusBar(color: String, lightIcons: Boolean) {
        // The colour string is passed on unparsed; interpreting it is left to the activity.
        ui { activity.setStatusBarAppearance(color, lightIcons) }
    }
}
