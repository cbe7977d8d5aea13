/*
 * Text-change handler that writes each new input string into the shared dialog state.
 */
package com.zalroza.app.ui.manage

import androidx.compose.runtime.MutableState

internal class InputDialogTextChangeAction(
    private val inputText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        inputText.value = it
    }
}
