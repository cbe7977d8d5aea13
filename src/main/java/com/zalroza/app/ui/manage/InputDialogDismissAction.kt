/*
 * Wraps the dismiss callback as a function object that forwards it.
 */
package com.zalroza.app.ui.manage

internal class InputDialogDismissAction(
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onDismiss()
    }
}
