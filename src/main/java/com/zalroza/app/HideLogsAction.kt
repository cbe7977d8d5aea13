/*
 * Builds a handler that hides the logs view by clearing its flag.
 */
package com.zalroza.app

import androidx.compose.runtime.MutableState

private fun hideLogsAction(showLogs: MutableState<Boolean>): () -> Unit =
    { showLogs.value = false }
