/*
 * Declares the Room queries over the payments table: reactive list and count flows, one-shot
 * reads, and writes that move rows between pending and synced. pendingIds and observePending both
 * return the oldest unsynced rows first, and markSynced or markFailed record each row's outcome.
 */
package com.evsalio.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

// List projection: the full body is never read for lists. SQLite truncates it to a
// 240-char `preview` and reports its full size as `bodyLen`, keeping list rows small.
private const val COLS = "id, source, pkg, title, substr(body,1,240) AS preview, length(body) AS bodyLen, amount, payer, ref, eventTime, synced, attempts, lastError"

@Dao
interface PaymentDao {
    // Reactive lists (return lightweight rows without the full body).
    @Query("SELECT $COLS FROM payments ORDER BY eventTime DESC LIMIT 250") fun observeAll(): Flow<List<PaymentRow>>
    /**
     * Pending rows are listed oldest first, matching pendingIds, while the all and synced lists
     * show newest first; each stops at 250 rows.
     */
    @Query("SELECT $COLS FROM payments WHERE synced = 0 ORDER BY eventTime ASC LIMIT 250") fun observePending(): Flow<List<PaymentRow>>
    @Query("SELECT $COLS FROM payments WHERE synced = 1 ORDER BY eventTime DESC LIMIT 250") fun observeSynced(): Flow<List<PaymentRow>>
    /**
     * With three rows of which one is synced, this emits Counts(3, 2, 1), and it emits again
     * whenever the payments table changes.
     */
    @Query("SELECT COUNT(*) AS total, SUM(CASE WHEN synced = 0 THEN 1 ELSE 0 END) AS pending, SUM(CASE WHEN synced = 1 THEN 1 ELSE 0 END) AS synced FROM payments")
    fun observeCounts(): Flow<Counts?>

    // One-shot reads.
    @Query("SELECT * FROM payments WHERE id IN (:ids)") suspend fun getMany(ids: List<Long>): List<PaymentEntity>
    @Query("SELECT id FROM payments WHERE synced = 0 ORDER BY eventTime ASC LIMIT :limit") suspend fun pendingIds(limit: Int): List<Long>
    @Query("SELECT * FROM payments WHERE id = :id") suspend fun get(id: Long): PaymentEntity?

    // Writes.
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insert(p: PaymentEntity): Long
    /**
     * Clears lastError but keeps attempts, so a synced row still records how many failures
     * preceded it.
     */
    @Query("UPDATE payments SET synced = 1, syncedAt = :at, lastError = NULL WHERE id = :id") suspend fun markSynced(id: Long, at: Long)
    /**
     * Increments attempts and overwrites lastError; synced stays 0, so the row remains pending.
     */
    @Query("UPDATE payments SET attempts = attempts + 1, lastError = :err WHERE id = :id") suspend fun markFailed(id: Long, err: String?)
    /**
     * Returns rows to their just-inserted sync state so they queue again.
     */
    @Query("UPDATE payments SET synced = 0, syncedAt = NULL, lastError = NULL, attempts = 0 WHERE id IN (:ids)") suspend fun markPending(ids: List<Long>)
    @Query("DELETE FROM payments WHERE id IN (:ids)") suspend fun delete(ids: List<Long>)
    /**
     * Returns the number of rows removed.
     */
    @Query("DELETE FROM payments WHERE synced = 1") suspend fun deleteSynced(): Int
    @Query("DELETE FROM payments") suspend fun deleteAll(): Int
}
