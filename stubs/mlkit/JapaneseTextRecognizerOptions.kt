// Stand-in for ML Kit's japanese text-recognition options: tesseract's jpn language.
package com.google.mlkit.vision.text.japanese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class JapaneseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguage = "jpn"
    class Builder { fun build() = JapaneseTextRecognizerOptions() }
}
