/*
 * Orders category spending by amount, largest first, by comparing b's amount to a's.
 */
package com.example.ui.viewmodel

import java.util.Comparator

internal class SpendingDescendingComparator : Comparator<CategorySpending> {
    override fun compare(a: CategorySpending, b: CategorySpending): Int = compareValues(b.amount, a.amount)
}
