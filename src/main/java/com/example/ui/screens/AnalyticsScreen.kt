/*
 * Analytics screen built from FinanceViewModel aggregates: a monthly spending bar chart, savings
 * rate and trend, a per-category breakdown, and buttons that request AI reports from
 * DeepAiViewModel. Bars are scaled against the largest month, so the tallest is always 120 dp.
 * DeepAiViewModel's text state is cleared once when the screen enters composition, then shows
 * loading, error and report text for whichever report ran last. A bottom row forwards to the other
 * screens through callbacks.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.analytics.AnalyticsManager
import com.example.ui.components.ScreenColumn
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.DarkSurfaceContainerHighest
import com.example.ui.theme.PrimaryPurple
import com.example.ui.theme.SecondaryTeal
import com.example.ui.theme.TertiaryRose
import com.example.ui.viewmodel.DeepAiViewModel
import com.example.ui.viewmodel.FinanceViewModel
import com.example.ui.viewmodel.LoadingState

/**
 * File-private, so only code in this file can create these points.
 */
private data class AnalyticsTrendPoint(
    val label: String,
    val amount: Double,
    val isActive: Boolean
)

/**
 * Pure UI: all figures arrive already computed from the view model flows, and navigation is handed
 * to the callbacks.
 */
@Composable
fun AnalyticsScreen(
    viewModel: FinanceViewModel,
    deepAiViewModel: DeepAiViewModel,
    onBack: () -> Unit,
    onDashboardClick: () -> Unit,
    onChatClick: () -> Unit,
    onScanClick: () -> Unit,
    onProfileClick: () -> Unit
) {
    val monthly by viewModel.monthlySpendingData.collectAsState()
    val breakdown by viewModel.categoryBreakdown.collectAsState()
    val savingsRate by viewModel.savingsRate.collectAsState()
    val trend by viewModel.trendPercentage.collectAsState()
    val topCategory by viewModel.topCategoryName.collectAsState()
    val symbol by viewModel.currencySymbol.collectAsState()
    val aiState by deepAiViewModel.uiState.collectAsState()

    // The text state is shared with the add-expense screen, so a description written there is
    // not shown here as a report.
    LaunchedEffect(Unit) { deepAiViewModel.clearGeneratedText() }

    // The last month is highlighted when no month is marked active.
    val points = monthly.mapIndexed { index, month ->
        AnalyticsTrendPoint(month.month, month.expense, month.isActive || index == monthly.lastIndex)
    }
    /**
     * The fallback of 1.0 covers an empty list and all-nonpositive amounts, which avoids dividing
     * by zero. For example, amounts 200, 500 and 350 give max 500 and bar heights of 48, 120 and
     * 84 dp.
     */
    val maxAmount = points.maxOfOrNull { it.amount }?.takeIf { it > 0 } ?: 1.0

    ScreenColumn(title = "Analytics", onBack = onBack, spacing = 16.dp) {
        AnalyticsCard("Monthly spending") {
            // The empty message appears above an empty Row, which still composes with no bars.
            if (points.isEmpty()) {
                Text("No transactions yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Bottom
            ) {
                points.forEach { point ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // "%.0f" rounds, so 349.6 is labelled "350".
                        Text("$symbol${"%.0f".format(point.amount)}", style = MaterialTheme.typography.labelSmall)
                        Box(
                            modifier = Modifier
                                .width(24.dp)
                                .height((120 * point.amount / maxAmount).dp.coerceAtLeast(2.dp))
                                .background(
                                    if (point.isActive) PrimaryPurple else DarkSurfaceContainerHighest,
                                    RoundedCornerShape(4.dp)
                                )
                        )
                        Text(point.label, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }

        AnalyticsCard("Overview") {
            // savingsRate is shown as a percentage value as-is, not multiplied by 100.
            Text("Savings rate: ${"%.1f".format(savingsRate)}%", color = SecondaryTeal)
            // Format already adds the minus sign, so only non-negative values get a "+". For
            // example, 12.34 gives "+12.3%", 0 gives "+0.0%" and -5 gives "-5.0%". A rise is
            // rose-colored, and zero or a fall is teal.
            Text(
                "Trend: ${if (trend >= 0) "+" else ""}${"%.1f".format(trend)}% vs last month",
                color = if (trend > 0) TertiaryRose else SecondaryTeal
            )
        }

        AnalyticsCard("Category breakdown") {
            if (breakdown.isEmpty()) {
                Text("No expenses yet", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            breakdown.forEach { item ->
                val color = Color(android.graphics.Color.parseColor(item.colorHex))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(12.dp).background(color, CircleShape))
                    Text(item.category, modifier = Modifier.padding(start = 8.dp).weight(1f))
                    // percentage is a fraction from 0 to 1. It is multiplied by 100 for the label,
                    // so 0.256 shows "26%", while the progress bar takes the raw fraction.
                    Text("$symbol${"%.2f".format(item.amount)}  ${"%.0f".format(item.percentage * 100)}%")
                }
                LinearProgressIndicator(
                    progress = { item.percentage },
                    modifier = Modifier.fillMaxWidth(),
                    color = color,
                    trackColor = DarkSurfaceContainerHighest
                )
            }
        }

        AnalyticsCard("AI reports") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The analytics event is logged before the request, so it is recorded even if
                // generation later fails.
                Button(onClick = {
                    AnalyticsManager.logReportGenerated("expense_summary")
                    deepAiViewModel.generateExpenseSummary(breakdown.map { it.category to it.amount }, symbol)
                }) { Text("Expense summary") }
                Button(onClick = {
                    AnalyticsManager.logReportGenerated("monthly_story")
                    deepAiViewModel.generateMonthlyFinancialStory(
                        currentMonthExpense = monthly.lastOrNull()?.expense ?: 0.0,
                        previousMonthExpense = monthly.getOrNull(monthly.lastIndex - 1)?.expense ?: 0.0,
                        savingsRate = savingsRate,
                        topCategory = topCategory,
                        currencySymbol = symbol
                    )
                }) { Text("Monthly story") }
            }
            if (aiState.textState == LoadingState.Loading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }
            // Shown whenever errorMessage is non-null, independent of textState.
            aiState.errorMessage?.let { Text(it, color = TertiaryRose) }
            if (aiState.text.isNotBlank()) {
                Text(aiState.text)
            }
        }

        Spacer(Modifier.height(8.dp))
        // Each button only invokes its callback; the caller performs the navigation.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            TextButton(onClick = onDashboardClick) { Text("Dashboard") }
            TextButton(onClick = onChatClick) { Text("Chat") }
            TextButton(onClick = onScanClick) { Text("Scan") }
            TextButton(onClick = onProfileClick) { Text("Profile") }
        }
    }
}

/**
 * Titled card whose content runs inside a Column with 8 dp spacing, so children stack vertically
 * even without ColumnScope.
 */
@Composable
private fun AnalyticsCard(title: String, content: @Composable () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = DarkSurface), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}
