// Stand-in for ML Kit's TextRecognition (its native engine cannot run here): gives a recognizer backed by tesseract.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
