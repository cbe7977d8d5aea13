/*
 * Builds a handler that closes the update dialog by clearing its flag.
 */
package com.zalroza.app

import androidx.compose.runtime.MutableState

private fun hideUpdateDialogAction(showUpdateDialog: MutableState<Boolean>): () -> Unit =
    { showUpdateDialog.value = false }
