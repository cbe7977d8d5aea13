/*
 * Navigation destination content that draws MainScreen with the activity's viewModel; the back
 * stack entry passed in is never read.
 */
package com.zalroza.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.zalroza.app.ui.link.MainScreen

private class MainScreenContent(private val activity: MainActivity) : (@Composable (NavBackStackEntry) -> Unit) {


    @Composable
    override fun invoke(it: NavBackStackEntry) {
        MainScreen(activity.viewModel)
    }

}
