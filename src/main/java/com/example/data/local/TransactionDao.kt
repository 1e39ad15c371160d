/*
 * Room DAO for a user's transactions: a live newest-first list, upserts, adoption of ownerless
 * rows, and deletion by id or by user.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface TransactionDao {
    /**
     * Ties on timestamp are broken by id DESC, so the later insert comes first.
     */
    @Query("SELECT * FROM transactions WHERE userId = :userId ORDER BY timestamp DESC, id DESC")
    fun getAllTransactions(userId: String): Flow<List<Transaction>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTransaction(transaction: Transaction): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAllTransactions(transactions: List<Transaction>)

    /** Gives rows stored without a user to this user. */
    @Query("UPDATE transactions SET userId = :userId WHERE userId = ''")
    suspend fun claimLegacyTransactions(userId: String)

    /**
     * Matches on id alone, so no userId check is applied.
     */
    @Query("DELETE FROM transactions WHERE id = :id")
    suspend fun deleteTransactionById(id: Int)

    @Query("DELETE FROM transactions WHERE userId = :userId")
    suspend fun deleteAllTransactions(userId: String)
}
