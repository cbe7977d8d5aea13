/*
 * Binds route "scanner" to a screen that draws ScannerScreen with null as its argument, and reuses
 * Link's icon.
 */
package com.zalroza.app

import androidx.compose.runtime.Composable
import com.zalroza.app.ui.scanner.ScannerScreen

object Scanner: NavDestination {
    override val route = "scanner"
    override val icon = R.mipmap.ic_link
    override val label = "扫描"
    override val screen = @Composable {
        ScannerScreen(null)
    }
}
