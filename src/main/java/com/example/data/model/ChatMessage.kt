package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity. role is "user" or "assistant"; isAnalyzing marks the placeholder shown while a
 * reply is pending.
 */
@Entity(tableName = "chat_messages")
data class ChatMessage(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val userId: String = "",
    val role: String,
    val content: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isAnalyzing: Boolean = false
)
