package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.Budget
import kotlinx.coroutines.flow.Flow

@Dao
interface BudgetDao {
    @Query("SELECT * FROM budgets WHERE userId = :userId ORDER BY category")
    fun getAllBudgets(userId: String): Flow<List<Budget>>

    /** A budget is keyed by user and category, so inserting a changed copy replaces the row. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBudget(budget: Budget)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAllBudgets(budgets: List<Budget>)

    @Query("DELETE FROM budgets WHERE userId = :userId")
    suspend fun deleteAllBudgets(userId: String)

    /** Gives budgets stored without a user to this user; the user's own row wins a clash. */
    @Query("UPDATE OR IGNORE budgets SET userId = :userId WHERE userId = ''")
    suspend fun claimLegacyBudgets(userId: String)
}
