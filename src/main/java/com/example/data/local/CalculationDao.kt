/*
 * Room DAO for per-user calculator history: a live newest-first query, single and bulk upserts, a
 * per-user wipe, and adoption of ownerless rows.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.Calculation
import kotlinx.coroutines.flow.Flow

@Dao
interface CalculationDao {
    /**
     * Rows in the same millisecond fall back to id DESC, so the later insert lists first.
     */
    @Query("SELECT * FROM calculations WHERE userId = :userId ORDER BY timestamp DESC, id DESC")
    fun getCalculations(userId: String): Flow<List<Calculation>>

    /**
     * Returns the new row id. An id of 0 lets SQLite assign one, while an existing id is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCalculation(calculation: Calculation): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAllCalculations(calculations: List<Calculation>)

    @Query("DELETE FROM calculations WHERE userId = :userId")
    suspend fun deleteAllCalculations(userId: String)

    /** Gives calculations stored without a user to this user. */
    @Query("UPDATE calculations SET userId = :userId WHERE userId = ''")
    suspend fun claimLegacyCalculations(userId: String)
}
