package com.evsalio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsalio.app.MainViewModel
import com.evsalio.app.data.Prefs
import kotlin.reflect.KMutableProperty0

/** Every setting the user owns; each change is written to Prefs at once. */
@Composable
fun SettingsScreen(vm: MainViewModel) {
    val p = vm.prefs
    var disabled by remember { mutableStateOf(p.disabledDefaults) }
    var custom by remember { mutableStateOf(p.customPackages) }
    var newPkg by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Settings", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)

        SectionCard("This device") {
            PrefField("Device name", p::deviceName)
        }
        SectionCard("Sync") {
            PrefSwitch("Auto-sync after each capture", p::autoSync)
            PrefSwitch("Sync on Wi-Fi only", p::wifiOnly)
        }
        SectionCard("Capture") {
            PrefSwitch("Capture bank SMS", p::captureSms)
            PrefSwitch("Capture app notifications", p::captureNotif)
            PrefSwitch("Keep every notification from watched apps", p::keepAllFromWatched)
            PrefField("Extra credit keywords (comma or newline separated)", p::customKeywords, singleLine = false)
        }
        SectionCard("Watched apps") {
            Prefs.DEFAULT_PACKAGES.forEach { (pkg, name) ->
                SwitchRow(name, pkg !in disabled) { on ->
                    disabled = if (on) disabled - pkg else disabled + pkg
                    p.disabledDefaults = disabled
                }
            }
            custom.forEach { pkg ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(pkg, Modifier.weight(1f))
                    IconButton({ custom = custom - pkg; p.customPackages = custom }) { Icon(Icons.Filled.Delete, "Remove $pkg") }
                }
            }
            OutlinedTextField(
                newPkg, { newPkg = it.trim() }, Modifier.fillMaxWidth(),
                label = { Text("Package name, e.g. com.example.bank") }, singleLine = true,
            )
            Button({ custom = custom + newPkg; p.customPackages = custom; newPkg = "" }, enabled = newPkg.isNotBlank()) {
                Text("Add app")
            }
        }
    }
}

@Composable
private fun SwitchRow(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is one switch, so a tap on the label toggles it too.
    Row(
        Modifier.fillMaxWidth().toggleable(on, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(on, null)
    }
}

@Composable
private fun PrefSwitch(label: String, pref: KMutableProperty0<Boolean>) {
    var on by remember { mutableStateOf(pref.get()) }
    SwitchRow(label, on) { on = it; pref.set(it) }
}

@Composable
private fun PrefField(label: String, pref: KMutableProperty0<String>, singleLine: Boolean = true) {
    var text by remember { mutableStateOf(pref.get()) }
    OutlinedTextField(
        text, { text = it; pref.set(it) }, Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = singleLine,
    )
}
