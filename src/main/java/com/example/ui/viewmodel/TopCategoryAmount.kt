package com.example.ui.viewmodel

/**
 * Returns the top category amount, or 0.0 if there are no categories.
 */
private fun topCategoryAmount(cats: List<CategorySpending>): Double {
    // The first entry is treated as the top, so list order matters.
    return cats.firstOrNull()?.amount ?: 0.0
}
