// Stand-in for WolframAlpha's query understanding: arithmetic via exp4j, "X% of Y", currency and US inflation from small fixed tables.
package com.example.standins

import java.math.BigDecimal
import java.math.MathContext
import java.util.Locale
import net.objecthunter.exp4j.ExpressionBuilder
import net.objecthunter.exp4j.function.Function

object WolframEvaluator {
    /** Units of each currency per US dollar (a fixed table, not live rates). */
    private val perUsd = mapOf(
        "USD" to 1.0, "INR" to 83.5, "EUR" to 0.92, "GBP" to 0.79,
        "JPY" to 151.0, "CAD" to 1.36, "AUD" to 1.52
    )

    /** US CPI-U yearly averages (2025 and 2026 are estimates). */
    private val usCpi = mapOf(
        2015 to 237.017, 2016 to 240.007, 2017 to 245.120, 2018 to 251.107,
        2019 to 255.657, 2020 to 258.811, 2021 to 270.970, 2022 to 292.655,
        2023 to 304.702, 2024 to 313.689, 2025 to 322.2, 2026 to 330.3
    )

    private val round = object : Function("round", 1) {
        override fun apply(vararg args: Double): Double = Math.round(args[0]).toDouble()
    }

    private val max = object : Function("max", 2) {
        override fun apply(vararg args: Double): Double = maxOf(args[0], args[1])
    }

    private val convert = Regex("""(?i)^\s*convert\s+(\d+(?:\.\d+)?)\s+([a-z]{3})\s+to\s+([a-z]{3})\s*$""")
    private val percentOf = Regex("""(?i)^\s*(\d+(?:\.\d+)?)\s*%\s*of\s+(\d+(?:\.\d+)?)\s*$""")
    private val inflation = Regex("""(?i)US inflation from (\d{4}) to (\d{4})""")

    /** The short answer for this input, or null when it is not understood. */
    fun answer(input: String): String? {
        convert.matchEntire(input)?.let { match ->
            val (amount, from, to) = match.destructured
            val fromRate = perUsd[from.uppercase()] ?: return null
            val toRate = perUsd[to.uppercase()] ?: return null
            return "%.2f %s".format(Locale.US, amount.toDouble() / fromRate * toRate, to.uppercase())
        }
        percentOf.matchEntire(input)?.let { match ->
            val (rate, amount) = match.destructured
            return plain(rate.toDouble() * amount.toDouble() / 100)
        }
        var expression = input
        for (match in inflation.findAll(input)) {
            val start = usCpi[match.groupValues[1].toInt()] ?: return null
            val end = usCpi[match.groupValues[2].toInt()] ?: return null
            expression = expression.replace(match.value, "(${end / start - 1})")
        }
        val value = try {
            ExpressionBuilder(expression).functions(round, max).build().evaluate()
        } catch (e: RuntimeException) {
            return null
        }
        return if (value.isNaN() || value.isInfinite()) null else plain(value)
    }

    /** Whole numbers print without ".0"; others with up to 10 significant digits. */
    private fun plain(value: Double): String =
        BigDecimal(value).round(MathContext(10)).stripTrailingZeros().toPlainString()
}
