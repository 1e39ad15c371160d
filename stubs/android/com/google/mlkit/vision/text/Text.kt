// Stand-in for ML Kit's recognised Text (its native engine cannot run here): the text tesseract read.
package com.google.mlkit.vision.text

class Text(val text: String)
