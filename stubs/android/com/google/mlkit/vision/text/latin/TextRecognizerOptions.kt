// Stand-in for ML Kit's Latin TextRecognizerOptions (its native engine cannot run here): only the default.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
