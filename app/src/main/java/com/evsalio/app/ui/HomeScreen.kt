/*
 * Builds the app's home tab as one scrolling column of cards drawn from MainViewModel state. It
 * shows connection details with sync and test actions when paired, or a pairing prompt otherwise,
 * then message counts, three permission rows and a disclaimer. Screen changes go out through
 * onOpen with the route strings "pair", "payments" and "disclaimer". The notification and battery
 * flags come from rememberOnResume, while the SMS flag lives in local state that only the
 * permission launcher's callback updates. Stat draws one count above its label.
 */
package com.evsalio.app.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsalio.app.MainViewModel

@Composable
fun HomeScreen(vm: MainViewModel, onOpen: (String) -> Unit) {
    // “Home” tab: pairing status, message counts, permission health
    // (notification access, SMS, battery exemption) and the disclaimer.
    val ctx = LocalContext.current
    // Collecting the flow as Compose state makes the three Stat values recompose on each emission;
    // the value must expose total, pending and synced.
    val counts by vm.counts.collectAsState()

    // Re-check notification access & battery on every resume (user may grant it in Settings).
    val notifOn by rememberOnResume { notificationAccessGranted(ctx) }
    // Unlike the two flags beside it, this is read once when first composed and not on resume, so
    // it changes only through the launcher callback below or when the composable is recreated.
    var smsOn by remember { mutableStateOf(smsGranted(ctx)) }
    val batteryOk by rememberOnResume { batteryUnrestricted(ctx) }
    // The callback ignores the returned grant map and re-queries smsGranted, so a denial or a
    // dismissed dialog leaves smsOn false.
    val smsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { smsOn = smsGranted(ctx) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("UPI Notify", fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.primary)

        SectionCard("Connection") {
            if (vm.paired) {
                // ifBlank swaps in the generic wording when tenant is empty or only whitespace.
                Text("✅ Paired with ${vm.tenant.ifBlank { "your account" }}", fontWeight = FontWeight.SemiBold)
                Text(vm.server, style = MaterialTheme.typography.bodySmall)
                // A lastSyncAt of zero or below counts as never synced; only positive values reach
                // fmtTime.
                Text(
                    if (vm.lastSyncAt > 0) "Last sync: ${fmtTime(vm.lastSyncAt)}" else "Not synced yet",
                    style = MaterialTheme.typography.bodySmall
                )
                // The warning line appears only when lastError holds non-whitespace text, so an
                // empty string hides it.
                if (vm.lastError.isNotBlank()) Text("⚠ ${vm.lastError}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Button(onClick = { vm.syncNow() }) { Text("Sync now") }
                    OutlinedButton(onClick = { vm.testConnection() }) { Text("Test connection") }
                }
            } else {
                Text("This phone is not paired yet. Pair it by scanning the QR code shown on the website.")
                Button(onClick = { onOpen("pair") }) { Text("Pair this phone") }
            }
        }

        SectionCard("Messages on this phone") {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                Stat("Total", counts.total)
                Stat("Pending", counts.pending)
                Stat("Synced", counts.synced)
            }
            TextButton(onClick = { onOpen("payments") }) { Text("View all payments →") }
        }

        SectionCard("Permissions & health") {
            StatusRow(notifOn, "Notification access (required)", "Grant") { openNotificationAccess(ctx) }
            // Only RECEIVE_SMS is requested, wrapped in an array because the multiple-permissions
            // contract takes one.
            StatusRow(smsOn, "SMS access (optional)", "Allow") {
                smsLauncher.launch(arrayOf(Manifest.permission.RECEIVE_SMS))
            }
            StatusRow(batteryOk, "Battery: unrestricted background", "Fix") { openBatterySettings(ctx) }
            Text(
                "If syncing stops, check these three lights first.",
                style = MaterialTheme.typography.bodySmall
            )
        }

        SectionCard("Disclaimer") {
            Text(
                "This app only forwards notification/SMS text to your own account. " +
                    "A notification is not proof of settlement; verify important payments " +
                    "in your bank statement. Not affiliated with NPCI, UPI or any bank.",
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(onClick = { onOpen("disclaimer") }) { Text("View disclaimer") }
        }
    }
}

/**
 * Centres a large number over a small label; for example, a pending count of 3 shows "3" above
 * "Pending".
 */
@Composable
private fun Stat(label: String, n: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(n.toString(), fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, style = MaterialTheme.typography.bodySmall)
    }
}
