package com.evsalio.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evsalio.app.MainViewModel
import com.evsalio.app.data.PaymentRow

private val FILTERS = listOf("All", "Pending", "Synced")

/** The stored payments, filtered; long-press selects rows for deletion, a tap opens one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentsScreen(vm: MainViewModel, onOpen: (Long) -> Unit) {
    val filter = remember { FilterStateFactory() }
    val selected = remember { mutableStateOf(emptySet<Long>()) }
    // The pending delete: "sel", "synced" or "all", or null while no dialog is open.
    val confirm = remember { mutableStateOf<String?>(null) }
    var menu by remember { mutableStateOf(false) }
    val rows by vm.lists[filter.intValue].collectAsState(emptyList())
    val openRow = remember(onOpen) { { r: PaymentRow -> onOpen(r.id) } }
    val rowItem = PaymentRowItem(rows, openRow, selected)

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(if (selected.value.isEmpty()) "Payments" else "${selected.value.size} selected") },
            actions = {
                if (selected.value.isNotEmpty()) {
                    IconButton({ confirm.value = "sel" }) { Icon(Icons.Filled.Delete, "Delete selected") }
                }
                IconButton({ menu = true }) { Icon(Icons.Filled.MoreVert, "More") }
                DropdownMenu(menu, { menu = false }) {
                    DropdownMenuItem({ Text("Delete all synced") }, { menu = false; confirm.value = "synced" })
                    DropdownMenuItem({ Text("Delete everything") }, { menu = false; confirm.value = "all" })
                }
            },
        )
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FILTERS.forEachIndexed { i, label ->
                FilterChip(filter.intValue == i, { filter.intValue = i }, { Text(label) })
            }
        }
        if (rows.isEmpty()) Text("No payments here yet.", Modifier.padding(16.dp))
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(
                count = rows.size,
                key = ItemKeyAt({ (it as PaymentRow).id }, rows),
                contentType = ItemContentTypeAt(NullContentType, rows),
            ) { index -> rowItem(this, index) }
        }
    }

    confirm.value?.let { kind ->
        AlertDialog(
            onDismissRequest = DismissConfirmAction(confirm),
            confirmButton = { TextButton(ConfirmDeleteAction(kind, vm, selected, confirm)) { Text("Delete") } },
            dismissButton = { TextButton(DismissConfirmAction(confirm)) { Text("Cancel") } },
            title = {
                Text(
                    when (kind) {
                        "sel" -> "Delete ${selected.value.size} selected?"
                        "synced" -> "Delete all synced?"
                        else -> "Delete everything?"
                    }
                )
            },
            text = { Text("Only the copies on this phone are removed, never anything on the server.") },
        )
    }
}

/** One payment: amount, payer, time, a line of its text and its sync status; marked when selected. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RowCard(row: PaymentRow, selected: Boolean, onOpen: () -> Unit, onToggle: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().combinedClickable(onClick = onOpen, onLongClick = onToggle),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
        ),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                if (selected) Icon(Icons.Filled.CheckCircle, "Selected", tint = MaterialTheme.colorScheme.primary)
                Text(fmtAmount(row.amount), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                SyncStatusIcon(row)()
                SyncStatusText(row)()
            }
            Text(row.payer ?: "Unknown payer")
            Text(fmtTime(row.eventTime), style = MaterialTheme.typography.bodySmall)
            Text(row.preview, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
    }
}
