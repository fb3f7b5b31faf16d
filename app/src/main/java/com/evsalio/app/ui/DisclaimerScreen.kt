/*
 * Renders the app's disclaimer in two places: a gate that must be accepted before continuing, and
 * a plain read-only page. Both draw the same shared list of title and body pairs through
 * DisclaimerBody, so editing that list changes both screens at once. The gate keeps its checkbox
 * state locally and leaves what acceptance means, such as saving it or navigating on, to the
 * caller's onAccept callback.
 */
package com.evsalio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Ordered title-to-body pairs; list order is display order, and each added pair becomes one more
 * bold heading with a paragraph on both screens.
 */
val DISCLAIMER_POINTS = listOf(
    "Not a payment gateway" to "This app does not receive, hold or process money. It never asks for or accesses your UPI PIN, bank login, cards or balance.",
    "Not affiliated" to "Independent tool. Not affiliated with or endorsed by NPCI, UPI, BHIM, any bank, or any payment app (Google Pay, PhonePe, Paytm and others).",
    "Notifications are not proof of payment" to "Notifications and SMS can be delayed, missing, duplicated or forged (fake-SMS apps exist). Always verify valuable or irreversible payments in your bank statement before delivering goods or services.",
    "What the app reads" to "With your permission the app reads notifications from selected payment/bank apps and incoming SMS, keeps those that look like money received, and uploads their full text to the server you paired with. Other apps' messages are ignored. Do not use it on a phone whose messages you have no right to read.",
    "Your responsibility" to "You are responsible for the phone you pair, for lawful use (including privacy, telecom and tax laws), and for any consent needed from your customers.",
    "No warranty" to "Provided “as is”. Battery optimisation, permissions, OS updates or network problems can interrupt capture and sync. The developer and the server operator are not liable for losses, fraud or missed payments.",
)

@Composable
fun DisclaimerBody() {
    // The 10.dp spacing applies between every child Text, so a title and its own body are spaced
    // exactly like one point and the next.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        DISCLAIMER_POINTS.forEach { (title, body) ->
            Text(title, fontWeight = FontWeight.Bold)
            Text(body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun DisclaimerGate(onAccept: () -> Unit) {
    // Held with remember rather than rememberSaveable, so the tick survives recomposition but
    // resets to unticked when the activity is recreated, for example on rotation.
    var checked by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(16.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text("Before you start", color = MaterialTheme.colorScheme.primary,
            fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Text("Please read this disclaimer carefully.",
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(10.dp))
        // weight(1f) gives the scrolling text only the height left over, which keeps the checkbox
        // and button on screen however long the disclaimer grows.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
        ) { DisclaimerBody() }
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = checked, onCheckedChange = { checked = it })
            // The weight lets a long label wrap beside the checkbox instead of pushing it out of
            // the row.
            Text(
                "I have read and accept this disclaimer",
                modifier = Modifier.weight(1f),
            )
        }
        // Accepting is only possible once the box is ticked
        Button(onAccept, Modifier.fillMaxWidth(), enabled = checked) {
            Text("Continue")
        }
    }
}

@Composable
fun DisclaimerPage() {
    // Unlike the gate, the whole page scrolls as one; verticalScroll comes before padding, so the
    // 16.dp inset scrolls with the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Disclaimer", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        DisclaimerBody()
    }
}
