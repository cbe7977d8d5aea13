/*
 * Binds route "manage" to its own ic_manage icon, a label and a screen.
 */
package com.zalroza.app

import androidx.compose.runtime.Composable

object Manage: NavDestination {
    override val route = "manage"
    override val icon = R.mipmap.ic_manage
    override val label = "组网管理"
    override val screen = @Composable {
//        组网管理
    }
}
