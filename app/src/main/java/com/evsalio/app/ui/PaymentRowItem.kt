/*
 * Draws one payment row of a lazy list, marking it when its id is in the shared selection and
 * wiring open and toggle callbacks to that row.
 */
package com.evsalio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.evsalio.app.data.PaymentRow

class PaymentRowItem(
    private val items: List<Any?>,
    private val onOpen: (PaymentRow) -> Unit,
    private val selected: MutableState<Set<Long>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        scope.run {
            // Every item reaching this index must be a PaymentRow, or the cast throws.
            val r = items[index] as PaymentRow
            val isSel = r.id in selected.value
            // Keyed on the row and callback so a row keeps the same action objects across
            // recompositions until either changes.
            val onOpenRow = remember(r, onOpen) { OpenRowAction(r, onOpen, selected) }
            val onToggleRow = remember(r) { ToggleSelectionAction(r, selected) }
            RowCard(r, isSel, onOpenRow, onToggleRow)
        }
    }
}
