/*
 * Shows one stored payment notification and lets the user copy its body, resend it or delete it.
 * The record is fetched once per id through vm.load into local state, and the whole screen renders
 * from that state. The header shows the amount, payer and reference, source, time and sync status.
 * The body follows, split into monospace list items. Retry and delete go back to the view model by
 * id, and a confirmed delete also navigates back via onBack.
 */
package com.evsalio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.evsalio.app.MainViewModel
import com.evsalio.app.data.PaymentEntity

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailScreen(vm: MainViewModel, id: Long, onBack: () -> Unit) {
    // Holds the loaded record; it stays null until vm.load returns, and stays null if the load
    // itself yields null.
    var payment by remember { mutableStateOf<PaymentEntity?>(null) }
    var askDelete by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current

    // Keyed on id, so the load runs again only when a different id is passed; the result simply
    // replaces the state.
    LaunchedEffect(id) { payment = vm.load(id) }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Notification details") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back") } },
            actions = {
                payment?.let { p ->
                    IconButton(
                        onClick = { clipboard.setText(AnnotatedString(p.body)) },
                        content = { Icon(Icons.Default.ContentCopy, "Copy body") }
                    )
                }
                IconButton(onClick = { askDelete = true }, content = { Icon(Icons.Default.Delete, "Delete") })
            }
        )

        // Copied into a local val so the null check smart-casts for the rest of the block.
        val p = payment
        if (p == null) {
            Text("Not found (it may have been deleted).", modifier = Modifier.padding(16.dp))
            // Column is inline, so this return leaves DetailScreen itself rather than just the
            // Column content.
            return
        }

        // Split the body into chunks shown as separate list items.
        val body = p.body
        // A 4,500-character body becomes three items of 2,000, 2,000 and 500 characters, and an
        // empty body gives no items. remember(body) avoids re-splitting on every recomposition.
        val chunks = remember(body) { body.chunked(2_000) }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            item {
                Text(fmtAmount(p.amount), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
                Text(
                    listOfNotNull(p.payer?.let { "From $it" }, p.ref?.let { "Ref $it" })
                        .joinToString(" · ").ifBlank { "No payer/reference detected" }
                )
                // Only the exact source "sms" gets the SMS label; any other value is labelled App.
                Text("${if (p.source == "sms") "SMS from" else "App"}: ${p.pkg}", style = MaterialTheme.typography.bodySmall)
                Text("Received: ${fmtTime(p.eventTime)}", style = MaterialTheme.typography.bodySmall)
                Text(
                    if (p.synced) "✅ Synced ${p.syncedAt?.let { fmtTime(it) } ?: ""}" else "⏳ Pending" + (p.lastError?.let { " — $it" } ?: ""),
                    style = MaterialTheme.typography.bodyMedium
                )
                if (!p.synced) {
                    Button(onClick = { vm.retry(listOf(p.id)) }) { Text("Retry send now") }
                } else {
                    // Flips only the local copy to unsynced, so the pending status and Retry
                    // button appear at once without reloading the record.
                    OutlinedButton(onClick = { vm.retry(listOf(p.id)); payment = p.copy(synced = false) }) { Text("Re-send to webhook") }
                }
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                if (p.title.isNotBlank()) Text(p.title, fontWeight = FontWeight.Bold)
                Text("${p.body.length} characters", style = MaterialTheme.typography.labelSmall)
            }
            items(chunks) { part ->
                Text(part, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
            }
        }
    }

    if (askDelete) {
        AlertDialog(
            onDismissRequest = { askDelete = false },
            confirmButton = {
                TextButton({ vm.delete(listOf(id)); askDelete = false; onBack() }, content = { Text("Delete") })
            },
            dismissButton = { TextButton({ askDelete = false }, content = { Text("Cancel") }) },
            title = { Text("Delete this log entry?") },
            text = { Text("Only the local record is removed, never anything sent to the ledger.") }
        )
    }
}
