package com.evsalio.app

import com.evsalio.app.core.Capture
import com.evsalio.app.core.Sync
import com.evsalio.app.data.Counts
import com.evsalio.app.data.Prefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import StubServer

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val server = StubServer(0, "Asha Stores")
    private val prefs = Prefs(ctx)

    @Before fun setUp() = pairWith(server)

    @After fun tearDown() {
        server.stop()
        resetSingletons()
    }

    @Test fun pendingRowsGoInSizeLimitedBatchesAndTurnSynced() {
        // Together the three are over the server's upload limit, so they must go in several batches.
        repeat(3) { store("P$it", 10.0, body = "$it received " + "x".repeat(Sync.MAX_CHARS - 20)) }
        assertEquals("Sent 3", runBlocking { Sync.run(ctx) })
        assertEquals(3, server.payments().size)
        assertEquals(Counts(3, 0, 3), runBlocking { dao.observeCounts().first() })
        assertTrue(prefs.lastSyncAt > 0)
        assertEquals("", prefs.lastSyncError)
    }

    @Test fun refusedTokenLeavesRowsPendingWithTheirError() {
        prefs.token = "revoked"
        val id = store("Asha", 50.0)
        runBlocking { Sync.run(ctx) }
        runBlocking { Sync.run(ctx) }
        val row = runBlocking { dao.get(id)!! }
        assertFalse(row.synced)
        assertEquals(2, row.attempts)
        assertTrue(row.lastError!!, row.lastError!!.contains("invalid token"))
        assertTrue(prefs.lastSyncError.contains("invalid token"))
        assertTrue(server.payments().isEmpty())
    }

    @Test fun wifiOnlySendsNothingOffWifi() {
        prefs.wifiOnly = true
        store("Asha", 50.0)
        assertTrue(runBlocking { Sync.run(ctx) }.startsWith("Wi-Fi only is on"))
        assertTrue(server.payments().isEmpty())
    }

    @Test fun captureSyncsByItselfWhenAutoSyncIsOn() {
        val id = runBlocking { Capture.ingest(ctx, "notification", "com.phonepe.app", "", "Received ₹75 from Asha", 1L) }!!
        assertTrue(runBlocking { dao.get(id)!! }.synced)
        assertEquals("Received ₹75 from Asha", server.payments().single()["body"])
    }
}
