// Stand-in for ML Kit's TextRecognizer (its native engine cannot run here): runs Debian's tesseract-ocr on the image.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

class TextRecognizer internal constructor() {
    /** Runs `tesseract IMAGE stdout` on a background thread; the task fails with its error text. */
    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        thread(name = "text-recognizer", isDaemon = true) {
            val errFile = File.createTempFile("tesseract", ".err", image.file.parentFile)
            try {
                val process = ProcessBuilder("tesseract", image.file.absolutePath, "stdout")
                    .redirectError(errFile)
                    .start()
                val output = process.inputStream.bufferedReader().use { it.readText() }
                val code = process.waitFor()
                if (code != 0) {
                    val err = errFile.readText().trim()
                    throw IOException(err.ifEmpty { "tesseract exited with code $code" })
                }
                source.setResult(Text(output.replace("\u000C", "").trim()))
            } catch (e: Exception) {
                source.setException(e)
            } finally {
                errFile.delete()
            }
        }
        return source.task
    }
}
