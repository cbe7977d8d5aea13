/*
 * Factory creating a fresh Compose state for selected file URIs, starting as an empty list.
 */
package com.zalroza.app.ui.manage

import androidx.compose.runtime.MutableState

internal object SelectedFileUrisState : () -> MutableState<List<String>> {
    override fun invoke(): MutableState<List<String>> {
        return androidx.compose.runtime.mutableStateOf<List<String>>(emptyList())
    }
}
