package com.evletra.docscanner

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Insets
import android.net.Uri
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun startsOnTheSavedScreenAndExits() {
        val first = Page()
        assertEquals("file:///android_asset/screens/splash.html", first.web.lastLoadedUrl)
        assertEquals("1.0.1-noads", first.bridge.appVersion())
        first.bridge.setStartScreen("settings.html")
        assertEquals("file:///android_asset/screens/splash.html", Page().web.lastLoadedUrl)
        first.bridge.setStartScreen("home.html")
        assertEquals("file:///android_asset/screens/home.html", Page().web.lastLoadedUrl)
        first.bridge.exit()
        assertTrue(first.activity.isFinishing)
    }

    @Test fun secureModeIsKeptAcrossStarts() {
        val page = Page()
        assertTrue(page.bridge.isSecure())
        assertTrue(shadowOf(page.activity.window).getFlag(WindowManager.LayoutParams.FLAG_SECURE))
        page.bridge.setSecure(false)
        assertFalse(shadowOf(page.activity.window).getFlag(WindowManager.LayoutParams.FLAG_SECURE))
        val next = Page()
        assertFalse(next.bridge.isSecure())
        assertFalse(shadowOf(next.activity.window).getFlag(WindowManager.LayoutParams.FLAG_SECURE))
    }

    @Test fun windowCalls() {
        val page = Page()
        val density = page.activity.resources.displayMetrics.density
        page.activity.webView.dispatchApplyWindowInsets(WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 48, 0, 96)).build())
        assertEquals((48 / density).toInt(), page.bridge.insetTop())
        assertEquals((96 / density).toInt(), page.bridge.insetBottom())
        page.bridge.setStatusBar("#112233", false)
        val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        assertEquals(light, page.activity.window.insetsController!!.systemBarsAppearance and light)
        page.bridge.toast("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        page.bridge.haptic("success")
        assertTrue(shadowOf(page.activity.getSystemService(Vibrator::class.java)).isVibrating)
        page.bridge.openUrl("https://example.org/help")
        assertEquals(Uri.parse("https://example.org/help"), shadowOf(page.activity).nextStartedActivity.data)
    }

    @Test fun sharesText() {
        val page = Page()
        page.bridge.share("""{"title":"Scan","text":"hello","url":"https://example.org"}""")
        assertEquals("hello\nhttps://example.org", page.shared().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun cameraPhotoAndGallery() {
        val page = Page()
        var id = page.send { capturePhoto(it) }
        page.reply(true, photo = picture(color = Color.BLUE))
        val photo = Media.bitmapFromDataUrl(page.await(id).getString(1))!!
        assertEquals(400, photo.width)
        id = page.send { capturePhoto(it) }
        page.reply(false)
        assertTrue(page.await(id).isNull(1))

        val dir = page.activity.cacheDir
        val files = listOf(100, 200).map { w -> java.io.File(dir, "g$w.jpg").apply { writeBytes(Media.bytesFromDataUrl(picture(w, 50))!!) } }
        id = page.send { pickPhoto(it) }
        assertEquals("image/*", page.reply(true, Intent().setData(Uri.fromFile(files[0]))).type)
        assertEquals(100, Media.bitmapFromDataUrl(page.await(id).getString(1))!!.width)
        id = page.send { pickImages(it) }
        val both = Intent().apply {
            clipData = android.content.ClipData.newRawUri("", Uri.fromFile(files[0])).apply { addItem(android.content.ClipData.Item(Uri.fromFile(files[1]))) }
        }
        assertTrue(page.reply(true, both).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertEquals(200, Media.bitmapFromDataUrl(page.await(id).getJSONArray(1).getString(1))!!.width)
    }

    @Test fun scanTakesPagesUntilCancelOrLimit() {
        val page = Page()
        var id = page.send { scan(it, """{"mode":"document","limit":5,"auto":true}""") }
        page.reply(true, photo = picture(3000, 2000))
        page.reply(true, photo = picture())
        page.reply(false)
        val pages = page.await(id).getJSONArray(1)
        assertEquals(2, pages.length())
        assertEquals(2200, Media.bitmapFromDataUrl(pages.getString(0))!!.width)
        id = page.send { scan(it, """{"mode":"photo","limit":1}""") }
        page.reply(true, photo = picture(3000, 2000))
        assertEquals(3000, Media.bitmapFromDataUrl(page.await(id).getJSONArray(1).getString(0))!!.width)
    }

    @Test fun readsQrCodes() {
        val page = Page()
        val matrix = QRCodeWriter().encode("https://snapdoc.example/42", BarcodeFormat.QR_CODE, 300, 300)
        val code = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) code.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        var id = page.send { scanCode(it) }
        page.reply(true, photo = Scanner.toDataUrl(code))
        assertEquals("https://snapdoc.example/42", page.await(id).getString(1))
        id = page.send { scanCode(it) }
        page.reply(true, photo = picture())
        assertTrue(page.await(id).isNull(1))
    }

    @Test fun ocrReadsPrintedWords() {
        val page = Page()
        val text = page.ask { ocr(it, picture(900, 200, Color.WHITE, "SCAN THIS PAGE"), "latin") }
        assertEquals("SCAN THIS PAGE", text.getString(1))
        assertTrue(page.ask { ocr(it, "data:image/jpeg;base64,broken", "latin") }.isNull(1))
    }

    @Test fun savesExportsAndSharesPictures() {
        val page = Page()
        assertTrue(page.bridge.saveImage(picture(), "scan.jpg"))
        assertFalse(page.bridge.saveImage("not a data url", "scan.jpg"))
        assertTrue(page.ask { exportFile(it, "notes.txt", "text/plain", "data:text/plain;base64,aGk=") }.getBoolean(1))
        assertFalse(page.ask { exportFile(it, "notes.txt", "text/plain", "") }.getBoolean(1))
        val saved = shadowOf(page.activity.contentResolver).insertStatements.map { it.contentValues }
        assertEquals(listOf("Pictures/SnapDoc", "Download"), saved.map { it.getAsString("relative_path") })
        assertTrue(page.ask { shareImage(it, "scan.jpg", "image/jpeg", picture()) }.getBoolean(1))
        assertEquals("image/jpeg", page.shared().type)
    }

    @Test fun speaksUntilDone() {
        val page = Page()
        val id = page.send { speak(it, "Hello", "en-GB") }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Hello", tts.lastSpokenText)
        tts.utteranceProgressListener.onDone("snapdoc")
        assertTrue(page.await(id).getBoolean(1))
        page.bridge.stopSpeaking()
        assertTrue(tts.isStopped)
    }

    @Test fun crashIsOfferedOnTheNextStart() {
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val page = Page()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(page.activity.getString(R.string.crash_title), shadowOf(dialog).title)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(page.shared().getStringExtra(Intent.EXTRA_TEXT)!!.contains("boom"))
        Page()
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun noAdsInThisFlavour() {
        val page = Page()
        page.bridge.loadRewarded(); page.bridge.banner(true); page.bridge.loadQuietAd(); page.bridge.screenChanged("home")
        assertFalse(page.bridge.adsEnabled() || page.bridge.rewardedReady() || page.bridge.quietOfferReady())
        assertEquals(0, page.bridge.quietMinutesLeft())
        assertFalse(page.ask { showRewarded(it) }.getBoolean(1))
        assertFalse(page.ask { showQuietAd(it) }.getBoolean(1))
    }
}
