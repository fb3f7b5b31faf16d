/*
 * Stores one captured payment with its raw text, parsed amount, payer and reference, and sync
 * bookkeeping.
 */
package com.evsalio.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique dedupeKey index makes the IGNORE insert skip repeats, returning -1 rather than a new
 * id.
 */
@Entity(
    tableName = "payments",
    indices = [Index(value = ["dedupeKey"], unique = true), Index("synced"), Index("eventTime")]
)
data class PaymentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val source: String,
    val pkg: String,
    val title: String,
    val body: String,
    val amount: Double?,
    val payer: String?,
    val ref: String?,
    val eventTime: Long,
    val dedupeKey: String,
    val synced: Boolean = false,
    val syncedAt: Long? = null,
    val attempts: Int = 0,
    val lastError: String? = null
)
