package com.evletra.docscanner

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color.BLUE
import android.graphics.Color.GREEN
import android.graphics.Color.RED
import android.graphics.Color.WHITE
import android.content.ClipData
import android.net.Uri
import java.io.File
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PdfTest {
    @Test fun makesSharesAndPrintsPdfs() {
        val page = Page()
        // A page is either a data URL or an object with "img"; letter is 612 x 792 points.
        val made = page.ask { makePdf(it, """{"pages":["${picture()}",{"img":"${picture(color = BLUE)}"}],"opts":{"size":"letter"}}""") }.getJSONObject(1)
        val uri = made.getString("uri")
        val doc = Loader.loadPDF(page.activity.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() })
        assertEquals(listOf(612 to 792, 612 to 792), (0..1).map(doc::size))
        assertTrue(doc.shows(0, .5f, .5f, RED) && doc.shows(1, .5f, .5f, BLUE))
        page.bridge.share("""{"uri":"$uri"}""")
        assertEquals(Uri.parse(uri), page.shared().getParcelableExtra(Intent.EXTRA_STREAM))
        // Printing writes cache/print/<name>.pdf, which the next line reads.
        assertTrue(page.ask { printPdf(it, """{"pages":["${picture()}"],"name":"Receipt"}""") }.getBoolean(1))
        assertEquals(1, Loader.loadPDF(File(page.activity.cacheDir, "print/Receipt.pdf")).numberOfPages)
        // A page that does not decode gives the value "empty".
        assertEquals("empty", page.ask { makePdf(it, """{"pages":["not a picture"]}""") }.getString(1))
    }

    @Test fun picksFilesAndShowsTheirPages() {
        val page = Page()
        val pdf = page.pdf("a.pdf", RED, BLUE)
        val jpeg = File(page.activity.cacheDir, "p.jpg").apply { writeBytes(Media.bytesFromDataUrl(picture(800, 400))!!) }
        var id = page.send { filePickMany(it, "application/pdf, image/*") }
        val both = Intent().apply { clipData = ClipData.newRawUri("", Uri.fromFile(pdf)).apply { addItem(ClipData.Item(Uri.fromFile(jpeg))) } }
        // The comma-separated type list reaches the picker trimmed, as EXTRA_MIME_TYPES.
        assertEquals(listOf("application/pdf", "image/*"), page.reply(true, both).getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        val picked = page.await(id).getJSONArray(1)
        // Only the PDF reports a page count; the picture has no "pages".
        assertEquals(listOf("a.pdf", "application/pdf", pdf.length().toInt(), 2), listOf("name", "mime", "bytes", "pages").map(picked.getJSONObject(0)::get))
        assertFalse(picked.getJSONObject(1).has("pages"))
        id = page.send { filePick(it, "application/pdf") }
        page.reply(true, Intent().setData(Uri.fromFile(pdf)))
        val token = page.await(id).getJSONObject(1).getString("token")
        // Page indexes start at 0: index 1 of RED, BLUE is blue, and index 2 is past the end and
        // fails.
        assertTrue(near(center(page.ask { pdfPage(it, token, 1, "low") }.getString(1)), BLUE))
        assertFalse(page.ask { pdfPage(it, token, 2, "low") }.getBoolean(0))
        val image = page.ask { fileImage(it, picked.getJSONObject(1).getString("token"), 100) }.getString(1)
        // The 800-pixel-wide picture is scaled to the asked width of 100.
        assertEquals(100, Media.bitmapFromDataUrl(image)!!.width)
        assertFalse(page.ask { debugPickFile(it, "/missing.pdf") }.getBoolean(0))
        val broken = File(page.activity.cacheDir, "b.pdf").apply { writeText("%PDF broken") }
        // A PDF that fails to parse is still picked, only without a page count.
        assertFalse(page.ask { debugPickFile(it, broken.path) }.getJSONObject(1).has("pages"))
    }

    @Test fun splitsSkippingEmptyGroups() {
        val page = Page()
        val token = page.token(page.pdf("a.pdf", RED, GREEN, BLUE))
        // Indexes start at 0 and keep their order within a group; the empty group makes no file,
        // so three groups give two parts.
        val parts = page.ask { pdfSplit(it, """{"token":"$token","groups":[[2,0],[],[1]],"quality":"low"}""") }.getJSONArray(1)
        assertEquals(2, parts.length())
        val first = page.opened(parts.getJSONObject(0).getString("token"))
        assertEquals("[2,0]", parts.getJSONObject(0).getJSONArray("pages").toString())
        assertTrue(first.numberOfPages == 2 && first.shows(0, .5f, .5f, BLUE) && first.shows(1, .5f, .5f, RED))
    }

    @Test fun stampsNumbersFromStartAt() {
        val page = Page()
        // 595 x 842 points is A4.
        val token = page.token(page.pdf("a.pdf", WHITE, WHITE, WHITE, w = 595, h = 842))
        val json = """{"sources":[{"token":"$token"}],"position":"bottom-right","format":"n-of-total","startAt":1,"startNumber":5}"""
        val numbered = page.ask { pdfNumber(it, json) }.getJSONObject(1).getString("token")
        val doc = page.opened(numbered)
        // startAt 1 leaves the first page unstamped, so its corner stays white.
        assertTrue(doc.shows(0, .9f, .97f, WHITE))
        // With startNumber 5, pages 1 and 2 become 5 and 6 and the total is 6, so the last page
        // reads "6/6".
        val image = Media.bitmapFromDataUrl(page.ask { pdfPage(it, numbered, 2, "high") }.getString(1))!!
        // Keeps the right quarter and bottom tenth, where bottom-right stamps go; spaces are
        // dropped from the OCR text.
        val corner = Bitmap.createBitmap(image, image.width * 3 / 4, image.height * 9 / 10, image.width / 4, image.height / 10)
        assertEquals("6/6", page.ask { ocr(it, Scanner.toDataUrl(corner), "latin") }.getString(1).replace(" ", ""))
    }

    @Test fun handoutsPutTwoOrFourPagesOnASheet() {
        val page = Page()
        val token = page.token(page.pdf("a.pdf", RED, GREEN, BLUE, RED, GREEN))
        // Five pages need 3 sheets at two per sheet and 2 sheets at four per sheet.
        for ((perSheet, sheets) in listOf(2 to 3, 4 to 2)) {
            val doc = page.opened(page.ask { pdfHandout(it, """{"sources":[{"token":"$token"}],"perSheet":$perSheet}""") }.getJSONObject(1).getString("token"))
            assertEquals(sheets, doc.numberOfPages)
            assertEquals(595 to 842, doc.size(0))
            // Two per sheet stacks top and bottom; four fills rows left to right. zip checks only
            // as many cells as are listed.
            val cells = if (perSheet == 2) listOf(.5f to .25f, .5f to .75f) else listOf(.25f to .25f, .75f to .25f, .25f to .75f, .75f to .75f)
            cells.zip(listOf(RED, GREEN, BLUE, RED)).forEach { (at, color) -> assertTrue(doc.shows(0, at.first, at.second, color)) }
        }
    }

    @Test fun buildsFromSelectedReorderedRotatedPages() {
        val page = Page()
        val a = page.token(page.pdf("a.pdf", RED, GREEN, BLUE))
        val b = page.token(page.pdf("b.pdf", WHITE, w = 300, h = 100))
        // rotate 90 turns only a's pages, so 200 x 300 becomes 300 x 200; pages [2,0] give blue,
        // then red.
        val json = """{"sources":[{"token":"$a","pages":[2,0],"rotate":90},{"token":"$b"}],"quality":"low"}"""
        val doc = page.opened(page.ask { pdfBuild(it, json) }.getJSONObject(1).getString("token"))
        assertEquals(listOf(300 to 200, 300 to 200, 300 to 100), (0..2).map(doc::size))
        assertTrue(doc.shows(0, .5f, .5f, BLUE) && doc.shows(1, .5f, .5f, RED))
        // An unknown token makes the build fail.
        assertFalse(page.ask { pdfBuild(it, """{"sources":[{"token":"gone"}]}""") }.getBoolean(0))
    }

    @Test fun mergesImagesAndSavesAndSharesBuiltFiles() {
        val page = Page()
        val images = listOf(RED, BLUE).map { c -> page.token(File(page.activity.cacheDir, "$c.jpg").apply { writeBytes(Media.bytesFromDataUrl(picture(color = c))!!) }) }
        val merged = page.ask { imagesMerge(it, """{"tokens":["${images[0]}","${images[1]}"],"size":"legal"}""") }.getJSONObject(1).getString("token")
        val doc = page.opened(merged)
        // legal is 612 x 1008 points.
        assertEquals(listOf(612 to 1008, 612 to 1008), (0..1).map(doc::size))
        assertTrue(doc.shows(1, .5f, .5f, BLUE))
        assertTrue(page.ask { pdfSave(it, merged, "Merged.pdf") }.getBoolean(1))
        assertEquals("Merged.pdf", shadowOf(page.activity.contentResolver).insertStatements[0].contentValues.getAsString("_display_name"))
        // The answer counts saved items: 2, even for the same token twice.
        assertEquals(2, page.ask { pdfSaveAll(it, """{"items":[{"token":"$merged","name":"1.pdf"},{"token":"$merged","name":"2.pdf"}]}""") }.getInt(1))
        assertTrue(page.ask { pdfShare(it, merged, "../Merged.pdf") }.getBoolean(1))
        // The directory part of the name is dropped, so the file stays in the share folder.
        assertEquals("/cache/docs/share/Merged.pdf", page.shared().getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path)
        assertTrue(page.ask { pdfShareAll(it, """{"items":[{"token":"$merged","name":"1.pdf"},{"token":"$merged","name":"2.pdf"}]}""") }.getBoolean(1))
        // Sharing several files sends one intent holding a list of both Uris.
        assertEquals(2, page.shared().getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
    }
}
