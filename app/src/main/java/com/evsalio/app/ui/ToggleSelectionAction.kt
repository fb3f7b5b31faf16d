package com.evsalio.app.ui

import androidx.compose.runtime.MutableState
import com.evsalio.app.data.PaymentRow

class ToggleSelectionAction(
    private val row: PaymentRow,
    private val selected: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        // Assigns a fresh set so the state sees the write; a second toggle removes the row again.
        selected.value = if (row.id in selected.value) selected.value - row.id else selected.value + row.id
    }
}
