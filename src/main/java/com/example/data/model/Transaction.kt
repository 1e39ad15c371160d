/*
 * Room entity stored in the transactions table; leaving id at 0 lets Room generate the key on
 * insert, and timestamp defaults to creation time.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "transactions")
data class Transaction(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val userId: String = "", // Associated user
    val title: String,
    val amount: Double,
    val category: String,
    val date: String,
    val timestamp: Long = System.currentTimeMillis(),
    val note: String = "",
    val paymentMethod: String = "Visa"
)
