package com.example.data.model

import androidx.room.Entity

/**
 * Room entity, one row per user and category.
 */
@Entity(tableName = "budgets", primaryKeys = ["userId", "category"])
data class Budget(
    val userId: String = "",
    val category: String,
    val limitAmount: Double,
    val spentAmount: Double = 0.0
)
