// Stand-in for ML Kit's korean text-recognition options: tesseract's kor language.
package com.google.mlkit.vision.text.korean

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class KoreanTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguage = "kor"
    class Builder { fun build() = KoreanTextRecognizerOptions() }
}
