package com.evletra.docscanner

import android.graphics.Color.BLUE
import android.graphics.Color.RED
import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class BuildTest {
    @Test fun imageBuildAnswersEachPage() {
        val page = Page()
        val token = page.token(page.pdf("a.pdf", RED, BLUE, RED))
        val json = """{"sources":[{"token":"$token","pages":[0]},{"token":"$token","pages":[1],"rotate":270},{"token":"$token","pages":[2]}],"quality":"low"}"""
        val images = page.ask { imageBuild(it, json) }.getJSONArray(1)
        val sizes = (0..2).map { Media.bitmapFromDataUrl(images.getString(it))!!.let { b -> b.width to b.height } }
        assertEquals(listOf(733 to 1100, 1100 to 733, 733 to 1100), sizes)
        assertFalse(page.ask { imageBuild(it, """{"sources":[]}""") }.getBoolean(0))
    }

    @Test fun videoBuildHoldsEachPage() {
        // The phone's H.264 encoder: one byte out per frame in.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(2_000_000, 1) { input, out -> if (input.hasRemaining()) out.put(1) })
        val page = Page()
        val token = page.token(page.pdf("a.pdf", RED, BLUE))
        val video = page.ask { videoBuild(it, """{"sources":[{"token":"$token"}],"quality":"low","seconds":1}""") }.getJSONObject(1)
        assertEquals(20L, video.getLong("bytes")) // two pages, a second each, at 10 frames a second
        assertTrue(page.ask { pdfSave(it, video.getString("token"), "a.mp4") }.getBoolean(1))
        assertFalse(page.ask { videoBuild(it, """{"sources":[]}""") }.getBoolean(0))
    }
}
