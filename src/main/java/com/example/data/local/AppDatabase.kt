/*
 * Room database over four entity tables, exposing one DAO per table and the migration from version
 * 3 to 4.
 */
package com.example.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.data.model.Budget
import com.example.data.model.Calculation
import com.example.data.model.ChatMessage
import com.example.data.model.Transaction

/**
 * With exportSchema false, no schema JSON is written. Version 4 must match the highest migration
 * target.
 */
@Database(
    entities = [Transaction::class, ChatMessage::class, Budget::class, Calculation::class],
    version = 4,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun transactionDao(): TransactionDao
    abstract fun chatDao(): ChatDao
    abstract fun budgetDao(): BudgetDao
    abstract fun calculationDao(): CalculationDao

    companion object {
        /**
         * Version 4 added the calculator history table.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Columns and NOT NULL flags must match the Calculation entity, or Room's schema
                // check fails after migrating. It takes effect only when passed to the builder's
                // addMigrations.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `calculations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`userId` TEXT NOT NULL, `type` TEXT NOT NULL, `inputs` TEXT NOT NULL, `result` TEXT NOT NULL, " +
                        "`date` TEXT NOT NULL, `time` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)"
                )
            }
        }
    }
}
