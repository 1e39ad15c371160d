package com.example.ui.viewmodel

/**
 * Returns the top category name, or "None" if there is none.
 */
private fun topCategoryName(cats: List<CategorySpending>): String {
    // The first entry is treated as the top, so list order matters.
    return cats.firstOrNull()?.category ?: "None"
}
