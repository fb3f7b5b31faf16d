package com.evsalio.app

import android.content.Context
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.evsalio.app.core.ServerApi
import com.evsalio.app.data.AppDb
import com.evsalio.app.data.PaymentEntity
import com.evsalio.app.data.Prefs
import kotlinx.coroutines.runBlocking
import StubServer

val ctx: Context get() = ApplicationProvider.getApplicationContext()
val dao get() = AppDb.get(ctx).payments()

/** Robolectric gives each test a new Application; these singletons would keep an earlier one. */
fun resetSingletons() = listOf(AppDb::class.java to "inst", AndroidViewModelFactory::class.java to "_instance").forEach { (c, f) ->
    c.getDeclaredField(f).run {
        isAccessible = true
        (get(null) as? AppDb)?.close()
        set(null, null)
    }
}

/** Pairs this phone with [server] as the Pair screen would, and keeps the result in Prefs. */
fun pairWith(server: StubServer) {
    val prefs = Prefs(ctx)
    val p = ServerApi.pair(server.url(), server.newCode(), prefs.deviceName, prefs.deviceUid)
    prefs.server = server.url(); prefs.token = p.token; prefs.tenantName = p.tenant
}

fun store(payer: String, amount: Double, synced: Boolean = false, body: String = "₹$amount received from $payer"): Long =
    runBlocking {
        dao.insert(PaymentEntity(source = "notification", pkg = "com.phonepe.app", title = "", body = body, amount = amount,
            payer = payer, ref = null, eventTime = System.currentTimeMillis(), dedupeKey = body))
            .also { if (synced) dao.markSynced(it, System.currentTimeMillis()) }
    }
