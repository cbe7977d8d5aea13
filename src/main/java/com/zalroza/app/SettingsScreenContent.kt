/*
 * Navigation destination content that draws SettingsScreen with both the activity's navController
 * and viewModel; of these destination classes only it receives the controller.
 */
package com.zalroza.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.zalroza.app.ui.settings.SettingsScreen

private class SettingsScreenContent(private val activity: MainActivity) : (@Composable (NavBackStackEntry) -> Unit) {

    @Composable
    override fun invoke(it: NavBackStackEntry) {
        SettingsScreen(controller = activity.navController, model = activity.viewModel)
    }

}
