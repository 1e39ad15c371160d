package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity for the calculator history.
 */
@Entity(tableName = "calculations")
data class Calculation(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val userId: String = "",
    val type: String,
    val inputs: String,
    val result: String,
    val date: String,
    val time: String,
    val timestamp: Long = System.currentTimeMillis()
)
