/*
 * Shows the screen that pairs this device with an account on a server, either by scanning a QR
 * code or by typing the server URL and pairing code. When the view model reports the device is
 * already paired, the screen instead shows that account and an unpair button, which asks for
 * confirmation in a dialog first. Pairing, the busy flag and user messages all go through
 * MainViewModel. The screen itself keeps only the field values and the dialog flag as local
 * Compose state.
 */
package com.evsalio.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.evsalio.app.MainViewModel
import org.json.JSONObject

@Composable
fun PairScreen(vm: MainViewModel, onPaired: () -> Unit) {
    // The server field is seeded from vm.server only when it first enters composition. Because
    // remember has no keys, later changes to vm.server do not overwrite what the user has typed.
    var server by remember { mutableStateOf(vm.server) }
    var code by remember { mutableStateOf("") }
    var confirmUnpair by remember { mutableStateOf(false) }

    // Scan pairing QR (JSON: {"server":"...","code":"..."}). Fills the fields
    // and pairs immediately.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val text = result.contents ?: return@rememberLauncherForActivityResult
        // JSONObject parsing and getString throw on malformed text or a missing key, and the catch
        // turns any such failure into a message without pairing. The scanned values are copied
        // into the fields before pairing, so the manual form shows them. The scanned code is used
        // as given, without the uppercasing that manual entry applies.
        try {
            val o = JSONObject(text)
            val s = o.getString("server"); val c = o.getString("code")
            server = s; code = c
            vm.pair(s, c, onPaired)
        } catch (e: Exception) {
            vm.setMessage("Not a valid pairing QR code")
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Pair with your account", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)

        // Only one branch renders: the paired summary or the pairing steps. So the scan and manual
        // forms are unreachable until the device is unpaired.
        if (vm.paired) {
            // Already paired: show the account and an explicit unpair.
            SectionCard("Currently paired") {
                Text("✅ ${vm.tenant}", fontWeight = FontWeight.SemiBold)
                Text(vm.server, style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = { confirmUnpair = true }) { Text("Unpair") }
                Text("To switch to another account, unpair first, then " +
                     "scan the new QR code.", style = MaterialTheme.typography.bodySmall)
            }
        } else {
            SectionCard("1 · Open the website") {
                Text("Sign in on the website and open the pairing page to show your QR code.")
            }

            SectionCard("2 · Scan the QR code") {
                // The button is disabled while the view model is busy, so a scan cannot start a
                // second pairing. The scanner accepts only QR codes, stays silent and allows any
                // orientation.
                Button(
                    onClick = {
                        scanLauncher.launch(
                            ScanOptions()
                                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                .setPrompt("Scan the pairing QR code")
                                .setBeepEnabled(false)
                                .setOrientationLocked(false)
                        )
                    },
                    enabled = !vm.busy
                ) { Text("Scan pairing QR") }
            }

            SectionCard("Or enter manually") {
                OutlinedTextField(
                    value = server, onValueChange = { server = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Server URL") }, singleLine = true
                )
                // Input is uppercased on every keystroke, so typing "ab12" stores "AB12".
                OutlinedTextField(
                    value = code, onValueChange = { code = it.uppercase() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Pairing code") }, singleLine = true
                )
                // onPaired is handed to the view model, which decides when to call it. While busy,
                // the label reads "Pairing…".
                Button(onClick = { vm.pair(server, code, onPaired) }, enabled = !vm.busy) {
                    Text(if (vm.busy) "Pairing…" else "Pair")
                }
            }

            if (server.startsWith("http://")) {
                Text("⚠ This server address is not HTTPS: notification " +
                     "text would travel unencrypted. Use HTTPS in production.",
                     color = MaterialTheme.colorScheme.error,
                     style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // The dialog sits outside the Column and appears only while confirmUnpair is set. Confirming
    // calls vm.unpair and then clears the flag; Cancel or dismissing only clears it.
    if (confirmUnpair) {
        AlertDialog(
            onDismissRequest = { confirmUnpair = false },
            confirmButton = {
                TextButton(onClick = { vm.unpair(); confirmUnpair = false }) {
                    Text("Unpair")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmUnpair = false }) { Text("Cancel") }
            },
            title = { Text("Unpair this device?") },
            text = { Text("Notifications from this account will stop being shown.") }
        )
    }
}
