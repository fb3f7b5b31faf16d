/*
 * Draws a small 16 dp cloud icon that shows whether the payment row given at construction has been
 * synced.
 */
package com.evsalio.app.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evsalio.app.data.PaymentRow

class SyncStatusIcon(
    private val row: PaymentRow,
) {
    @Composable
    operator fun invoke() {
        // A done cloud means synced and an upload cloud means not yet; the null content
        // description leaves the icon unannounced to accessibility services.
        Icon(
            if (row.synced) Icons.Filled.CloudDone else Icons.Filled.CloudUpload,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }
}
