/*
 * Sets the privacy dialog's visibility state, which recomposes whatever reads it.
 */
package com.zalroza.app.ui.console

import androidx.compose.runtime.MutableState

fun setPrivacyDialogShown(showPrivacyDialog: MutableState<Boolean>, shown: Boolean) {
    showPrivacyDialog.value = shown
}
