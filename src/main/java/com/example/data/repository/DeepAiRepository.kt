/*
 * Enhances receipt photos and generates expense text through the DeepAI service. For an image, the
 * picked Uri is copied into a cache file and uploaded as multipart with retries. The returned
 * output URL is then downloaded into a second cache file. Text requests build a prompt with
 * SummaryGenerator, call generateText, and switch to a locally built text when the failure is
 * about credits or billing. Both network paths run on Dispatchers.IO, check the key before any
 * request, turn HTTP failure codes into readable messages, and return a Result whose error text
 * has gone through ErrorHandler.cleanMessage.
 */
package com.example.data.repository

import android.content.Context
import android.net.Uri
import com.example.data.api.DeepAiRetrofitClient
import com.example.data.api.DeepAiApiService
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * The same apiKey is handed to the client factory and is also sent with every request as a
 * parameter.
 */
class DeepAiRepository(private val apiKey: String) {
    private val service: DeepAiApiService = DeepAiRetrofitClient.create(apiKey)
    /**
     * A separate client that is used only to fetch the enhanced image from the URL DeepAI returns.
     */
    private val downloadClient: OkHttpClient = DeepAiRetrofitClient.downloadClient()

    suspend fun enhanceReceiptImage(
        context: Context,
        sourceUri: Uri
    ): Result<EnhancedReceiptImage> = withContext(Dispatchers.IO) {
        runCatching {
            ensureApiKey()

            val inputFile = copyUriToCacheFile(
                context = context,
                uri = sourceUri,
                prefix = "deepai_receipt_upload",
                suffix = ".jpg"
            )

            // The part is declared as JPEG because the cache copy is always named with a .jpg
            // suffix.
            val requestBody = inputFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            val imagePart = MultipartBody.Part.createFormData(
                name = "image",
                filename = inputFile.name,
                body = requestBody
            )

            // The upload copy is only needed for the request, so it is deleted however that ends.
            val response = try {
                // Each retry re-sends the same multipart part, which reads from inputFile. The
                // finally block therefore runs only after every attempt has finished.
                retryNetwork {
                    service.enhanceImage(apiKey = apiKey, image = imagePart)
                }
            } finally {
                inputFile.delete()
            }

            // Retrofit returns non-2xx responses instead of throwing, so HTTP errors are not
            // retried. They are turned into messages here; for example, 429 becomes the rate-limit
            // text.
            if (!response.isSuccessful) {
                throw IOException(mapHttpError(response.code()))
            }

            val body = response.body() ?: throw IOException("DeepAI returned an empty image response.")
            // Only a value starting with "http" counts as a URL. Otherwise the service's own err
            // text is used when it is not blank, and a generic message is used when it is.
            val outputUrl = body.output_url?.takeIf { it.startsWith("http") }
                ?: throw IOException(body.err?.takeIf { it.isNotBlank() } ?: "DeepAI did not return an enhanced image.")

            // This download is blocking, which is acceptable because the whole block already runs
            // on Dispatchers.IO. The resulting cache file is never deleted by this class.
            val enhancedFile = downloadEnhancedImage(context, outputUrl)
            EnhancedReceiptImage(
                originalUri = sourceUri,
                enhancedUri = Uri.fromFile(enhancedFile),
                enhancedRemoteUrl = outputUrl
            )
        }.fold(
            onSuccess = { Result.success(it) },
            // Strip the API key and other noise from the error before it reaches the caller
            onFailure = { error -> Result.failure(Exception(ErrorHandler.cleanMessage(error, apiKey))) }
        )
    }

    suspend fun generateExpenseSummary(
        monthlyExpenses: List<Pair<String, Double>>,
        currencySymbol: String
    ): Result<String> {
        val prompt = SummaryGenerator.expenseSummaryPrompt(monthlyExpenses, currencySymbol)
        // For a 402, mapHttpError's message mentions both credits and billing, so the local
        // summary replaces it as long as that wording survives cleaning. Any other failure is
        // passed through unchanged.
        return generateText(prompt).recoverDeepAiFallback {
            SummaryGenerator.localExpenseSummary(monthlyExpenses, currencySymbol)
        }
    }

    suspend fun generateExpenseDescription(
        amount: String,
        category: String,
        merchant: String,
        currencySymbol: String
    ): Result<String> {
        val prompt = SummaryGenerator.expenseDescriptionPrompt(amount, category, merchant, currencySymbol)
        return generateText(prompt).recoverDeepAiFallback {
            SummaryGenerator.localExpenseDescription(amount, category, merchant, currencySymbol)
        }
    }

    suspend fun generateMonthlyFinancialStory(
        currentMonthExpense: Double,
        previousMonthExpense: Double,
        savingsRate: Double,
        topCategory: String,
        currencySymbol: String
    ): Result<String> {
        val prompt = SummaryGenerator.monthlyStoryPrompt(
            currentMonthExpense = currentMonthExpense,
            previousMonthExpense = previousMonthExpense,
            savingsRate = savingsRate,
            topCategory = topCategory,
            currencySymbol = currencySymbol
        )
        return generateText(prompt).recoverDeepAiFallback {
            SummaryGenerator.localMonthlyStory(
                currentMonthExpense = currentMonthExpense,
                previousMonthExpense = previousMonthExpense,
                savingsRate = savingsRate,
                topCategory = topCategory,
                currencySymbol = currencySymbol
            )
        }
    }

    /**
     * This is the shared text call behind the three generate methods. It can also be called
     * directly, in which case there is no local fallback.
     */
    suspend fun generateText(prompt: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            ensureApiKey()

            val response = retryNetwork {
                service.generateText(apiKey = apiKey, prompt = prompt)
            }

            if (!response.isSuccessful) {
                throw IOException(mapHttpError(response.code()))
            }

            val body = response.body() ?: throw IOException("DeepAI returned an empty text response.")
            // Surrounding whitespace is trimmed, and output that is empty or only whitespace is
            // treated as a failure.
            body.output?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw IOException(body.err?.takeIf { it.isNotBlank() } ?: "DeepAI did not return generated text.")
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { error -> Result.failure(Exception(ErrorHandler.cleanMessage(error, apiKey))) }
        )
    }

    private fun ensureApiKey() {
        // A blank key and the literal placeholder are both rejected before any network call is
        // made.
        if (apiKey.isBlank() || apiKey == "YOUR_DEEPAI_API_KEY_HERE") {
            throw IOException("DeepAI API key is missing. Configure DEEPAI_API_KEY in your local secrets.")
        }
    }

    private fun copyUriToCacheFile(
        context: Context,
        uri: Uri,
        prefix: String,
        suffix: String
    ): File {
        val outputFile = File.createTempFile(prefix, suffix, context.cacheDir)
        // openInputStream can return null or throw for an unreadable Uri. In that case the temp
        // file, already created, is deleted again.
        try {
            // use() accepts the nullable stream. The null check inside turns an unreadable Uri
            // into a clear IOException.
            context.contentResolver.openInputStream(uri).use { input ->
                if (input == null) throw IOException("Unable to read selected receipt image.")
                outputFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Exception) {
            // The partly written or empty temp file is removed, and the original exception is
            // rethrown so that runCatching reports it.
            outputFile.delete()
            throw e
        }
        return outputFile
    }

    private fun downloadEnhancedImage(context: Context, imageUrl: String): File {
        val request = Request.Builder().url(imageUrl).build()
        val response = downloadClient.newCall(request).execute()
        // use() closes the response on every path, including the two throws below.
        response.use { safeResponse ->
            if (!safeResponse.isSuccessful) {
                throw IOException("Enhanced image download failed with HTTP ${safeResponse.code}.")
            }
            val body = safeResponse.body ?: throw IOException("Enhanced image download returned no content.")
            val outputFile = File.createTempFile("deepai_receipt_enhanced", ".jpg", context.cacheDir)
            outputFile.outputStream().use { output ->
                body.byteStream().copyTo(output)
            }
            return outputFile
        }
    }

    // Retries on IOException with a doubling delay capped at 4 seconds; the last attempt propagates its error
    private suspend fun <T> retryNetwork(
        attempts: Int = 3,
        initialDelayMs: Long = 800L,
        block: suspend () -> T
    ): T {
        var currentDelay = initialDelayMs
        // With the defaults (3 attempts, 800 ms), two guarded tries wait 800 ms and then 1600 ms,
        // and the third try is unguarded. With 5 attempts, the delays would be 800, 1600, 3200 and
        // then 4000, because 6400 is capped. Exceptions other than IOException escape on the first
        // try.
        repeat(attempts - 1) {
            try {
                return block()
            } catch (e: IOException) {
                delay(currentDelay)
                currentDelay = (currentDelay * 2).coerceAtMost(4_000L)
            }
        }
        return block()
    }

    /**
     * The branches are checked in order, so 504 hits the timeout text before it can reach the
     * 500..599 range.
     */
    private fun mapHttpError(code: Int): String = when (code) {
        401,
        403 -> "DeepAI rejected the API key. Check DEEPAI_API_KEY."
        402 -> "DeepAI credits or billing are not available. The app will use a local fallback."
        408,
        504 -> "DeepAI request timed out. Please retry."
        429 -> "DeepAI rate limit reached. Please wait and retry."
        in 500..599 -> "DeepAI service is temporarily unavailable."
        else -> "DeepAI request failed with HTTP $code."
    }

    // Falls back to locally generated text only when the failure is about credits or billing
    private fun Result<String>.recoverDeepAiFallback(local: () -> String): Result<String> {
        // A success has no exception, so it is returned as-is. A failure whose message is null is
        // also returned unchanged.
        val message = exceptionOrNull()?.localizedMessage ?: return this
        return if (message.contains("credits", ignoreCase = true) ||
            message.contains("billing", ignoreCase = true) ||
            message.contains("HTTP 402", ignoreCase = true)
        ) {
            // local() is evaluated only on this branch, so no local text is built unless the
            // fallback is actually used.
            Result.success(local())
        } else {
            this
        }
    }
}
