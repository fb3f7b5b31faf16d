/*
 * Handles SMS-received broadcasts. It joins the message parts into one body and calls
 * Capture.ingest with source "sms", using the sender address as both package and title. The work
 * runs on an IO coroutine, and goAsync keeps the broadcast open until ingest finishes.
 */
package com.evsalio.app.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Captures payments from incoming SMS. */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        if (msgs.isEmpty()) return
        val sender = msgs[0].originatingAddress ?: "SMS"
        // Segments are concatenated with no separator because they are parts of one message.
        val body = msgs.joinToString(separator = "") { it.messageBody ?: "" }
        val ts = if (msgs[0].timestampMillis > 0) msgs[0].timestampMillis else System.currentTimeMillis()
        // finish() in the finally block releases the broadcast even when ingest throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                Capture.ingest(context.applicationContext, "sms", sender, sender, body, ts)
            } finally {
                pending.finish()
            }
        }
    }
}
