package com.evsalio.app.core

import android.content.Context
import com.evsalio.app.data.AppDb
import com.evsalio.app.data.PaymentEntity
import com.evsalio.app.data.Prefs
import java.security.MessageDigest

/** Where both capture paths meet: filters by the user's settings, parses, stores, then syncs. */
object Capture {
    /**
     * [source] is "notification" (with the posting app as [pkg]) or "sms" (with the sender as
     * [pkg]). Returns the new row's id, or null when nothing was stored.
     */
    suspend fun ingest(ctx: Context, source: String, pkg: String, title: String, body: String, ts: Long): Long? {
        val prefs = Prefs(ctx)
        val fromApp = source != "sms"
        if (fromApp && (!prefs.captureNotif || pkg !in prefs.watchedPackages())) return null
        if (!fromApp && !prefs.captureSms) return null
        val p = Parser.parse(title, body, prefs.customKeywords)
        if (!p.isCredit && !(fromApp && prefs.keepAllFromWatched)) return null
        // The same text from the same source gives the same key, so a notification posted again
        // hits the unique index and insert's IGNORE returns -1.
        val key = MessageDigest.getInstance("SHA-256").digest("$source|$pkg|$title|$body".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val id = AppDb.get(ctx).payments().insert(
            PaymentEntity(
                source = source, pkg = pkg, title = title, body = body, amount = p.amount,
                payer = p.payer, ref = p.ref, eventTime = ts, dedupeKey = key,
            )
        )
        if (id == -1L) return null
        if (prefs.autoSync && prefs.paired) Sync.run(ctx)
        return id
    }
}
