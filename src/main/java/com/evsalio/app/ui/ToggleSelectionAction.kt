package com.evsalio.app.ui

import androidx.compose.runtime.MutableState
import com.evsalio.app.data.PaymentRow

private class ToggleSelectionAction(
    private val row: PaymentRow,
    private val selected: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        // Assigns a fresh set so the state sees the write; repeats change nothing.
        selected.value = selected.value + row.id
    }
}
