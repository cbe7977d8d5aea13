/*
 * Wraps a confirm callback as a no-argument function that passes the dialog's current text.
 */
package com.zalroza.app.ui.manage

import androidx.compose.runtime.MutableState

internal class InputDialogConfirmAction(
    private val onConfirm: (String) -> Unit,
    private val inputText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onConfirm(inputText.value)
    }
}
