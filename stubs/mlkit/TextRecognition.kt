// Stand-in for ML Kit's text recogniser, which runs only on a phone: the picture
// goes to Debian's tesseract in the options' language, and its text comes back.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.File

interface TextRecognizerOptionsInterface { val tesseractLanguage: String }

class Text(val text: String)

object TextRecognition {
    @JvmStatic fun getClient(options: TextRecognizerOptionsInterface) = TextRecognizer(options.tesseractLanguage)
}

class TextRecognizer(private val language: String) : AutoCloseable {
    fun process(image: InputImage): Task<Text> {
        val png = File.createTempFile("ocr", ".png")
        return try {
            png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val run = ProcessBuilder("tesseract", png.path, "stdout", "-l", language).start()
            val out = run.inputStream.bufferedReader().readText()
            if (run.waitFor() != 0) throw IllegalStateException("tesseract failed for $language")
            Task(Text(out.trim()), null)
        } catch (e: Exception) {
            Task(null, e)
        } finally {
            png.delete()
        }
    }

    override fun close() {}
}
