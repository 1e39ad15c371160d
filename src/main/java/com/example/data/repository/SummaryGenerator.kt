/*
 * Builds text about a month's spending in two forms: prompt strings meant for a text generator,
 * and finished summaries composed locally without one. Each prompt builder has a local counterpart
 * taking the same arguments, covering a category summary, a single-expense description and a
 * month-over-month story. The functions keep no state and only format their inputs, so they can be
 * called in any order. Both story functions compute percent change the same way, treating a zero
 * or negative previous month as 0% change.
 */
package com.example.data.repository

import kotlin.math.abs

object SummaryGenerator {

    fun expenseSummaryPrompt(
        monthlyExpenses: List<Pair<String, Double>>,
        currencySymbol: String
    ): String {
        // Categories are listed largest amount first with two decimals, so ("Food", 1200.5) with
        // "$" becomes "Food: $1200.50".
        val lines = monthlyExpenses
            .sortedByDescending { it.second }
            .joinToString("\n") { "${it.first}: $currencySymbol${"%.2f".format(it.second)}" }
        return """
            Write a professional monthly expense summary for FinSight AI.
            Include total spending, highest spending categories, money-saving tips, and important observations.
            Keep it concise, practical, and formatted with short headings.
            Currency: $currencySymbol
            Monthly expenses:
            $lines
        """.trimIndent()
    }

    fun expenseDescriptionPrompt(
        amount: String,
        category: String,
        merchant: String,
        currencySymbol: String
    ): String {
        return """
            Generate one concise expense description for a finance app.
            Use a professional tone and return only the description sentence.
            Amount: $currencySymbol$amount
            Category: $category
            Merchant: $merchant
        """.trimIndent()
    }

    fun monthlyStoryPrompt(
        currentMonthExpense: Double,
        previousMonthExpense: Double,
        savingsRate: Double,
        topCategory: String,
        currencySymbol: String
    ): String {
        // Percent change against the previous month, guarded so a non-positive previous month
        // yields 0.0 instead of dividing by zero; 1100 against 1000 gives 10.0, printed as
        // "10.0%".
        val change = if (previousMonthExpense > 0) {
            ((currentMonthExpense - previousMonthExpense) / previousMonthExpense) * 100
        } else 0.0

        return """
            Write a natural-language monthly financial story for FinSight AI.
            Mention spending change, highest category, savings progress, and one action item.
            Keep it under 120 words.
            Current month spending: $currencySymbol${"%.2f".format(currentMonthExpense)}
            Previous month spending: $currencySymbol${"%.2f".format(previousMonthExpense)}
            Spending change: ${"%.1f".format(change)}%
            Savings rate: ${"%.1f".format(savingsRate)}%
            Highest category: $topCategory
        """.trimIndent()
    }

    fun localExpenseSummary(
        monthlyExpenses: List<Pair<String, Double>>,
        currencySymbol: String
    ): String {
        // Sorting descending lets the first two entries serve as the top categories; an empty list
        // leaves both top and second null, and a single entry leaves only second null.
        val sorted = monthlyExpenses.sortedByDescending { it.second }
        val total = sorted.sumOf { it.second }
        val top = sorted.firstOrNull()
        val second = sorted.drop(1).firstOrNull()

        val savingsTip = if (top != null) {
            // Suggested saving is 15% of the largest category, rounded to whole units, so 2000
            // becomes "300".
            val reduction = top.second * 0.15
            "Suggestion:\nReduce ${top.first} expenses by 15% to save about $currencySymbol${"%.0f".format(reduction)} next month."
        } else {
            "Suggestion:\nAdd more expenses to unlock category-specific saving tips."
        }

        val highSpending = buildString {
            append("Highest spending:\n")
            if (top != null) append("${top.first} $currencySymbol${"%.0f".format(top.second)}")
            if (second != null) append("\n${second.first} $currencySymbol${"%.0f".format(second.second)}")
            // Reached only for an empty list, where the fallback follows the heading instead of
            // any category lines.
            if (top == null) append("No category spending recorded yet.")
        }

        // Gives the observation sentence a subject even when no categories exist.
        val topName = top?.first ?: "Spending"

        return """
            Professional Summary:
            You spent $currencySymbol${"%.0f".format(total)} this month.

            $highSpending

            Important observations:
            $topName is your main focus area for this period.

            $savingsTip
        """.trimIndent()
    }

    fun localExpenseDescription(
        amount: String,
        category: String,
        merchant: String,
        currencySymbol: String
    ): String {
        // Blank merchant or category text is replaced with generic words so the sentence still
        // reads naturally.
        val cleanMerchant = merchant.ifBlank { "merchant" }
        val cleanCategory = category.ifBlank { "expense" }
        return "Recorded $currencySymbol$amount spent at $cleanMerchant under $cleanCategory for monthly budget tracking."
    }

    fun localMonthlyStory(
        currentMonthExpense: Double,
        previousMonthExpense: Double,
        savingsRate: Double,
        topCategory: String,
        currencySymbol: String
    ): String {
        val change = if (previousMonthExpense > 0) {
            ((currentMonthExpense - previousMonthExpense) / previousMonthExpense) * 100
        } else 0.0
        // A change of exactly zero, including the case with no previous month, is worded as
        // "increased"; abs keeps the sign out of the number, so 900 against 1000 reads "decreased
        // by 10.0%".
        val direction = if (change >= 0) "increased" else "decreased"

        return "This month your spending $direction by ${"%.1f".format(abs(change))}%. " +
            "Total expenses are $currencySymbol${"%.0f".format(currentMonthExpense)}. " +
            "$topCategory remains your highest category, while your savings rate is ${"%.1f".format(savingsRate)}%. " +
            "Keep discretionary spending controlled to improve next month's savings."
    }
}
