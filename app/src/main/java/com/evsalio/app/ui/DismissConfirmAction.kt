/*
 * Closes the confirmation by setting its state to null, deleting nothing.
 */
package com.evsalio.app.ui

import androidx.compose.runtime.MutableState

class DismissConfirmAction(
    private val confirm: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        confirm.value = null
    }
}
