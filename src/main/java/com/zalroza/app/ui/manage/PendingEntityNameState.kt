/*
 * Factory creating a fresh mutable state for the pending entity name, starting null.
 */
package com.zalroza.app.ui.manage

import androidx.compose.runtime.MutableState

internal object PendingEntityNameState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> {
        return androidx.compose.runtime.mutableStateOf<String?>(null)
    }
}
