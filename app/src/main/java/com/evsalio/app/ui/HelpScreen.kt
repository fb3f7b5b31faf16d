/*
 * Shows a fixed, scrollable help page. Numbered setup steps, unnumbered FAQ entries and a short
 * privacy note are each rendered inside a SectionCard. The only state is the scroll position. The
 * one interaction is the disclaimer button, which hands its click to the caller through
 * onDisclaimer.
 */
package com.evsalio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The pairs are (title, detail), and list order sets the step numbers shown on screen.
 */
private val STEPS = listOf(
 "Create an account" to "On the website register and accept the disclaimer.",
 "Grant notification access" to "Home → Grant. In the system list switch UPI Notify ON (Android may warn that it can read notifications – that is how it sees payment alerts).",
 "Optional: allow SMS" to "Home → Allow, to also capture bank SMS.",
 "Unrestricted battery" to "Home → Fix → choose “Don’t optimise”/“Unrestricted” so Android keeps the app alive. On Xiaomi/Oppo/Vivo/Samsung also enable Autostart.",
 "Pair" to "Website → Devices & QR → Generate QR, then Pair → Scan QR in this app.",
 "Test" to "Receive a ₹1 UPI payment. It appears in Payments as Pending, then Synced in a few seconds.",
)

/**
 * The pairs are (question, answer), shown in list order without numbers.
 */
private val FAQ = listOf(
 "What does Pending / Synced mean?" to "Pending: stored on the phone, not yet accepted by the server. Synced: server confirmed receipt. Pending items are retried automatically.",
 "Can I delete messages?" to "Yes: long-press to select, or use ⋮ to delete all synced / everything. Deleting on the phone does not delete on the server.",
 "Notification is huge — is it OK?" to "Yes. Full text is stored and sent in size-limited batches. Open a message to read it in chunks.",
 "Nothing is captured" to "Check the three status lights on Home, make sure the payment app is in Settings → Watched apps, and that the message looks like a credit (received/credited/paid you).",
 "Is a notification proof of payment?" to "No. Notifications can be delayed or forged. Verify large payments in your bank statement.",
)

/**
 * With the default empty lambda, the disclaimer button does nothing unless a caller supplies a
 * handler.
 */
@Composable
fun HelpScreen(onDisclaimer: () -> Unit = {}) {
    // Padding comes after verticalScroll, so the 16dp inset sits inside the scrolled content and
    // scrolls with it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Help", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)

        SectionCard("Step by step") {
            // The index is zero-based, so the first entry is labelled "1. Create an account".
            STEPS.forEachIndexed { i, (t, d) ->
                Text("${i + 1}. $t", fontWeight = FontWeight.SemiBold)
                Text(d, style = MaterialTheme.typography.bodySmall)
                // Every entry, including the last, gets 4dp of extra space below it, in addition
                // to the column's 12dp spacing between cards.
                Spacer(Modifier.height(4.dp))
            }
        }
        SectionCard("FAQ") {
            // The pair is destructured into question and answer, which use the same bold and small
            // styles as the steps.
            FAQ.forEach { (q, a) ->
                Text(q, fontWeight = FontWeight.SemiBold)
                Text(a, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(4.dp))
            }
        }
        SectionCard("Disclaimer & privacy") {
            Text(
                "Matching notifications/SMS are stored on this phone and uploaded only to the server " +
                "you paired with. Use Settings to limit what is captured. Not affiliated with NPCI, " +
                "UPI or any bank.", style = MaterialTheme.typography.bodySmall)
            // The button keeps no state and only calls the handler passed to HelpScreen.
            OutlinedButton(onClick = onDisclaimer) { Text("View full disclaimer") }
        }
    }
}
