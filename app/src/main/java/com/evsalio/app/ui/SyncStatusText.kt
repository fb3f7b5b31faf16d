/*
 * Shows a row's sync state as one line of text.
 */
package com.evsalio.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.evsalio.app.data.PaymentRow

class SyncStatusText(
    private val row: PaymentRow,
) {
    @Composable
    operator fun invoke() {
        val text = when {
            // Synced is checked first: a synced row with 3 attempts reads "Synced", an unsynced
            // one reads "Pending • retry 3".
            row.synced -> "Synced"
            row.attempts > 0 -> "Pending • retry ${row.attempts}"
            else -> "Pending"
        }
        Text(text)
    }
}
