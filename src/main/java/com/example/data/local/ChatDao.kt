/*
 * Room DAO for per-user chat history, read oldest first as a live Flow. It also upserts, clears a
 * user's messages, removes only pending placeholders, and adopts ownerless rows.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.ChatMessage
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    /**
     * Chronological order for display, with id ASC keeping insertion order within one millisecond.
     */
    @Query("SELECT * FROM chat_messages WHERE userId = :userId ORDER BY timestamp ASC, id ASC")
    fun getAllMessages(userId: String): Flow<List<ChatMessage>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: ChatMessage): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAllMessages(messages: List<ChatMessage>)

    @Query("DELETE FROM chat_messages WHERE userId = :userId")
    suspend fun deleteAllMessages(userId: String)

    /**
     * Removes only rows flagged isAnalyzing, leaving the user's real messages in place.
     */
    @Query("DELETE FROM chat_messages WHERE userId = :userId AND isAnalyzing = 1")
    suspend fun deleteAnalyzingMessages(userId: String)

    /** Gives messages stored without a user to this user. */
    @Query("UPDATE chat_messages SET userId = :userId WHERE userId = ''")
    suspend fun claimLegacyMessages(userId: String)
}
