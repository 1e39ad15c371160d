// Stand-in for the app's HTTP services (Groq chat, DeepAI text and super-resolution, WolframAlpha short answers): one JDK server on 127.0.0.1.
package com.example.standins

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class HttpStandIn {
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val port: Int
        get() = server.address.port

    /** Base URL with a trailing slash, as Retrofit wants it. */
    val baseUrl: String
        get() = "http://127.0.0.1:$port/"

    /** When true every DeepAI call answers HTTP 402, as the real service does when credits run out. */
    @Volatile
    var deepAiCreditsExhausted = false

    /** Upscaled images by id, served under /files/<id>.jpg. */
    val files = ConcurrentHashMap<String, ByteArray>()

    private val jsonAdapter = Moshi.Builder().build().adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    )

    fun start() {
        server.executor = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "http-stand-in").apply { isDaemon = true }
        }
        route("/openai/v1/chat/completions", "POST", ::groqChat)
        route("/api/text-generator", "POST", ::deepAiText)
        route("/api/torch-srgan", "POST", ::deepAiSuperResolution)
        route("/files/", "GET", ::servedFile)
        route("/v1/result", "GET", ::wolframResult)
        server.start()
    }

    fun stop() {
        server.stop(0)
    }

    private fun route(path: String, method: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { exchange ->
            try {
                when {
                    !path.endsWith("/") && exchange.requestURI.path != path -> sendText(exchange, 404, "Not found")
                    exchange.requestMethod != method -> sendText(exchange, 405, "Method not allowed")
                    else -> handler(exchange)
                }
            } catch (e: Exception) {
                sendJson(exchange, 500, mapOf("err" to (e.message ?: e.toString())))
            } finally {
                exchange.close()
            }
        }
    }

    // Groq: an OpenAI-style chat completion whose answer reads back the question and the figures
    // of the system message's Income / Expenses / Savings sections.
    private fun groqChat(exchange: HttpExchange) {
        val request = try {
            jsonAdapter.fromJson(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        } catch (e: Exception) {
            null
        }
        val messages = (request?.get("messages") as? List<*>)?.filterIsInstance<Map<*, *>>()
        if (request == null || messages.isNullOrEmpty()) {
            sendJson(exchange, 400, mapOf("error" to mapOf("message" to "'messages' must be a non-empty array", "type" to "invalid_request_error")))
            return
        }
        val system = messages.filter { it["role"] == "system" }.joinToString("\n") { it["content"]?.toString().orEmpty() }
        val question = messages.lastOrNull { it["role"] == "user" }?.get("content")?.toString().orEmpty().trim()
        // No model runs here, so the same messages always get the same answer, unlike Groq.
        val answer = chatAnswer(question, sectionsOf(system))
        // These counts are whitespace-separated words, not the tokenizer counts Groq reports for
        // the model.
        val promptTokens = messages.sumOf { wordCount(it["content"]?.toString().orEmpty()) }
        val completionTokens = wordCount(answer)
        sendJson(
            exchange, 200, mapOf(
                "id" to "chatcmpl-${UUID.randomUUID()}",
                "object" to "chat.completion",
                "model" to (request["model"] ?: "unknown"),
                "choices" to listOf(
                    mapOf(
                        "index" to 0,
                        "message" to mapOf("role" to "assistant", "content" to answer),
                        "finish_reason" to "stop"
                    )
                ),
                "usage" to mapOf(
                    "prompt_tokens" to promptTokens,
                    "completion_tokens" to completionTokens,
                    "total_tokens" to promptTokens + completionTokens
                )
            )
        )
    }

    /** The non-blank lines under each "Name:" heading line of the context. */
    private fun sectionsOf(system: String): Map<String, List<String>> {
        val sections = LinkedHashMap<String, MutableList<String>>()
        var current: MutableList<String>? = null
        for (raw in system.lines()) {
            val line = raw.trim()
            when {
                line.isEmpty() -> Unit
                line.endsWith(":") && line.length > 1 -> current = sections.getOrPut(line.dropLast(1)) { ArrayList() }
                else -> current?.add(line)
            }
        }
        return sections
    }

    private fun chatAnswer(question: String, sections: Map<String, List<String>>): String {
        val income = sections["Income"]?.firstOrNull()
        val expenses = sections["Expenses"].orEmpty()
        val savings = sections["Savings"]?.firstOrNull()
        if (income == null && savings == null && expenses.isEmpty()) {
            return "You asked: \"$question\"\n\nThe app sent no income, expense or savings figures, " +
                "so I cannot answer from your data. Add some transactions and ask again.\n\n" +
                "This is for educational purposes only."
        }
        // Each expense line reads "Category: <currency><amount>".
        val categories = expenses.mapNotNull { line ->
            val written = line.substringAfter(":", "").trim()
            val amount = firstNumber(written) ?: return@mapNotNull null
            Triple(line.substringBefore(":").trim(), written, amount)
        }
        val totalExpense = categories.sumOf { it.third }
        val currency = (income ?: savings ?: categories.firstOrNull()?.second).orEmpty().takeWhile { !it.isDigit() && it != '-' }
        val incomeValue = income?.let { firstNumber(it) }
        val savingsValue = savings?.let { firstNumber(it) }
        fun share(amount: Double) = "%.1f".format(Locale.US, if (totalExpense > 0) amount * 100 / totalExpense else 0.0)
        return buildString {
            append("You asked: \"").append(question).append("\"\n\n")
            append("Here is what your FinSight data shows:\n")
            append("- Income: ").append(income ?: "not tracked").append('\n')
            if (categories.isEmpty()) {
                append("- Expenses: ").append(expenses.firstOrNull() ?: "none tracked").append('\n')
            } else {
                categories.forEach { (name, written) -> append("- ").append(name).append(": ").append(written).append('\n') }
                append("- Total expenses: ").append(currency).append(plain(totalExpense)).append('\n')
            }
            append("- Savings: ").append(savings ?: "not tracked").append('\n')
            categories.filter { question.contains(it.first, ignoreCase = true) }.forEach { (name, written, amount) ->
                append("\nOn ").append(name).append(" you spent ").append(written).append(", ").append(share(amount)).append("% of your spending.")
            }
            categories.maxByOrNull { it.third }?.let { (name, written, amount) ->
                append("\n").append(name).append(" is your largest expense at ").append(written)
                    .append(" (").append(share(amount)).append("% of spending).")
            }
            if (incomeValue != null && incomeValue > 0 && savingsValue != null) {
                append("\nYou are keeping ").append("%.1f".format(Locale.US, savingsValue * 100 / incomeValue)).append("% of your income.")
            }
            append("\n\nThis is for educational purposes only, not professional financial advice.")
        }
    }

    // DeepAI text generator: sentences written from the "Key: value" lines of the prompt.
    private fun deepAiText(exchange: HttpExchange) {
        // The output contains nothing beyond what the prompt's "Key: value" lines state, and the
        // same prompt always gives the same text, whereas DeepAI's text generator writes new text
        // with a language model.
        if (!deepAiAllowed(exchange)) return
        val form = parseQuery(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val prompt = form["text"].orEmpty().trim()
        if (prompt.isEmpty()) {
            sendJson(exchange, 400, mapOf("err" to "The 'text' field is required."))
            return
        }
        sendJson(exchange, 200, mapOf("id" to UUID.randomUUID().toString(), "output" to textFromPrompt(prompt)))
    }

    private fun textFromPrompt(prompt: String): String {
        val facts = prompt.lines().mapNotNull { raw ->
            val line = raw.trim()
            val key = line.substringBefore(":", "").trim()
            val value = line.substringAfter(":", "").trim()
            if (key.isEmpty() || value.isEmpty() || key.length > 40) null else key to value
        }
        val figures = facts.filter { (_, value) -> value.any { it.isDigit() } }
        val details = facts.filter { (_, value) -> value.none { it.isDigit() } }
        if (figures.isEmpty() && details.isEmpty()) {
            return "Noted: ${prompt.lines().first().trim()}"
        }
        return buildString {
            if (figures.isNotEmpty()) {
                append("The figures show ")
                append(figures.joinToString("; ") { (key, value) -> "${key.lowercase()} at $value" })
                append(".")
            }
            if (details.isNotEmpty()) {
                if (isNotEmpty()) append(" ")
                append(details.joinToString(", ") { (key, value) -> "${key.replaceFirstChar { it.uppercase() }}: $value" })
                append(".")
            }
            val amounts = figures.filter { !it.second.endsWith("%") }.mapNotNull { (key, value) -> firstNumber(value)?.let { Triple(key, value, it) } }
            if (amounts.size > 1) {
                val top = amounts.maxBy { it.third }
                append(" The largest of these is ${top.first.lowercase()} at ${top.second}.")
            }
        }
    }

    // DeepAI super-resolution: the "image" part upscaled 2x (bicubic) and kept for download.
    private fun deepAiSuperResolution(exchange: HttpExchange) {
        if (!deepAiAllowed(exchange)) return
        val boundary = exchange.requestHeaders.getFirst("Content-Type")
            ?.split(";")?.map { it.trim() }?.firstOrNull { it.startsWith("boundary=") }
            ?.removePrefix("boundary=")?.trim('"')
        val imageBytes = boundary?.let { multipartPart(exchange.requestBody.readBytes(), it, "image") }
        val source = imageBytes?.let { ImageIO.read(ByteArrayInputStream(it)) }
        if (source == null) {
            sendJson(exchange, 400, mapOf("err" to "The 'image' part is missing or is not a readable image."))
            return
        }
        // This is plain bicubic interpolation, where DeepAI's torch-srgan runs a trained
        // super-resolution network. The result is always a JPEG at exactly twice the width and
        // height.
        val scaled = BufferedImage(source.width * 2, source.height * 2, BufferedImage.TYPE_INT_RGB)
        scaled.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            color = Color.WHITE
            fillRect(0, 0, scaled.width, scaled.height)
            drawImage(source, 0, 0, scaled.width, scaled.height, null)
            dispose()
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(scaled, "jpg", out)
        val id = UUID.randomUUID().toString()
        // Images are held in memory for as long as this server object lives. They are served from
        // this server's own base URL rather than from DeepAI's file host.
        files[id] = out.toByteArray()
        sendJson(exchange, 200, mapOf("id" to id, "output_url" to "${baseUrl}files/$id.jpg"))
    }

    private fun servedFile(exchange: HttpExchange) {
        val bytes = files[exchange.requestURI.path.removePrefix("/files/").removeSuffix(".jpg")]
        if (bytes == null) {
            sendText(exchange, 404, "Not found")
            return
        }
        exchange.responseHeaders.set("Content-Type", "image/jpeg")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun deepAiAllowed(exchange: HttpExchange): Boolean {
        // Any non-blank api-key is accepted here, whereas DeepAI rejects a key that does not
        // belong to an account.
        if (exchange.requestHeaders.getFirst("api-key").isNullOrBlank()) {
            sendJson(exchange, 401, mapOf("status" to "Please provide an api-key header."))
            return false
        }
        if (deepAiCreditsExhausted) {
            sendJson(exchange, 402, mapOf("status" to "Out of credits. Please add credits to your account."))
            return false
        }
        return true
    }

    /** The body of the form-data part with this name, or null. */
    private fun multipartPart(body: ByteArray, boundary: String, name: String): ByteArray? {
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val headerEnd = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val partStart = start + delimiter.size + 2
            val next = indexOf(body, delimiter, partStart)
            if (next < 0) return null
            val headersEnd = indexOf(body, headerEnd, partStart)
            if (headersEnd in partStart until next) {
                val headers = String(body, partStart, headersEnd - partStart, Charsets.ISO_8859_1)
                if (Regex("name=\"?${Regex.escape(name)}\"?(;|\\s|$)").containsMatchIn(headers)) {
                    // The part's data ends with the CRLF that comes before the next delimiter.
                    return body.copyOfRange(headersEnd + headerEnd.size, next - 2)
                }
            }
            start = next
        }
        return null
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..haystack.size - needle.size) {
            for (j in needle.indices) {
                if (haystack[i + j] != needle[j]) continue@outer
            }
            return i
        }
        return -1
    }

    // WolframAlpha short answers: plain text, 501 when the input is not understood.
    private fun wolframResult(exchange: HttpExchange) {
        val params = parseQuery(exchange.requestURI.rawQuery.orEmpty())
        when {
            // Any non-blank appid is accepted here, whereas WolframAlpha rejects an appid it has
            // not issued.
            params["appid"].isNullOrBlank() -> sendText(exchange, 403, "Error 1: Invalid appid")
            params["i"].isNullOrBlank() -> sendText(exchange, 400, "No input. Please specify the input using the 'i' query parameter.")
            else -> {
                val answer = WolframEvaluator.answer(params.getValue("i"))
                if (answer == null) {
                    sendText(exchange, 501, "Wolfram|Alpha did not understand your input")
                } else {
                    sendText(exchange, 200, answer)
                }
            }
        }
    }

    private fun parseQuery(query: String): Map<String, String> =
        query.split("&").filter { it.isNotEmpty() }.associate { pair ->
            URLDecoder.decode(pair.substringBefore("="), "UTF-8") to URLDecoder.decode(pair.substringAfter("=", ""), "UTF-8")
        }

    private fun firstNumber(text: String): Double? =
        Regex("-?\\d[\\d,]*(\\.\\d+)?").find(text)?.value?.replace(",", "")?.toDoubleOrNull()

    private fun plain(value: Double): String =
        if (value == Math.rint(value)) value.toLong().toString() else "%.2f".format(Locale.US, value)

    private fun wordCount(text: String): Int = text.split(Regex("\\s+")).count { it.isNotEmpty() }

    private fun sendJson(exchange: HttpExchange, status: Int, body: Map<String, Any?>) {
        val bytes = jsonAdapter.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun sendText(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
