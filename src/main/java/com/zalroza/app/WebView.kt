/*
 * Registers a route that shows the helper WebView screen, with title and url as path arguments.
 */
package com.zalroza.app

import androidx.compose.runtime.Composable

object WebView : NavDestination {
    override val icon = 0
    override val route = "webview/{title}/{url}"
    override val label = "网页"
    override val screen: @Composable () -> Unit = {
        com.zalroza.app.helper.WebView()
    }
}
