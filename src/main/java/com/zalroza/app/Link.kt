/*
 * Binds route "link" to its icon, label and composable screen for navigation.
 */
package com.zalroza.app

import androidx.compose.runtime.Composable

object Link: NavDestination {
    override val route = "link"
    override val icon = R.mipmap.ic_link
    override val label = "链接"
    override val screen = @Composable {
//        링크 관리
    }
}
