/*
 * Binds route "settings" to SettingsScreen, using the launcher icon as its navigation icon.
 */
package com.zalroza.app

import androidx.compose.runtime.Composable
import com.zalroza.app.ui.settings.SettingsScreen

object Settings: NavDestination {
    override val route = "settings"
    override val icon = R.mipmap.ic_launcher
    override val label = "设置"
    override val screen = @Composable {
        SettingsScreen()
    }
}
