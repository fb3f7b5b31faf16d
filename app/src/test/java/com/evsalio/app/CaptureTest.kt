package com.evsalio.app

import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import com.evsalio.app.core.Capture
import com.evsalio.app.core.PaymentNotificationService
import com.evsalio.app.data.PaymentEntity
import com.evsalio.app.data.Prefs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val prefs = Prefs(ctx)

    @After fun tearDown() = resetSingletons()

    private fun ingest(pkg: String, text: String, source: String = "notification") =
        runBlocking { Capture.ingest(ctx, source, pkg, "UPI", text, 1L) }

    /** The first stored row, once the capture running on a background thread has written it. */
    private fun firstRow(): PaymentEntity {
        repeat(100) {
            runBlocking { dao.get(1) }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("nothing was stored")
    }

    @Test fun creditNotificationFromWatchedAppIsStored() {
        val service = Robolectric.setupService(PaymentNotificationService::class.java)
        val n = Notification.Builder(ctx, "c").setContentTitle("Payment received")
            .setContentText("Ravi Kumar paid you ₹500. UPI Ref No 123456789012").build()
        service.onNotificationPosted(
            StatusBarNotification("com.phonepe.app", "com.phonepe.app", 1, null, 0, 0, 0, n, Process.myUserHandle(), 5L)
        )
        val row = firstRow()
        assertEquals(listOf("notification", "com.phonepe.app", "Ravi Kumar", "123456789012", 5L),
            listOf(row.source, row.pkg, row.payer, row.ref, row.eventTime))
        assertEquals(500.0, row.amount!!, 0.0)
    }

    @Test fun debitsUnwatchedAppsRepeatsAndDisabledCaptureStoreNothing() {
        assertNull(ingest("com.phonepe.app", "You paid ₹200 to Shop"))
        assertNull(ingest("com.other.app", "Received ₹200 from Asha"))
        assertNotNull(ingest("com.phonepe.app", "Received ₹200 from Asha"))
        assertNull(ingest("com.phonepe.app", "Received ₹200 from Asha"))
        prefs.keepAllFromWatched = true
        assertNotNull(ingest("com.phonepe.app", "You paid ₹200 to Shop"))
        assertNull(ingest("+919876543210", "You paid ₹200 to Shop", "sms"))
        prefs.captureNotif = false
        assertNull(ingest("com.phonepe.app", "Received ₹300 from Asha"))
        prefs.captureSms = false
        assertNull(ingest("+919876543210", "Rs 300 credited to your a/c", "sms"))
    }

    @Test fun creditSmsBroadcastIsStored() {
        val text = "Rs.750.00 credited to your a/c XX1234 by RAVI KUMAR. UPI Ref 409876543210"
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliverPdu("919876543210", text))).putExtra("format", "3gpp")
        ctx.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        val row = firstRow()
        assertEquals(listOf("sms", "+919876543210", text, "RAVI KUMAR", "409876543210"),
            listOf(row.source, row.pkg, row.body, row.payer, row.ref))
        assertEquals(750.0, row.amount!!, 0.0)
    }

    /** A GSM SMS-DELIVER PDU from the international number [from], [text] in the 7-bit alphabet. */
    private fun deliverPdu(from: String, text: String): ByteArray {
        val out = ByteArrayOutputStream()
        listOf(0x00, 0x04, from.length, 0x91).forEach(out::write) // no SMSC, SMS-DELIVER, address
        "${from}F".chunked(2).filter { it.length == 2 }.forEach { out.write("${it[1]}${it[0]}".toInt(16)) }
        listOf(0x00, 0x00, 0x62, 0x21, 0x61, 0x90, 0x00, 0x00, 0x00, text.length).forEach(out::write)
        var acc = 0
        var bits = 0
        for (c in text) {
            acc = acc or (c.code shl bits)
            bits += 7
            while (bits >= 8) { out.write(acc and 0xFF); acc = acc ushr 8; bits -= 8 }
        }
        if (bits > 0) out.write(acc)
        return out.toByteArray()
    }
}
