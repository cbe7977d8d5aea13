/*
 * Builds a handler that hides the bottom sheet by clearing its flag.
 */
package com.zalroza.app

import androidx.compose.runtime.MutableState

private fun hideBottomSheetAction(showBottomSheet: MutableState<Boolean>): () -> Unit =
    { showBottomSheet.value = false }
