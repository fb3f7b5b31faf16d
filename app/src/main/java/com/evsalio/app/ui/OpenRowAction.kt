package com.evsalio.app.ui

import androidx.compose.runtime.MutableState
import com.evsalio.app.data.PaymentRow

class OpenRowAction(
    private val row: PaymentRow,
    private val onOpen: (PaymentRow) -> Unit,
    private val selected: MutableState<Set<Long>>,
) : () -> Unit {
    /**
     * While any row is selected a tap extends or shrinks the selection; otherwise it opens the row.
     */
    override fun invoke() {
        if (selected.value.isNotEmpty()) ToggleSelectionAction(row, selected)() else onOpen(row)
    }
}
