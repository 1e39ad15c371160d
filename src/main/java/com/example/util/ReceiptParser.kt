/*
 * Turns receipt text into a ParsedReceipt by running separate heuristic extractors and filling a
 * default wherever one finds nothing. parse splits the text into trimmed, non-empty lines for the
 * merchant, total and tax extractors, while date, time and receipt number are searched in the raw
 * text. The only dependency between the steps is that the category is chosen from the merchant
 * string already extracted. The object holds only compiled patterns, and each extractor makes its
 * own Matcher on every call.
 */
package com.example.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

object ReceiptParser {

    /**
     * Amounts need a dot and two decimals: "12" and "12.5" never match. Thousands separators are
     * matched, so "1,234.56" is read whole; toAmount drops the commas.
     */
    private val amountPattern: Pattern = Pattern.compile("(?:\\d{1,3}(?:,\\d{3})+|\\d+)\\.\\d{2}")
    /**
     * Day and month order is not interpreted; the first match is returned verbatim. The leading \b
     * stops it matching inside a year-first date, which is left to yearFirstDatePattern.
     */
    private val numericDatePattern: Pattern = Pattern.compile("\\b\\d{1,2}[/\\-.]\\d{1,2}[/\\-.]\\d{2,4}\\b")
    private val yearFirstDatePattern: Pattern = Pattern.compile("\\b\\d{4}[/\\-.]\\d{1,2}[/\\-.]\\d{1,2}\\b")
    /**
     * With CASE_INSENSITIVE, the trailing [a-z]* also accepts full month names in any case, and
     * the comma after the day is optional.
     */
    private val monthNameDatePattern: Pattern = Pattern.compile("\\b(?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)[a-z]*\\s+\\d{1,2},?\\s+\\d{4}\\b", Pattern.CASE_INSENSITIVE)
    private val timePattern: Pattern = Pattern.compile("\\b\\d{1,2}:\\d{2}(?::\\d{2})?\\s*(?:AM|PM|am|pm)?\\b")

    fun parse(text: String): ParsedReceipt {
        // trim also removes a trailing "\r", so text with CRLF line endings splits into the same
        // lines.
        val lines = text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }

        val merchant = extractMerchant(lines)
        val totalAmount = extractTotalAmount(lines)
        val date = extractDate(text)
        val time = extractTime(text)
        val tax = extractTax(lines)
        val receiptNo = extractReceiptNumber(text)
        // Must come after extractMerchant, because the category is matched against the merchant
        // string; "Unknown Merchant" falls through to "Leisure".
        val category = suggestCategory(merchant)

        return ParsedReceipt(
            merchant = merchant,
            totalAmount = totalAmount,
            date = date,
            time = time,
            taxAmount = tax,
            currency = "$", // Default
            receiptNumber = receiptNo,
            suggestedCategory = category
        )
    }

    private fun extractMerchant(lines: List<String>): String {
        // Common known merchants for lookup first
        val knownMerchants = listOf("Starbucks", "Whole Foods", "Walmart", "Target", "Costco", "McDonald's", "McDonalds", "Uber", "Lyft", "Shell", "United Airlines", "Subway", "Amazon", "Kroger", "Home Depot", "Walgreens", "CVS", "Apple", "Google", "Netflix", "Spotify", "Zara", "H&M")
        
        // Line order beats list order: the first line naming any known merchant wins, and within
        // that line the earlier list entry does. Only the header above the first priced line is
        // searched, so an item such as "Apple" is not taken for the merchant.
        for (line in lines.takeWhile { !amountPattern.matcher(it).find() }) {
            for (merchant in knownMerchants) {
                if (line.contains(merchant, ignoreCase = true)) {
                    return merchant
                }
            }
        }

        // Fallback: first of the top five lines that isn't too short and doesn't look like metadata
        val metadataKeywords = listOf("tax", "gst", "total", "tel", "phone", "date", "time", "cashier", "receipt", "invoice", "street", "road", "ave", "http", "www", "inv")
        
        // This fallback reads the first five lines, whether or not they carry prices, and returns
        // the first one that passes all three checks, trimmed but otherwise unchanged.
        for (line in lines.take(5)) {
            val lower = line.lowercase()
            val hasKeyword = metadataKeywords.any { lower.contains(it) }
            // \W already covers whitespace, so this matches lines made only of digits and
            // punctuation, such as a phone number or a row of asterisks.
            val hasDigitOnly = line.matches(Regex("[\\d\\W\\s]+"))
            if (!hasKeyword && !hasDigitOnly && line.length > 2) {
                return line
            }
        }

        // Also the result for empty text, because both loops then have no lines to read.
        return "Unknown Merchant"
    }

    private fun extractTotalAmount(lines: List<String>): Double {
        // Take the largest last amount on lines with a total keyword, skipping subtotals
        val totalKeywords = listOf("grand total", "total due", "net due", "amount due", "total", "charge", "amount")
        
        // Starting at 0.0 means only positive amounts count; a keyword line priced 0.00 leaves
        // total at 0.0 and sends control to the fallback.
        var total = 0.0
        for (line in lines) {
            val lower = line.lowercase()
            val hasKeyword = totalKeywords.any { lower.contains(it) }
            // "subtotal" contains "total", so it has to be excluded explicitly, and the cash
            // handed over ("amount tendered", "amount paid") is not the total either.
            if (hasKeyword && !lower.contains("subtotal") && !lower.contains("sub total") &&
                !lower.contains("tendered") && !lower.contains("amount paid")
            ) {
                val matcher = amountPattern.matcher(line)
                // The last amount on the line is kept, so "Total 2 @ 5.00 10.00" yields 10.00;
                // across lines the largest wins, so "Charge 3.00" and "Amount Due 12.50" give
                // 12.50.
                var lastMatch = ""
                while (matcher.find()) {
                    lastMatch = matcher.group()
                }
                if (lastMatch.isNotEmpty()) {
                    val parsed = lastMatch.toAmount() ?: continue
                    if (parsed > total) total = parsed
                }
            }
        }

        if (total > 0.0) return total

        // Fallback: Find the maximum amount in the entire string list
        val allAmounts = mutableListOf<Double>()
        // This fallback reads every amount on every line, including the subtotal, tax and tendered
        // lines. Example: "Subtotal 18.00" and "Cash 20.00" contain no accepted total line, so the
        // result is 20.00.
        for (line in lines) {
            val matcher = amountPattern.matcher(line)
            while (matcher.find()) {
                val d = matcher.group().toAmount()
                // Amounts of 5000.00 or more are skipped here, though the keyword pass above
                // accepts them.
                if (d != null && d < 5000.0) {
                    allAmounts.add(d)
                }
            }
        }
        // Returns 0.0 when no amount below 5000 exists.
        return allAmounts.maxOrNull() ?: 0.0
    }

    /**
     * Only commas are removed, the thousands separators amountPattern allows: "1,234.56" becomes
     * 1234.56.
     */
    private fun String.toAmount(): Double? = replace(",", "").toDoubleOrNull()

    private fun extractDate(text: String): String {
        // Try date formats
        val monthNameMatch = monthNameDatePattern.matcher(text)
        // A month-name date is preferred over a numeric one, wherever each appears in the text.
        if (monthNameMatch.find()) return monthNameMatch.group()

        val numericMatch = numericDatePattern.matcher(text)
        if (numericMatch.find()) return numericMatch.group()

        val yearFirstMatch = yearFirstDatePattern.matcher(text)
        if (yearFirstMatch.find()) return yearFirstMatch.group()

        // Default to current date
        val sdf = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
        return sdf.format(Date())
    }

    private fun extractTime(text: String): String {
        val matcher = timePattern.matcher(text)
        // Returns the first time in the text with its suffix kept, e.g. "12:30:45pm" whole.
        if (matcher.find()) {
            return matcher.group()
        }
        // Fallback to the time of parsing, again in the default locale.
        val fmt = SimpleDateFormat("hh:mm a", Locale.getDefault())
        return fmt.format(Date())
    }

    private fun extractTax(lines: List<String>): Double {
        val taxKeywords = listOf("tax", "gst", "cgst", "sgst", "vat", "sales tax")
        // The first line with both a tax keyword and an amount decides. Its first amount is
        // returned, so "GST 5% 1.25 of 25.00" yields 1.25 ("5%" has no decimals and is not an
        // amount). Keyword lines without an amount are skipped.
        for (line in lines) {
            val lower = line.lowercase()
            val hasKeyword = taxKeywords.any { lower.contains(it) }
            if (hasKeyword) {
                val matcher = amountPattern.matcher(line)
                if (matcher.find()) {
                    return matcher.group().toAmount() ?: 0.0
                }
            }
        }
        return 0.0
    }

    private fun extractReceiptNumber(text: String): String {
        // The first pattern allows "#" and one of ":", "." or "-" between keyword and value, as in
        // "Receipt #: A1234" giving "A1234"; the second needs whitespace only.
        val patterns = listOf(
            Pattern.compile("(?i)\\b(?:invoice|receipt|inv|rec|trans|ticket)\\b\\s*#?\\s*[:.-]?\\s*([a-zA-Z0-9\\-]+)"),
            Pattern.compile("(?i)\\b(?:invoice|receipt|inv|rec|trans|ticket)\\b\\s+([a-zA-Z0-9\\-]+)")
        )

        for (p in patterns) {
            val m = p.matcher(text)
            // Only the first occurrence per pattern is checked, and a capture of three characters
            // or fewer is rejected: "Inv 12" fails both patterns.
            if (m.find() && m.groupCount() >= 1) {
                val match = m.group(1)
                if (match != null && match.length > 3 && !match.matches(Regex("\\d+\\.\\d+"))) {
                    return match
                }
            }
        }
        // Fixed value returned when neither pattern yields an accepted capture.
        return "REC-98273"
    }

    private fun suggestCategory(merchant: String): String {
        val merchantLower = merchant.lowercase()
        val foodKeywords = listOf("starbucks", "mcdonald", "burger", "coffee", "restaurant", "cafe", "pizza", "food", "dining", "eats", "subway")
        val transportKeywords = listOf("uber", "lyft", "taxi", "airlines", "united", "flight", "railway", "train", "metro", "fuel", "gas", "shell", "mobil", "chevron")
        val shoppingKeywords = listOf("whole foods", "walmart", "target", "costco", "grocery", "groceries", "supermarket", "amazon", "store", "mall", "market", "zara", "h&m")
        val utilityKeywords = listOf("electric", "power", "internet", "water", "bill", "subscription", "netflix", "spotify", "google", "apple")

        // Lists are checked in order and the first hit wins, so "Whole Foods" contains "food" and
        // gets "Food & Drink" before the shopping list is tried.
        return when {
            foodKeywords.any { merchantLower.contains(it) } -> "Food & Drink"
            transportKeywords.any { merchantLower.contains(it) } -> "Transport"
            shoppingKeywords.any { merchantLower.contains(it) } -> "Shopping"
            utilityKeywords.any { merchantLower.contains(it) } -> "Utilities"
            else -> "Leisure"
        }
    }
}
