/*
 * Provides a single process-wide Room database for payments, built lazily under double-checked
 * locking; fallbackToDestructiveMigration drops stored rows whenever the schema version changes.
 */
package com.evsalio.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [PaymentEntity::class], version = 1, exportSchema = false)
abstract class AppDb : RoomDatabase() {
    abstract fun payments(): PaymentDao

    companion object {
        @Volatile private var inst: AppDb? = null
        fun get(ctx: Context): AppDb = inst ?: synchronized(this) {
            inst ?: Room.databaseBuilder(ctx.applicationContext, AppDb::class.java, "evsalio.db")
                .fallbackToDestructiveMigration()
                .build().also { inst = it }
        }
    }
}
