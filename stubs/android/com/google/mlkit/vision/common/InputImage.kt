// Stand-in for ML Kit's InputImage (its native engine cannot run here): the image copied to a cache file for tesseract.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

class InputImage private constructor(internal val file: File) {
    companion object {
        @JvmStatic
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val file = File.createTempFile("mlkit_input", ".img", context.cacheDir)
            context.contentResolver.openInputStream(uri).use { input ->
                if (input == null) throw IOException("Unable to open image: $uri")
                file.outputStream().use { input.copyTo(it) }
            }
            return InputImage(file)
        }
    }
}
