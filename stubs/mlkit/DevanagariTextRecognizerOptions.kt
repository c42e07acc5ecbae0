// Stand-in for ML Kit's devanagari text-recognition options: tesseract's hin language.
package com.google.mlkit.vision.text.devanagari

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class DevanagariTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguage = "hin"
    class Builder { fun build() = DevanagariTextRecognizerOptions() }
}
