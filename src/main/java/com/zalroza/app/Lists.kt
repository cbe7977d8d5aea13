/*
 * Binds route "list" to a label, a screen and the same icon Link uses.
 */
package com.zalroza.app

import androidx.compose.runtime.Composable

object Lists: NavDestination {
    override val route = "list"
    override val icon = R.mipmap.ic_link
    override val label = "传输列表"
    override val screen = @Composable {
//        전송 리스트
    }
}
