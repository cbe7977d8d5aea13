/*
 * Navigation destination content that draws ScannerScreen with the activity's multicastHelper; of
 * these destination classes it alone is given no viewModel.
 */
package com.zalroza.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.zalroza.app.ui.scanner.ScannerScreen

private class ScannerScreenContent(private val activity: MainActivity) : (@Composable (NavBackStackEntry) -> Unit) {

    @Composable
    override fun invoke(it: NavBackStackEntry) {
        ScannerScreen(multicastHelper = activity.multicastHelper)
    }
}
