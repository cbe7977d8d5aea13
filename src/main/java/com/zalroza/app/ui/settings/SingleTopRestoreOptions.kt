/*
 * Reusable navigation options that keep one copy of the destination on top and restore its saved
 * state.
 */
package com.zalroza.app.ui.settings

import androidx.navigation.NavOptionsBuilder

internal object SingleTopRestoreOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        navigate.launchSingleTop = true
        navigate.restoreState = true
    }
}
