package com.evsalio.app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.evsalio.app.data.AppDb
import com.evsalio.app.data.PaymentEntity
import com.evsalio.app.data.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Uploads pending payments to the paired server in size-limited batches. */
object Sync {
    const val MAX_ROWS = 50
    const val MAX_CHARS = 200_000

    // One sync at a time, so a capture's auto-sync and Sync now never send the same row twice.
    private val lock = Mutex()

    /** Sends every pending row once and returns a line saying how it went. */
    suspend fun run(ctx: Context): String = withContext(Dispatchers.IO) {
        lock.withLock {
            val prefs = Prefs(ctx)
            if (!prefs.paired) return@withLock "Not paired: nothing was sent"
            if (prefs.wifiOnly && !onWifi(ctx)) {
                return@withLock "Wi-Fi only is on and this phone is not on Wi-Fi: nothing was sent"
                    .also { prefs.lastSyncError = it }
            }
            val dao = AppDb.get(ctx).payments()
            var sent = 0
            var failed = 0
            var error: String? = null
            for (chunk in dao.pendingIds(1_000).chunked(MAX_ROWS)) {
                for (batch in batches(dao.getMany(chunk))) {
                    val result = runCatching { ServerApi.upload(prefs.server, prefs.token, prefs.deviceUid, batch) }
                    val accepted = result.getOrDefault(emptySet())
                    val why = result.exceptionOrNull()?.let { it.message ?: it.toString() } ?: "Not accepted by the server"
                    val now = System.currentTimeMillis()
                    for (p in batch) {
                        if (p.id in accepted) {
                            dao.markSynced(p.id, now); sent++
                        } else {
                            dao.markFailed(p.id, why); failed++; error = why
                        }
                    }
                }
            }
            if (failed == 0) prefs.lastSyncAt = System.currentTimeMillis()
            prefs.lastSyncError = if (failed == 0) "" else "$failed not sent: $error"
            when {
                failed > 0 -> "Sent $sent, ${prefs.lastSyncError}"
                sent == 0 -> "Nothing to sync"
                else -> "Sent $sent"
            }
        }
    }

    /** Splits rows so each batch keeps to MAX_CHARS of text; a larger row goes alone. */
    private fun batches(rows: List<PaymentEntity>): List<List<PaymentEntity>> {
        val out = mutableListOf<MutableList<PaymentEntity>>()
        var size = 0
        for (p in rows) {
            val n = p.body.length + p.title.length
            if (out.isEmpty() || size + n > MAX_CHARS) { out.add(mutableListOf()); size = 0 }
            out.last().add(p); size += n
        }
        return out
    }

    private fun onWifi(ctx: Context): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }
}
