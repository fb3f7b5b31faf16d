/*
 * Runs the delete chosen by a confirmation kind through the view model, then closes the
 * confirmation by setting its state to null.
 */
package com.evsalio.app.ui

import androidx.compose.runtime.MutableState
import com.evsalio.app.MainViewModel

class ConfirmDeleteAction(
    private val kind: String,
    private val vm: MainViewModel,
    private val selected: MutableState<Set<Long>>,
    private val confirm: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Any kind other than "sel" and "synced" falls through to deleteAll.
        when (kind) {
            "sel" -> {
                vm.delete(selected.value.toList())
                selected.value = emptySet<Long>()
            }
            "synced" -> vm.deleteSynced()
            else -> vm.deleteAll()
        }
        confirm.value = null
    }
}
